/*
 * Click handler for a menu entry that opens a module. The click goes to getAuthWithModule with the
 * navigation as its success callback. The callback clears saved scroll offsets unless the module
 * is a feed search, by type or by a "feedSearchUrl" setting, then requests the module with an
 * unknown nav location.
 */
package com.evrorex.ui.listeners;

import android.view.View;

import com.evrorex.auth.AuthHelper;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.views.ABWebViewClient;

public class MenuButtonListener implements View.OnClickListener {
	
	private BaseActivity baseActivity;
	private Module module;
	
	public MenuButtonListener(BaseActivity baseActivity, Module module){
		this.baseActivity = baseActivity;
		this.module = module;
	}

	@Override
	public void onClick(View v) {
		handleClick(module);
	}
	
	/**
	 * Takes the module as an argument, so it may differ from the constructor's; null does nothing.
	 */
	public void handleClick(final Module module) {
		if (module != null) {
			String moduleUrl = module.getModuleType();
            final String sFeedSearchModuleType = String.valueOf(SLModuleType.feedsearch);
			final CompactMap<String, String> dictionary = module.getGenericDictionary();
			// Worked out before auth and captured by the callback.
			final boolean isSearchFeed = sFeedSearchModuleType.equals(moduleUrl) || dictionary.containsKey("feedSearchUrl");
			Runnable successRunnable = new Runnable() {
				@Override
				public void run() {
					// Saved list offsets are kept for search feeds and dropped for every other
					// module.
					if (!isSearchFeed) {
						ABWebViewClient.clearOffsets();
					}
					RequestProcessor.request(baseActivity, new RequestInfo(module, SLNavigationLocation.unknown));
				}
			};
			AuthHelper.SharedInstance().getAuthWithModule(module, successRunnable);


		}
	}

}
