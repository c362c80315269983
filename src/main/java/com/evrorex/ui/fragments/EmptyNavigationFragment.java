package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.framework.Session;

/**
 * Navigation Fragment with an empty layout and no content to populate.
 */
public class EmptyNavigationFragment extends GenericNavigationFragment {

	/**
	 * Instantiates a new empty navigation fragment.
	 */
	public EmptyNavigationFragment() {
		// Uses the session's current module and the empty navigation layout. Populate has nothing
		// to build.
		super.init(Session.getInstance().getCurrentModule(), SLNavigationLocation.unknown, R.layout.empty_navigation);
	}

	@Override
	public void populate(Bundle savedInstanceState) {}
}
