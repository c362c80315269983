/*
 * Opens the content form configured for a module so a feed story can be edited. It looks up the
 * form by the module's content form id and passes the story on to SurveyHelper.
 */
package com.evrorex.ui.builders;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.SurveyHelper;

public class StoryEditorBuilder {

	// *************************************************************************
	// Class Methods
	// *************************************************************************
	private final static StoryEditorBuilder instance = new StoryEditorBuilder();

	/**
	 * The instance is created eagerly when the class loads and shared by all callers.
	 */
	public static StoryEditorBuilder getInstance() {
		return instance;
	}


	// *************************************************************************
	// Constructors
	// *************************************************************************
	private StoryEditorBuilder () {

	}


	// *************************************************************************
	// Public Methods
	// *************************************************************************
	public void build ( BaseActivity baseActivity, 		Module module, 		FeedStoryModel story, 		int position ) {
		String contentFormId = module.getContentFormId();

		// Does nothing when the content form id is null or only whitespace.
		if ( contentFormId != null && contentFormId.trim().length() > 0 ) {
			SLFormModel form = (SLFormModel) Session.getInstance().getConfig().getForms().get( contentFormId );

			// An id with no matching form in the configuration is skipped silently, and no form is
			// built.
			if ( form != null )
				SurveyHelper.buildForm( baseActivity, module, form, "", "", true, story );
		}

	}
}
