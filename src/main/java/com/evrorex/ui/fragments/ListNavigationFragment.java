/*
 * Navigation fragment that loads the module's feed list through GenericFeedListBuilder, using the
 * navigation location, a forceRefresh parameter and the decor view. When loading ends, it ends
 * progress and, if a keyValue parameter is given, starts an async lookup of that story using
 * keyName and keyValue.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.GenericFeedListBuilder;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.tasks.StoryLookupAsyncTask;

public class ListNavigationFragment extends GenericNavigationFragment {
	
	
	private void populate() {
        GenericFeedListBuilder.executeViewBuilder((BaseActivity) getActivity(), this, getModule(), getNavLocation(), getParamBoolean("forceRefresh"), new OnEndProgressCallBackListener(){
			
			@Override
			public void onProgressEnd() {
				endProgress();
				
				String keyName = getParamString("keyName");
				String keyValue = getParamString("keyValue");
				
				// Look up the requested story once the list is loaded
				if (!ConvertHelper.isEmpty(keyValue)) {
					RequestInfo requestInfo = new RequestInfo();
					requestInfo.setModule(getModule());
					requestInfo.setKeyName(keyName);
					requestInfo.setKeyValue(keyValue);
					
					StoryLookupAsyncTask storyAsncTask = new StoryLookupAsyncTask(getActivity(), requestInfo);
					storyAsncTask.execute();
				}
			
			}
		}, getDecorView());
	}
	
	
	@Override
	public void populate(Bundle savedInstanceState) {
		// The saved bundle is ignored; every call reloads the list.
		populate();
	}
}
