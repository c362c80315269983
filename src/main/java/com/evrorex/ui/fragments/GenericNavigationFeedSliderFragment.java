/*
 * Navigation fragment whose content is built by FeedSliderBuilder from the module and the decor
 * view.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.FeedSliderBuilder;

public class GenericNavigationFeedSliderFragment extends GenericNavigationFragment {
	
	public GenericNavigationFeedSliderFragment() {
		super();
	}


	@Override
	public void populate(Bundle savedInstanceState) {
		FeedSliderBuilder.executeFeedSliderBuilder((BaseActivity) getActivity(), getModule(), getDecorView());	
		// Progress ends as soon as the builder call returns; no callback is used here.
		endProgress();
	}
	
}
