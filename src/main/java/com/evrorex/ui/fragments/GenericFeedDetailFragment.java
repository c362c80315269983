/*
 * Builds the detail screen for one feed story: the story and its position are kept at init,
 * written to the session on each populate, and passed with the module to GenericFeedDetailBuilder,
 * whose callback ends the progress display.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.GenericFeedDetailBuilder;
import com.evrorex.ui.framework.Session;

/**
 * Generic Detail Feed Fragment.
 */
public class GenericFeedDetailFragment extends GenericDetailFragment {

	protected FeedStoryModel story = null;
	protected int storyPosition = 0;

	/**
	 * Story and position must be set before the fragment is populated, because populate reads them
	 * on every run, including reloads and orientation changes.
	 */
	public void init(Module module, SLNavigationLocation navLocation, int layoutId, FeedStoryModel story, int storyPosition) {
		this.story = story;
		this.storyPosition = storyPosition;
		super.init(module, navLocation, layoutId);
	}

	@Override
	public void populate(Bundle savedInstanceState) {

		// We are populating so now let's synchronize session and story we
		// acting upon
		Session.getInstance().setCurrentStory(storyPosition, story);

		// Uses the same PDF rule as the web page detail: the URL starts with "http" and ends with
		// ".pdf" in any case.
		setFullScreen(getModule() != null && getModule().getFeedUrl() != null &&
				getModule().getFeedUrl().toLowerCase().endsWith(".pdf") &&
				getModule().getFeedUrl().indexOf("http") == 0);

		// Generic layout builder
		GenericFeedDetailBuilder.executeWebPageBuilder((BaseActivity) getActivity(), getView(), getModule(), story,
				new OnEndProgressCallBackListener() {
					@Override
					public void onProgressEnd() {
						endProgress();
					}
				});
	}
}
