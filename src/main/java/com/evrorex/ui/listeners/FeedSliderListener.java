/*
 * Click listener for one slider item that opens its story's detail screen. On click it reads the
 * story's "id" and "moduleId" data values as integers and looks up the module. It stores the story
 * as the session's current story at that position, then requests detail navigation.
 */
package com.evrorex.ui.listeners;

import android.view.View;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;

import java.util.Map;

public class FeedSliderListener implements View.OnClickListener {
	
	private BaseActivity baseActivity;
	private FeedStoryModel story;
	
	public FeedSliderListener(BaseActivity baseActivity, FeedStoryModel story){
		this.baseActivity = baseActivity;
		this.story = story;
	}

	private void routeToDetail(){
		Map<String, Object> metaData = story.getData();
		// Values are joined with "" before parsing, so Integer or String data both work; a missing
		// key becomes "null" and parseInt throws NumberFormatException.
		int pos = Integer.parseInt(metaData.get("id") + "");
		int moduleId = Integer.parseInt(metaData.get("moduleId") + "");
		Module m = Session.getInstance().getModuleById(moduleId);
		// The current story is set before the detail request is made.
		Session.getInstance().setCurrentStory(pos, story);
		RequestProcessor.request(this.baseActivity, new RequestInfo(m, SLNavigationLocation.detail));
	}

	@Override
	public void onClick(View v) {
		routeToDetail();
		
	}
	
	

}
