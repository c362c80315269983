package com.evrorex.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.MultiTypedMap;

/**
 * A factory for creating Fragment objects.
 */
public class FragmentFactory {
	/**
	 * Created eagerly, so every caller shares one factory.
	 */
	private static FragmentFactory instance = new FragmentFactory();

	private FragmentFactory() {
	}

	public static FragmentFactory getInstance() {
		return instance;
	}

	/**
	 * Callback that supplies a factored fragment's content when the fragment populates.
	 */
	public interface OnPopulate<T extends Fragment> {
		public void populate(T genericFragment, MultiTypedMap params);
	}

	/**
	 * Instantiates a new factored navigation fragment.
	 * 
	 * @param module the module
	 * @param layoutId the layout id
	 * @param onPopulate the on populate
	 * @return the generic navigation fragment
	 */
	public GenericNavigationFragment createNavigationFragment(Module module, SLNavigationLocation location, int layoutId, OnPopulate<GenericDetailFragment> onPopulate) {
		// The callback is attached before init and is only invoked later, when the lifecycle
		// reaches populate.
		FactoredNavigationFragment fragment = new FactoredNavigationFragment();
		fragment.setOnPopulate(onPopulate);
		fragment.init(module, location, layoutId);
		return fragment;
	}

	/**
	 * Instantiates a new popover fragment.
	 * 
	 * @return the generic dialog fragment
	 */
	public GenericDialogFragment createPopoverFragment(Module module, SLNavigationLocation location, int layoutId, MultiTypedMap params, OnPopulate<GenericDialogFragment> onPopulate) {
		// Params and callback are set before the popover is shown. Populate hands both to the
		// callback.
		FactoredPopoverFragment fragment = new FactoredPopoverFragment();
		fragment.setParams(params);
		fragment.setOnPopulate(onPopulate);
		fragment.init(module, location, layoutId);
		return fragment;
	}

	public static final class FactoredNavigationFragment extends GenericNavigationFragment {
		/*
		 * (non-Javadoc)
		 * @see
		 * com.evrorex.ui.fragments.GenericNavigationFragment#populate(android
		 * .os.Bundle)
		 */
		@Override
		public void populate(Bundle savedInstanceState) {
			// With no callback the fragment stays empty.
			if (getOnPopulate() != null) {
				getOnPopulate().populate(this, getParams());
			}
		}
	}

	/**
	 * The Class FactoredPopoverFragment.
	 */
	public static final class FactoredPopoverFragment extends GenericDialogFragment {

		/*
		 * (non-Javadoc)
		 * @see
		 * com.evrorex.ui.fragments.GenericDialogFragment#populate(android.os
		 * .Bundle)
		 */
		@Override
		public void populate(Bundle savedInstanceState) {
			if (getOnPopulate() != null) {
				getOnPopulate().populate(this, getParams());
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.DialogFragment#onStart()
		 */
		@Override
		public void onStart() {
			super.onStart();
			// Set width/height of popover
			if (getDialog() != null && getDialog().getWindow() != null) {
				// This runs after onStart, so it replaces the one-third-width, 90%-height size set
				// in onCreateView. The popover then fills the screen.
				getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}
}
