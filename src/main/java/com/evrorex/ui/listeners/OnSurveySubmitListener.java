/*
 * Submit handler for a form dialog. On click it checks each enabled required question for a
 * non-blank answer, toasting and focusing the first missing one and stopping there. When complete
 * in normal mode, it stores the answers as a story in the local form feed and saves the feed. It
 * then refreshes the module's list view and logs a completion event. In edit mode it posts the
 * answers as strings to the content save endpoint. The dialog is dismissed only after a complete
 * submit.
 */
package com.evrorex.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyQuestionModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.HttpPostAsyncTask;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.SurveyHelper;

import java.util.HashMap;
import java.util.Map;

public class OnSurveySubmitListener implements View.OnClickListener {
	
    private AlertDialog alertDialog;
	private SLFormModel form;
	private Module module;
    private FeedStoryModel storyModel;
	/**
	 * Maps each question to its row layout, used to focus the first missing answer.
	 */
	private HashMap<SLSurveyQuestionModel, LinearLayout> questionViews;
	/**
	 * Keyed by question id and read at click time, so answers entered after construction count.
	 */
	private Map<String, Object> answers;
	private boolean editMode;
    private Context context;

	public OnSurveySubmitListener(Context context, AlertDialog alertDialog, SLFormModel form, Module module,
								  FeedStoryModel story, HashMap<SLSurveyQuestionModel, LinearLayout> questionViews,
								  Map<String, Object> answers, boolean editMode) {

		this.context = context;
		this.alertDialog = alertDialog;
		this.form = form;
		this.module = module;
		this.storyModel = story;
		this.questionViews = questionViews;
		this.answers = answers;
		this.editMode = editMode;
	}
	
    @Override
    public void onClick(View view) {
    	// Determine if form is complete
    	boolean completedSurvey = true;
    	for (SLSurveyQuestionModel question : form.getFormQuestions()) {
    		// Disabled questions are skipped even when marked required.
    		if (question.isDisabled()) {
    			continue;
    		}
    		
    		if (question.isRequired()) {
	    		// Missing means no key, a null value or a blank string, e.g. "  " fails.
	    		if (!answers.containsKey(question.getQuestionId())
	    				|| answers.get(question.getQuestionId()) == null
	    				|| answers.get(question.getQuestionId()).toString().trim().length() == 0) {
	    			
	    			completedSurvey = false;
	    			
	    			NotificationHelper.shortToast(
	    					"Field " + question.getText() + " is required");
	    			if (questionViews.get(question) != null) {
	    				questionViews.get(question).requestFocus();
	    			}
	    			
	    			// Stops at the first gap, so only one missing field is reported per click.
	    			break;
	    		}
    		}
    	}
    	
    	if (completedSurvey) {
    		if (!editMode) {
    			FeedInfo formFeed = SurveyHelper.getFormFeed();
    			// A matching stored story is updated in place; otherwise a new one is appended to
    			// the feed.
    			FeedStoryModel existingStoryModel = SurveyHelper.findStory(formFeed, storyModel);
    			
    			if (existingStoryModel == null) {
	    			existingStoryModel = new FeedStoryModel();
	    			formFeed.getStories().add(existingStoryModel);
    			}
    			
    			existingStoryModel.setData(answers);
	    		
	    		SurveyHelper.saveFormFeedData(formFeed);
	    		
	    		RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.list);
	    		RequestProcessor.refresh(context, requestInfo);
	    		
    			AnalyticsHelper.logEvent(context, "Form", "Completed", SurveyHelper.getFormAnalyticsId(form));
    		} else {
    			CompactMap<String, String> postData = new CompactMap<String, String>();
    			for (String key : answers.keySet()) {
    				postData.add(key, answers.get(key).toString());
    			}
    			
    			
				// In edit mode the context must be a BaseActivity for this cast.
				HttpPostAsyncTask task = new HttpPostAsyncTask((BaseActivity) context,
						STORY_EDITOR_URL,
						postData,
						"edit");
    			task.execute();
    		}
	        // Reached only for a complete form; an incomplete one leaves the dialog open.
	        alertDialog.dismiss();
    	}
    }

	/**
	 * Computed once at class initialisation from the session's application context: API base URL
	 * plus the save path.
	 */
	public static final String STORY_EDITOR_URL = ConfigHelper.getApiUrl(Session.getInstance().getApplicationContext()) + "/content/savecontentitem";

}
