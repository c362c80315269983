/*
 * Pull-to-refresh handler for a generic feed list. checkCanDoRefresh permits a pull only when the
 * list is not searching and the outer search scroll view, if present, is at its top. The list must
 * also be at its first row with that row flush at the top. If the fragment is gone, the library's
 * default check decides. onRefreshBegin waits 250 ms on the activity's handler, clears cached data
 * for the feed URL, and rebuilds the module view with forced refresh and REPLACE. The fragment is
 * held weakly so the listener does not keep it alive.
 */
package com.evrorex.ui.listeners;

import android.os.Handler;
import android.view.View;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLViewTransitionOption;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.CategorizedAdapter;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.views.SearchRevealScrollView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GenericFeedListRefreshListener implements PtrHandler {

	private final BaseActivity baseActivity;
	/**
	 * Held weakly; ModuleBuilder.build receives null if the fragment has been collected.
	 */
	private final WeakReference<GenericDetailFragment> fragmentReference;
	private final CacheSettings cacheSettings;
	private final String url;
	private final SLNavigationLocation navLocation;
	private final SearchRevealScrollView scrollView;
	private final Module module;

	public GenericFeedListRefreshListener(BaseActivity baseActivity, GenericDetailFragment baseFragment,
										  Module module, SLNavigationLocation navigationLocation, String url, CacheSettings cacheSettings){
		this.baseActivity = baseActivity;
		this.cacheSettings = cacheSettings;
		this.url = url;
		this.navLocation = navigationLocation;
		this.module = module;
		this.fragmentReference = new WeakReference<GenericDetailFragment>(baseFragment);
		// Looked up once at construction; null when the activity has no such view, and then only
		// the list's position matters.
		this.scrollView = ((SearchRevealScrollView)baseActivity.findViewById(R.id.scroll_search_content));
	}
	
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout in, View content, View header){
		GenericDetailFragment baseFragment = null;
		StickyListHeadersListView listView = null;
		CategorizedAdapter adapter = null;
		boolean checkCase = false;

		// Fragment collected: fall back to the library's generic pull-down check.
		if(fragmentReference.get() == null){
			return PtrDefaultHandler.checkContentCanBePulledDown(in, content, header);
		}

		baseFragment = fragmentReference.get();

		if(baseFragment.getView() != null){
			listView = (StickyListHeadersListView) baseFragment.getView().findViewById(R.id.generic_feed_list_view);
		}

		if(listView != null){
			// The adapter is assumed to be a CategorizedAdapter.
			adapter = (CategorizedAdapter) listView.getAdapter();
			// Example: scrollY 0, not searching, first visible row 0 with top 0 allows a pull; a
			// first row at top -8 (partly scrolled) refuses; an empty list passes the child check.
			if(scrollView == null || scrollView.getScrollY() == 0) {
				checkCase = !adapter.isSearching
							&& (listView.getListChildCount() == 0 || listView.getListChildAt(0).getTop() == 0)
							&& listView.getFirstVisiblePosition() == 0;
			}
		}


		return checkCase;
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		Handler handler = baseActivity.getHandler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Set before the rebuild so the refreshed view appears without a transition
				// animation.
				FragmentHelper.disableNextNavTransitionAnimation = true;
				
			    // Cache cleared first so the forced rebuild cannot reuse stale data for this URL.
			    ConfigService.getInstance().clearCache(GenericFeedListRefreshListener.this.url, cacheSettings);
	
			    // refresh the view
			    RequestInfo requestInfo = new RequestInfo();
			    requestInfo.setModule(module);
			    requestInfo.setNavLocation(navLocation);
			    requestInfo.setForceRefresh(true);
			    requestInfo.addTransitionOption(SLViewTransitionOption.REPLACE);
				ModuleBuilder.build(baseActivity, requestInfo, fragmentReference.get());
			}
		}, 250);
	}
}
