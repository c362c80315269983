/*
 * Shows a module's web page through WebPageBuilder, flagging the fragment full screen when the
 * feed URL is a PDF, and hides the progress display once the builder reports completion.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.WebPageBuilder;

/**
 * Page detail fragment.
 */
public class GenericDetailWebPageFragment extends GenericDetailFragment {

	@Override
	public void populate(Bundle savedInstanceState) {

		// Full screen needs a URL starting with "http" and ending with ".pdf" in any case.
		setFullScreen(getModule() != null && getModule().getFeedUrl() != null &&
				getModule().getFeedUrl().toLowerCase().endsWith(".pdf") &&
				getModule().getFeedUrl().indexOf("http") == 0);

		WebPageBuilder.executeWebPageBuilder((BaseActivity) getActivity(), getModule(), new OnEndProgressCallBackListener() {
			@Override
			public void onProgressEnd() {
				endProgress();
			}
		});
	}

}
