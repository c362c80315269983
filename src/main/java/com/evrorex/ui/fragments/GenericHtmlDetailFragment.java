/*
 * Detail fragment that shows one story of a module's feed as HTML. The story is identified by its
 * position in the feed: only that position and a force-refresh flag are saved, and on restore the
 * story is fetched again from ConfigService by module and position. If the feed cannot be found,
 * the fragment backs out of the screen once. populate registers the story and position with
 * Session, then hands the view, module and refresh flag to the HTML builder and ends progress in
 * the builder's callback.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.GenericFeedDetailBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;

public class GenericHtmlDetailFragment extends GenericDetailFragment {
	private static final String SAVED_STORY_POSITION_KEY = "saved_story";
	private static final String FORCED_REFRESH_KEY = "force_refresh";
	/**
	 * Index of the story within the module's feed, passed to FeedInfo.getStory on restore.
	 */
	private int storyPosition = 0;
	private boolean forceRefresh=false;
	/**
	 * Ensures onBackPressed fires at most once, since restoreState can run up to three times
	 * during one recreation.
	 */
	private boolean backedOut=false;

	public void init(Module module,SLNavigationLocation sLNavigationLocation, int layout,FeedStoryModel story, int storyPosition) {
        this.story = story;
        this.storyPosition=storyPosition;
        // The story and position are set here; super.init sets module, location and layout but
        // leaves requestInfo unchanged.
        super.init(module, sLNavigationLocation, layout);
	}
	
	private void restoreStory(){
		// Uses the module that the base restoreState has just rebuilt from the saved module id.
		FeedInfo saveFeed=ConfigService.getInstance().getFeed(module);
		if (null!=saveFeed){
			story=saveFeed.getStory(storyPosition);	
		} else {
			//error feed is null,go back once
			if (!backedOut) {
				backedOut=true;
				getActivity().onBackPressed();
			}
		}
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		// The base restore runs first so that module is in place before restoreStory uses it.
		super.restoreState(savedInstanceState);
		if (savedInstanceState != null) {
			forceRefresh=savedInstanceState.getBoolean(FORCED_REFRESH_KEY, false);
			// A missing key gives position 0.
			storyPosition=savedInstanceState.getInt(SAVED_STORY_POSITION_KEY);
			restoreStory();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		FragmentHelper.handleOrientation((BaseActivity) (getActivity()), true);
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putInt(SAVED_STORY_POSITION_KEY, storyPosition);
			outState.putBoolean(FORCED_REFRESH_KEY, forceRefresh);
		}
		super.onSaveInstanceState(outState);
	}
	
	public void populate(Bundle savedInstanceState)  {
		//Register the current story and position with the session
		Session.getInstance().setCurrentStory(storyPosition, story);
		// The savedInstanceState argument is not used; the current fields drive the builder.
		GenericFeedDetailBuilder.executeHtmlBuilder((BaseActivity) getActivity(), getView(), getModule(), isForceRefresh(),new OnEndProgressCallBackListener(){
			
			@Override
			public void onProgressEnd() {
				endProgress();
			}
		});
	}
	
	private boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	public FeedStoryModel getStory() {
		return story;
	}

	public void setStory(FeedStoryModel story) {
		this.story = story;
	}




	public void setStoryPosition(int storyPosition) {
		this.storyPosition = storyPosition;
	}


}
