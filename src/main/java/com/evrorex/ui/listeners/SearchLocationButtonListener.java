/*
 * Starts a location search each time the attached view is clicked, passing the activity and module
 * given at construction to SearchHelper.executeLocationSearch.
 */
package com.evrorex.ui.listeners;

import android.view.View;

import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.util.SearchHelper;
import com.evrorex.ui.activities.BaseActivity;

public class SearchLocationButtonListener implements View.OnClickListener {

	private BaseActivity baseActivity;
	private Module module;

	public SearchLocationButtonListener(BaseActivity baseActivity, Module module) {
		this.baseActivity = baseActivity;
		this.module = module;
	}
	
	@Override
	public void onClick(View v) {

		SearchHelper.executeLocationSearch(baseActivity, module);
	}
}
