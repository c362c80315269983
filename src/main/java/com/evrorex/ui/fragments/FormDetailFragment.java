package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.FormBuilder;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;

/**
 * Detail Fragment used to load a module of type form.
 */
public class FormDetailFragment extends GenericDetailFragment {
	private FeedStoryModel story = null;
	private int storyPosition = 0;

	/**
	 * Initializes the form detail fragment.
	 * 
	 * @param module the module
	 * @param navLocation the navigation location
	 * @param layoutId the layout id
	 * @param story the story
	 * @param storyPosition the story position
	 */
	public void init(Module module, SLNavigationLocation navLocation, int layoutId, FeedStoryModel story, int storyPosition) {
		// Story and position are kept so that every populate pushes them into the session again.
		this.story = story;
		this.storyPosition = storyPosition;
		// WebView is used as View
		super.init(module, navLocation, R.layout.webview);
	}

	/**
	 * Reloads and populates
	 */
	public void refresh() {
		// Executes in main thread
		((BaseActivity) getActivity()).getHandler().post(new Runnable() {

			@Override
			public void run() {
				// A refresh has no saved state to restore.
				populate(null);
			}
		});
	}

	@Override
	public void populate(Bundle savedInstanceState) {
		// We are populating so now let's synchronize session and story we
		// acting upon
		Session.getInstance().setCurrentStory(storyPosition, story);

		// Only the module goes into the request. The builder reaches the story through the session
		// set above.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.setModule(getModule());

		// endProgress runs when the builder reports completion, showing the content hidden since
		// onCreateView.
		FormBuilder.executeFormDetailBuilder((BaseActivity) getActivity(), getView(), requestInfo,
				new OnEndProgressCallBackListener() {
					@Override
					public void onProgressEnd() {
						endProgress();
					}
				});
	}

}
