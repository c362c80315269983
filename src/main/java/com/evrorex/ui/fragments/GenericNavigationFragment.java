/*
 * Abstract base for top-level navigation screens. In onActivityCreated it first runs the module's
 * first-load action, then the base setup, and then, for a BaseActivity host, hides the action
 * bar's up arrow and builds the segmented bar for this fragment. It also holds an optional search
 * listener, and subclasses must supply populate.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.bar.MapsSegmentedBarBuilder;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.listeners.OnActionSearchListener;

public abstract class GenericNavigationFragment extends GenericDetailFragment {
	
	private OnActionSearchListener onActionBarSearch;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        
		// Runs before the base class restores state and updates the navigation bar; the activity
		// is cast without a type check here.
		ActionHandler.getInstance().handleFirstLoadActionForModule((BaseActivity)getActivity(), getModule());
		
		super.onActivityCreated(savedInstanceState);

		if (getActivity() instanceof BaseActivity) {
			BaseActivity mainActivity=(BaseActivity)getActivity();
			ActionBar actionBar = mainActivity.getSupportActionBar();
			// Navigation screens show no up arrow; a missing action bar is skipped.
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(false);
			
			MapsSegmentedBarBuilder.build((BaseActivity)(getActivity()), this);
		}	
	}
	
	public OnActionSearchListener getOnActionBarSearch() {
		return onActionBarSearch;
	}

	public void setOnActionBarSearch(OnActionSearchListener onActionBarSearch) {
		this.onActionBarSearch = onActionBarSearch;
	}


	@Override
	public abstract void populate(Bundle savedInstanceState);
}
