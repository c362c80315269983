/*
 * Turns a toolbar button or menu item press into an action string and runs it, but only while the
 * session has a current module. The button's trimmed action is filled in by TemplateParser, first
 * from the story's data, then from userData. Menu clicks take the same path with a null view.
 */
package com.evrorex.ui.listeners;

import android.view.MenuItem;
import android.view.View;

import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;

import java.util.Map;

public class ToolbarButtonListener implements View.OnClickListener, MenuItem.OnMenuItemClickListener {

	private FeedStoryModel story;
	private Map<String, Object> userData;
	private Module module;
	private ButtonInfo buttonInfo;
	private BaseActivity baseActivity;
	
	public ToolbarButtonListener(BaseActivity baseActivity, Module module, ButtonInfo buttonInfo, FeedStoryModel story, Map<String, Object> userData) {
		this.baseActivity = baseActivity;
		this.module = module;
		this.buttonInfo = buttonInfo;
		this.story = story;
		this.userData = userData;
	}
	
	public void onClick(View v) {
		if (Session.getInstance().getCurrentModule() != null) {
			String act = (buttonInfo.getAction() == null? "" : buttonInfo.getAction().trim());
            if (story == null || story.getData() == null) {
            	// The session's story is stored in the field, so later clicks reuse it.
            	story = Session.getInstance().getCurrentStory();
            }
			if (story != null && story.getData() != null) {
				act = TemplateParser.getInstance().parse(act, story.getData());
			}
			if (userData != null) {
				act = TemplateParser.getInstance().parse(act, userData);
			}
			// Example: an action of "  " trims to ""; with two items an options prompt lists them,
			// and with none the empty string goes to handleAction.
			if (act.length() == 0 && buttonInfo.getItems().size() > 0) {
				ActionHandler.promptOptions(baseActivity, module, buttonInfo.getPromptTitle(), buttonInfo.getItems());
			}
			else {
				ActionHandler.getInstance().handleAction(baseActivity, module, act);
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		this.onClick(null);
		return true;
	}
	
}
