/*
 * Navigation fragment whose content is built by ShellBuilder from the module and this fragment.
 * handleOrientation runs the base behaviour, and isShellAdapterLegit checks whether a shell
 * adapter has usable categories.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.ShellAdapter;
import com.evrorex.ui.builders.ShellBuilder;

public class GenericShellNavigationFragment extends GenericNavigationFragment {
	public GenericShellNavigationFragment() {
		super();
	}


	
	@Override
	public void populate(Bundle savedInstanceState) {
		ShellBuilder.executeShellBuilder((BaseActivity)getActivity(), this.getModule(), this);
	}


	@Override
	public void handleOrientation() {
		super.handleOrientation();
		
		if (this.getView() == null) {
		}
	}
	
	private boolean isShellAdapterLegit(ShellAdapter shellAdapter) {
		// True only for a non-null adapter whose category list is non-null and non-empty, whose
		// first category is non-blank after trimming, and whose categories are enabled; for
		// example, categories [" "] give false. The checks short-circuit in this order, so no null
		// is dereferenced.
		return shellAdapter != null
				&& shellAdapter.getCategories() != null
				&& shellAdapter.getCategories().size() > 0
				&& shellAdapter.getCategories().get(0) != null
				&& shellAdapter.getCategories().get(0).trim().length() > 0
				&& shellAdapter.isCategoriesEnabled();
	}

}
