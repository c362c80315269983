/*
 * Handles taps on generic feed list rows, both as an item-click listener and as a click listener
 * on views tagged with their row position. Each tap saves a scroll offset for the module, then
 * hands routing to the story's detail to authBeforeAction as a success callback. Routing takes the
 * story from the adapter, resolves it through the config service and sets it as the session's
 * current story. By module type it then opens a custom map activity, an earth map view or a detail
 * request. A static time-based lock shared by all instances drops taps that follow another within
 * 500 ms.
 */
package com.evrorex.ui.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.custommap.map.MapUtil;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdapter;
import com.evrorex.ui.builders.EarthmapBuilder;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.views.ABWebViewClient;

import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GenericFeedListListener implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private BaseActivity baseActivity;
	private Module module;
	private GenericFeedListAdapter genericFeedAdaptor;
	private Boolean enabled = true;
	/**
	 * Static, so a tap on any list blocks taps on every list for the window.
	 */
	private static final Lock lock = new Lock();

	public GenericFeedListListener(BaseActivity baseActivity, Module module, GenericFeedListAdapter genericFeedAdaptor){
		this.baseActivity = baseActivity;
		this.module = module;
		this.genericFeedAdaptor = genericFeedAdaptor;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
		// lock and unlock both stamp the current time, so the window counts from unlock: a tap
		// handled from t=1000 to t=1010 blocks taps until t=1510.
		if(enabled && !lock.isLocked()) {
			lock.lock();
			
			String key = "module_" + module.getModuleId();
			// Saved under "module_<id>", e.g. "module_12", using the last visible row.
			int scrollPosition = Math.abs(parent.getLastVisiblePosition());
			ABWebViewClient.saveOffset(key, scrollPosition);
			
			Runnable successRunnable = new Runnable() {
				@Override
				public void run() {
					routeToDetail(pos);
				}
			};
			
			AuthHelper.SharedInstance().authBeforeAction(successRunnable);
			
			lock.unlock();
		}
	}
	
	@Override
	public void onClick(final View v) {
		if(enabled && !lock.isLocked()) {
			lock.lock();
			
			// In a popover, the popover is dismissed before routing.
			if(SLNavigationLocation.popover.equals(genericFeedAdaptor.getNavLocation())) {
				FragmentHelper.dismissPopoverFragment(baseActivity);
			}
			
			StickyListHeadersListView listView = (StickyListHeadersListView) this.baseActivity.findViewById(R.id.generic_feed_list_view);
			int pos = 0;
			// The tag holds the row position as an Integer; an untagged view routes row 0.
			if(v.getTag() != null){
				pos = (Integer)v.getTag();
			}
			
			// Here the offset saved is the tapped row, unlike onItemClick, and only when the
			// module and list view both exist.
			if(module != null && listView != null) {
				String key = "module_" + module.getModuleId();
				int scrollPosition = pos;
				
				ABWebViewClient.saveOffset(key, scrollPosition);
			}
			
			final int position = pos;
			Runnable successRunnable = new Runnable() {
				@Override
				public void run() {
					routeToDetail(position);
				}
			};
			
			AuthHelper.SharedInstance().authBeforeAction(successRunnable);
			
			lock.unlock();
		}
	}
	
	private boolean routeToDetail(int pos){
		boolean successful = false;

		FeedStoryModel story = genericFeedAdaptor.getFeedStory(pos);
		// The adapter's story is replaced by the config service's version for this module, which
		// may be null.
		story = ConfigService.getInstance().getFeedStory(story, module);

        if(story != null) {
            Session.getInstance().setCurrentStory(pos, story);
        }

		// Custom map opens only for a non-null story, and this path leaves the result false even
		// when the activity starts.
		if ("custommap".equalsIgnoreCase(module.getModuleType())) {
			if (story != null) {
				CompactMap<String, String> arguments = new CompactMap<String, String> ();
				Map<String, Object> meta = story.getData();
				String idKey = MapUtil.getString(module, "idKey");
		        // The booth id is read from story data under the key named by the module's "idKey"
		        // setting and passed as "booth".
		        String boothId = (String)meta.get(idKey);
		        arguments.put("booth", boothId);

		        Intent cmIntent = IntentFactory.getMapActivity();
				cmIntent.putExtra("requestInfo", new RequestInfo(module, SLNavigationLocation.detail, arguments));
		        baseActivity.startActivity(cmIntent);
		        baseActivity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
			}
	        
		}
		else if ("earthmap".equalsIgnoreCase(module.getModuleType())) {
			// Earth map navigation runs with the story and the adapter's feed info, even when the
			// story is null.
			RequestInfo newRequestInfo = new RequestInfo();
            newRequestInfo.setNavLocation(SLNavigationLocation.detail);
            newRequestInfo.setModule(module);
			(EarthmapBuilder.getInstance()).navigateTo(baseActivity, newRequestInfo, story, genericFeedAdaptor.getFeedInfo());
			successful = true;
		} else {
			successful = true;
			// Default path: a detail request carrying the row position and resolved story.
			RequestProcessor.request(this.baseActivity, new RequestInfo(module, SLNavigationLocation.detail, pos, story));
		}
		
		return successful;
	}
	
	
	public Boolean getEnabled() {
		return enabled;
	}
	
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	
	// Debounces clicks: counts as locked for 500 ms after the last lock/unlock.
	static class Lock {
		/**
		 * Time in ms of the last lock or unlock; 0 reads as unlocked since 0 + 500 is long past.
		 */
		private long hackLock = 0L; 
		synchronized void lock() { hackLock = System.currentTimeMillis(); }
		synchronized void unlock() { hackLock = System.currentTimeMillis(); }
		synchronized boolean isLocked() { return ((hackLock + 500) > System.currentTimeMillis()); }
	}
	
}
