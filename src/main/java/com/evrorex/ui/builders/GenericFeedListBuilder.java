/*
 * Builds the navigation screen for a feed-backed module and wires a loaded feed into its list or
 * grid. build posts its work to the activity handler, picks a grid or list layout, and then does
 * one of three things: shows a popover whose populate step calls executeViewBuilder, starts a
 * story lookup instead of showing navigation, or adds a ListNavigationFragment with a detail pane.
 * executeViewBuilder draws the background and the empty-state label, then starts a FeedAsyncTask.
 * callBack takes a loaded FeedInfo and sets up pull-to-refresh, the adapter, the search-reveal
 * listener and a delayed scroll restore. Much of the shared state is read from the Session
 * singleton.
 */
package com.evrorex.ui.builders;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.consent.ConsentHelper;
import com.evrorex.consent.ConsentScope;
import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.LocationHelper;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdapter;
import com.evrorex.ui.fragments.ConsentFragment;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.FormDetailFragment;
import com.evrorex.ui.fragments.FragmentFactory;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericDialogFragment;
import com.evrorex.ui.fragments.ListNavigationFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.AlertBuilder;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FeedUtilHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.OverscrollAnimationHelper;
import com.evrorex.ui.listeners.GenericFeedListRefreshListener;
import com.evrorex.ui.tasks.StoryLookupAsyncTask;
import com.evrorex.ui.views.ABWebViewClient;
import com.evrorex.ui.views.SearchRevealScrollView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.ref.WeakReference;

import me.everything.android.ui.overscroll.adapters.AbsListViewOverScrollDecorAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GenericFeedListBuilder
{
	/**
	 * Module generic-dictionary key. When its value is "true" in any case, callBack skips the
	 * no-results toast and the empty label for an empty feed.
	 */
	private static final String IS_LOCAL_FEED_SEARCH = "isLocalFeedSearch";//static key

	/**
	 * Keys under which build stores the request's key name and value in the params map, and reads
	 * them back to decide on a direct story lookup.
	 */
	public static final String KEY_NAME = "keyName";
	public static final String KEY_VALUE = "keyValue";

	/**
	 * Not instantiable; every entry point is static.
	 */
	private GenericFeedListBuilder()
	{
		// empty
	}

	/**
	 * Same as the four-argument build, with no completion callback.
	 */
	public static void build(final BaseActivity baseActivity, final RequestInfo requestInfo, final GenericDetailFragment fragment)
	{
		GenericFeedListBuilder.build(baseActivity, requestInfo, null, fragment);
	}

	/**
	 * Everything after reading the module is posted to the activity handler, so the screen is
	 * built later on that handler's thread, not inside this call.
	 */
	public static void build(final BaseActivity baseActivity, final RequestInfo requestInfo, final OnCallback onCallback, final GenericDetailFragment genericFragment)
	{
		final Module module = requestInfo.getModule();

		baseActivity.getHandler().post(new Runnable()
		{

			@Override
			public void run()
			{
				// The dual-pane layout is set only when no navigation fragment exists yet, so an
				// existing pane set is not replaced.
				if (FragmentHelper.getNavigationFragment(baseActivity) == null)
					baseActivity.setContentView(R.layout.dualpane);

				// A grid starting view type gives the grid layout. Any other value, including
				// null, gives the list layout, because grid.equals(null) is false.
				int layoutId;
				if (SLStartingViewType.grid.equals(module.getStartingViewType()))
					layoutId = R.layout.genericfeed_grid_navigation;
				else
					layoutId = R.layout.genericfeed_list_navigation;

				// These params travel with the created fragment, so forceRefresh and the key pair
				// are available when that fragment populates itself.
				MultiTypedMap params = new MultiTypedMap();

				params.add("forceRefresh", requestInfo.getForceRefresh());
				params.add(KEY_NAME, requestInfo.getKeyName());
				params.add(KEY_VALUE, requestInfo.getKeyValue());

				if (SLNavigationLocation.popover.equals(requestInfo.getNavLocation()))
				{
					final GenericDialogFragment fragment = FragmentFactory
						.getInstance().createPopoverFragment(module,
							requestInfo.getNavLocation(), layoutId, params,
							new FragmentFactory.OnPopulate<GenericDialogFragment>()
							{
								@Override
								public void populate(
									final GenericDialogFragment fragment,
									MultiTypedMap params)
								{
									// The popover's own activity, module, nav location and
									// forceRefresh param feed the builder. Ending progress closes
									// the dialog's spinner, and the decor view acts as the parent
									// in which callBack later finds the list views.
									executeViewBuilder(
										(BaseActivity) fragment.getActivity(),
										genericFragment,
										fragment.getModule(),
										fragment.getNavLocation(),
										fragment
											.getParamBoolean("forceRefresh"),
										new OnEndProgressCallBackListener()
										{
											@Override
											public void onProgressEnd()
											{
												fragment.endProgress();
											}
										},
										fragment.getDecorView());
								}
							});
					FragmentHelper.addPopoverFragment(baseActivity, fragment);
				}
				else
				{
					String keyName = params.get(String.class, KEY_NAME);
					String keyValue = params.get(String.class,KEY_VALUE);
					// The detail navigation is skipped only when both key parts are present and
					// the module flag androidHideDetailNav is "true" in any case. A fresh
					// RequestInfo carrying just the module and the key pair is looked up instead,
					// and no navigation fragment is added.
					if (keyName != null && keyValue != null && "true".equalsIgnoreCase(
						(String)module.getGenericDictionary().get("androidHideDetailNav")))
					{
						RequestInfo newRequestInfo = new RequestInfo();
						newRequestInfo.setModule(requestInfo.getModule());
						newRequestInfo.setKeyName(keyName);
						newRequestInfo.setKeyValue(keyValue);
						new StoryLookupAsyncTask(baseActivity, newRequestInfo).execute();

					}
					else
					{
						ListNavigationFragment fragment = new ListNavigationFragment();
						fragment.setParams(params);
						fragment.setRequestInfo(requestInfo);
						fragment.init(module, requestInfo.getNavLocation(), layoutId);
						// A formviewer module gets a FormDetailFragment built from the Session's
						// current story and position. Every other type gets an
						// EmptyDetailFragment, and the request info is also passed along.
						if (SLModuleType.formviewer.toString().equalsIgnoreCase(module.getModuleType()))
						{
							FormDetailFragment detailFragment = new FormDetailFragment();
							detailFragment.init(module, SLNavigationLocation.detail, R.layout.webview, Session
								.getInstance().getCurrentStory(), Session.getInstance().getStoryPosition());

							FragmentHelper.addNavigationFragment(baseActivity, fragment, detailFragment, onCallback);
						}
						else
							FragmentHelper.addNavigationFragment(baseActivity, fragment, new EmptyDetailFragment(), onCallback, requestInfo);
					}

				}
			}
		});
	}

	/**
	 * Does nothing when the activity or the module is null. Otherwise it prepares the visible
	 * empty state and starts the feed load.
	 */
	public static void executeViewBuilder(BaseActivity baseActivity, GenericDetailFragment fragment, Module module,
											SLNavigationLocation navLocation, boolean forceRefresh,
											OnEndProgressCallBackListener endProgressCallBackListener, View parent)
	{
	    if (baseActivity != null && module != null)
	    {
	        View v = baseActivity.findViewById(R.id.background);
	        if (v != null)
	            ModuleBuilder.drawBackground(v, baseActivity);

	        String message = module.getNoResultsText();
	        TextView textViewEmpty = (TextView) baseActivity.findViewById(R.id.text_view_empty);
	        if (textViewEmpty != null)
	        {
	            FeedInfo feedInfo = Session.getInstance().getFeedInfo();
	            // The label is shown only for a non-blank message when the session has no stories
	            // yet. A null FeedInfo, a null story list and an empty list all count as no
	            // stories.
	            if (message != null && !message.trim().equals("") &&
	                    (feedInfo == null || feedInfo.getStories() == null || feedInfo.getStories().size() == 0))
	            {
	                textViewEmpty.setText(message);

	                String textColor = Session.getInstance().getConfig().getSettings().getHeadingTextColor();
	                String backgroundColor = Session.getInstance().getConfig().getSettings().getShellBackgroundColor();
	                // Equal heading-text and shell-background strings would make the text
	                // invisible, so opaque black is used instead. The check compares raw strings,
	                // so two spellings of the same colour do not trigger the fallback.
	                if (!textColor.equals(backgroundColor))
	                    textViewEmpty.setTextColor(ConvertHelper.hexToDecimal(textColor));
	                else
	                    textViewEmpty.setTextColor(0xFF000000);
	                textViewEmpty.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	                textViewEmpty.setVisibility(View.GONE);
	            }
	        }

	        SLFeedFormat feedFormat = FeedUtilHelper.getFeedFormat(module);

	        // The activity and the parent view are held through weak references, so the task does
	        // not keep them alive. Caching uses the module's cache id and cache time.
	        FeedAsyncTask task = new FeedAsyncTask(new WeakReference<>(baseActivity), fragment, module,
	        		navLocation, module.getFeedUrl(), feedFormat,
	        		new CacheSettings(module.getCacheId(), module.getCacheTime()),
	                forceRefresh, endProgressCallBackListener, new WeakReference<>(parent));
	        task.execute();
	    }
	}

	/**
	 * Expects a non-null FeedInfo with a non-null story list, because its size is read directly.
	 * Nothing happens when the module is null.
	 */
	public static void callBack(final BaseActivity baseActivity, final Module currentModule,SLNavigationLocation navLocation,
		FeedInfo feedInfo, final String url, CacheSettings cacheSettings, View parent, final GenericDetailFragment fragment)
	{
		if (currentModule != null)
		{
			// The template is looked up by the module's template id. Only the list branch uses it,
			// to build the header.
			final SLTemplateModel templateModel = ((SLTemplateModel) Session
				.getInstance().getConfig().getTemplates()
				.get(currentModule.getTemplateId()));


			final boolean isLocalFeedSearch =
				currentModule.getGenericDictionary().containsKey(IS_LOCAL_FEED_SEARCH) &&
				"true".equalsIgnoreCase((String) currentModule.getGenericDictionary().get(IS_LOCAL_FEED_SEARCH));

			// An empty feed dismisses an open popover. Unless the module is a local feed search,
			// it also reports the module's noResultsText.
			if (feedInfo.getStories().size() == 0)
			{

				if (SLNavigationLocation.popover.equals(navLocation))
				{
					FragmentHelper.dismissPopoverFragment(baseActivity);
				}

				if (!isLocalFeedSearch)
				{
					// The toast uses the dictionary value as is, while the label below ignores a
					// blank message.
					if (currentModule.getGenericDictionary().containsKey("noResultsText"))
					{
						String message = (String) currentModule.getGenericDictionary().get("noResultsText");
						NotificationHelper.longToast(message);
					}

					if (currentModule.getGenericDictionary().containsKey("noResultsText"))
					{
    					String message = (String) currentModule.getGenericDictionary().get("noResultsText");

    			        TextView textViewEmpty = (TextView) baseActivity.findViewById(R.id.text_view_empty);
    			        if (textViewEmpty != null)
    			        {
    			            if (message != null && !message.trim().equals(""))
    			            {
    			                textViewEmpty.setText(message);
    			                // Unlike executeViewBuilder, this path always uses black text,
    			                // whatever colours are configured.
    			                textViewEmpty.setTextColor(0xFF000000);
    			                textViewEmpty.setVisibility(View.VISIBLE);
    			            }
    			            else
    			            {
    			                textViewEmpty.setVisibility(View.GONE);
    			            }
    			        }
					}
				}
			}

			// Only an earthmap module with at least one story passes the feed to the map detail
			// pane, and only if that pane really is an EarthmapFragment.
			if (("" + SLModuleType.earthmap).equalsIgnoreCase(currentModule.getModuleType()) && feedInfo.getStories()
				.size() != 0)
			{
				Fragment earthmapFragment = EarthmapBuilder.getMapDetailFragment(baseActivity);

				if (earthmapFragment instanceof EarthmapFragment)
				{
					earthmapFragment = (EarthmapFragment) earthmapFragment;

					((EarthmapFragment) earthmapFragment).setFeedInfo(feedInfo);
				}
			}


			// The grid branch finds its views in the activity, while the list branch looks inside
			// parent. If the module is not a grid and parent is null, no list is wired at all.
			if (SLStartingViewType.grid.equals(currentModule.getStartingViewType()))
			{
				PtrFrameLayout refreshView = (PtrFrameLayout) baseActivity.findViewById(R.id.generic_feed_refresh_view);
				// The refresh handler keeps the URL and cache settings, so a pull reloads the same
				// feed for the same fragment and location.
				refreshView.setPtrHandler(new GenericFeedListRefreshListener(baseActivity,
					fragment, currentModule, navLocation, url, cacheSettings));

				final GridView gridView = (GridView) baseActivity.findViewById(R.id.genericfeed_GridView);
				OverscrollAnimationHelper.addOverScrollEffect(new AbsListViewOverScrollDecorAdapter(gridView));

				gridView.setNumColumns(currentModule.getGridSize());

				// The adapter is given true here and false in the list branch. Both branches
				// otherwise share the same adapter arguments.
				final GenericFeedListAdapter genericFeedAdaptor =
						new GenericFeedListAdapter(baseActivity, currentModule, feedInfo, true, navLocation, fragment);

				gridView.setAdapter(genericFeedAdaptor);

				// The search-reveal container is optional. When present it scrolls this grid, and
				// its location-search tap goes through consent and then permission before
				// searching.
				SearchRevealScrollView scrollView = (SearchRevealScrollView) baseActivity.findViewById(R.id.scroll_search_content);
								if ( scrollView != null)
				{
					scrollView.contentList = gridView;
					scrollView.setListener(new SearchRevealScrollView.SearchRevealScrollViewListener()
					{
						@Override
						public void didTapLocationSearch()
						{
							checkSearchViaLocationConsent(baseActivity, new Runnable()
							{
								@Override
								public void run()
								{
									startLocationSearch(baseActivity, genericFeedAdaptor);
								}
							});
						}
					});
				}

				// The restore key uses the Session's current module, not currentModule. For
				// example, a module id of 42 gives the key "module_42".
				final Module module = Session.getInstance().getCurrentModule();


				if (module != null)
				{
					// After 100 ms the adapter is refreshed and a stored offset above zero is
					// selected. An offset of 0 or below leaves the grid at the top.
					gridView.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							genericFeedAdaptor.notifyDataSetChanged();
							int offset = ABWebViewClient.getOffset("module_" + module.getModuleId());
							if (offset > 0)
								gridView.setSelection(offset);
						}
					}, 100);
				}

			}
			else if (parent != null)
			{
				PtrFrameLayout refreshView = (PtrFrameLayout) parent.findViewById(R.id.generic_feed_refresh_view);
				refreshView.setPtrHandler(new GenericFeedListRefreshListener(baseActivity,
						fragment, currentModule, navLocation, url, cacheSettings));

				// The search bar is shown when present and is also handed to the template header
				// builder.
				LinearLayout searchLayout = (LinearLayout) baseActivity.findViewById(R.id.genericfeed_search);
				if (searchLayout != null)
					searchLayout.setVisibility(View.VISIBLE);

				final GenericFeedListAdapter genericFeedAdaptor = new GenericFeedListAdapter(baseActivity,
					currentModule, feedInfo, false, navLocation, fragment);
				TemplateBuilder.getInstance().buildHeader(genericFeedAdaptor, baseActivity, currentModule, templateModel, searchLayout);

				final StickyListHeadersListView listView = (StickyListHeadersListView) parent
					.findViewById(R.id.generic_feed_list_view);
				// Overscroll is attached to the wrapped inner list, not to the sticky-header
				// wrapper itself.
				OverscrollAnimationHelper.addOverScrollEffect(listView.getWrappedList());
				listView.setAdapter(genericFeedAdaptor);

				SearchRevealScrollView scrollView = (SearchRevealScrollView) baseActivity.findViewById(R.id.scroll_search_content);
				if ( scrollView != null)
				{
					scrollView.contentList = listView;
					scrollView.setListener(new SearchRevealScrollView.SearchRevealScrollViewListener()
					{
						@Override
						public void didTapLocationSearch()
						{
							checkSearchViaLocationConsent(baseActivity, new Runnable()
							{
								@Override
								public void run()
								{
									startLocationSearch(baseActivity, genericFeedAdaptor);
								}
							});
						}
					});
				}

				final Module module = Session.getInstance().getCurrentModule();

				if (module != null)
				{
					listView.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							genericFeedAdaptor.notifyDataSetChanged();
							int offset = ABWebViewClient.getOffset("module_" + module.getModuleId());
							if (offset > 0)
								listView.setSelection(offset);
						}
					}, 100);
				}

			}
		}
	}

	/**
	 * Runs callback only when the LOCATION consent scope is granted. A denial shows the consent
	 * error and runs nothing.
	 */
	private static void checkSearchViaLocationConsent(final BaseActivity activity, final Runnable callback)
	{
		ConsentHelper.checkConsent(activity, ConsentScope.LOCATION.toString(), new ConsentFragment.ConsentCallback()
		{
			@Override
			public void hasConsent()
			{
				callback.run();
			}

			@Override
			public void deniedConsent()
			{
				ConsentHelper.showError(activity);
			}
		});
	}

	/**
	 * Searching needs both fine and coarse location permission. With both granted, the adapter
	 * searches by coordinates with a null query. A null location shows the localized
	 * technical-difficulties message.
	 */
	private static void startLocationSearch(final BaseActivity baseActivity, final GenericFeedListAdapter genericFeedAdaptor)
	{
		if (ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			&& ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			Location location = LocationHelper.getInstance().getLocation();
			if (location != null)
			{
				genericFeedAdaptor.startSearchQuery(null, location.getLatitude(),
					location.getLongitude());
			}
			else
				AlertBuilder.messageBox(baseActivity,
					ConfigHelper.localize("technical_difficulties_message"));
		}
		else
		{
			// Requests both permissions with request code 1. The search is not retried here after
			// permission is granted.
			ActivityCompat.requestPermissions(baseActivity,
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				1);
		}
	}


	/**
	 * Optional hook handed to FragmentHelper.addNavigationFragment. build passes null when called
	 * without one.
	 */
	public interface OnCallback {
		public void callback();
	}
}
