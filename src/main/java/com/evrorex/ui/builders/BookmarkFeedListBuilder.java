package com.evrorex.ui.builders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.BookmarkFeedAsyncTask;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.BookmarkListAdapter;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationBookmarkFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.OverscrollAnimationHelper;
import com.evrorex.ui.listeners.GenericFeedListListener;
import com.evrorex.ui.listeners.GenericFeedListRefreshListener;
import com.evrorex.ui.listeners.OnActionSearchListener;
import com.evrorex.ui.tasks.HtmlAsyncTask;
import com.evrorex.ui.views.SearchRevealScrollView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.ref.WeakReference;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A builder class to construct the views for the bookmark feed list.
 */
public class BookmarkFeedListBuilder {

    /**
     * Builds the dualpanel scenario with the list on the left side.
     *
     * @param baseActivity - activity that will be interacted with to align title on ActionBar
     * @param requestInfo  - info about the request to determine which data to be shown
     * @param type         - will denote realtionship to pull data (i.e. bookmark, note)
     */

    public static void build(final BaseActivity baseActivity, final RequestInfo requestInfo, final BookmarkType type) {
        // The dual-pane layout is only inflated when no navigation fragment exists yet, so a
        // rebuild keeps the current content view.
        if (FragmentHelper.getNavigationFragment(baseActivity) == null) {
            baseActivity.setContentView(R.layout.dualpane);
        }
        // Adding the fragment is posted to the activity's handler, so it happens after build
        // returns.
        baseActivity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                GenericNavigationBookmarkFragment fragment = new GenericNavigationBookmarkFragment();
                fragment.setType(type);
                fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.genericfeed_list_navigation);
                FragmentHelper.addNavigationFragment(baseActivity, fragment);
            }
        });
    }

    /**
     * Styles the list view and starts the async task that loads the bookmarked stories
     *
     * @param activity                    - activity that will be interacted with to align title on ActionBar
     * @param fragment                    - fragment to anchor of the request info
     * @param module                      - active module to determine configurations (i.e. Colors, Fonts)
     * @param navLocation                 - determines were the request is coming from detail or list view
     * @param type                        - will denote realtionship to pull data (i.e. bookmark, note)
     * @param endProgressCallBackListener - the listener that will be notified on completion for progress to be stopped.
     * @param parentLayout                - the view of the fragment to set the styles on
     */
    public static void executeBookmarkFeedListBuilder(final BaseActivity activity, final GenericDetailFragment fragment
            , final Module module, final SLNavigationLocation navLocation, final BookmarkType type, final OnEndProgressCallBackListener
                                                              endProgressCallBackListener, View parentLayout) {
        // With a null activity nothing is drawn and no loading starts.
        if (activity != null) {
            View layout = activity.findViewById(R.id.background);
            if (layout != null) {
                ModuleBuilder.drawBackground(layout, activity);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HeaderBuilder.build(activity, module, SLNavigationLocation.unknown, module.getTabTitle());
                }
            });
            PtrFrameLayout refreshFtl = (PtrFrameLayout) activity.findViewById(R.id.generic_feed_refresh_view);
            ModuleBuilder.drawBackground(refreshFtl, activity);
            BookmarkFeedAsyncTask asyncTask = new BookmarkFeedAsyncTask(new WeakReference<BaseActivity>(activity), fragment, module,
                    navLocation, type, endProgressCallBackListener, parentLayout
            );
            asyncTask.executeOnExecutor(HtmlAsyncTask.THREAD_POOL_EXECUTOR); // Uses parallel threads.
            TextView emptyTextView = (TextView) activity.findViewById(R.id.text_view_empty);
            // Notes get their own empty-list message. Bookmarks keep the layout's default text.
            if (emptyTextView != null && type == BookmarkType.note) {
                emptyTextView.setText(R.string.no_notes_message);
            }
        }
    }

    /**
     * callback for the async task that on completion will use the feed object to fill the list,
     * load the template, set refresh and click listeners
     *
     * @param activity     - activity that will be interacted with to align title on ActionBar
     * @param module       - active module to determine configurations (i.e. Colors, Fonts)
     * @param navLocation  - determines were the request is coming from detail or list view
     * @param feedInfo     - the feed object
     * @param parentLayout - the view of the fragment
     * @param fragment     - fragment to anchor of the request info
     */
    public static void callBack(final BaseActivity activity, final Module module, final SLNavigationLocation navLocation, FeedInfo feedInfo, View parentLayout, final GenericDetailFragment fragment
    ) {
        final PtrFrameLayout refreshFtl = (PtrFrameLayout) activity.findViewById(R.id.generic_feed_refresh_view);
        if (refreshFtl != null) {
            refreshFtl.setPtrHandler(new GenericFeedListRefreshListener(activity, fragment, module, navLocation, null, null));
        }

        LinearLayout searchLayout = (LinearLayout) activity.findViewById(R.id.genericfeed_search);
        if (searchLayout != null) {
            searchLayout.setVisibility(LinearLayout.VISIBLE);
        }
        // Stories with null data are dropped before they reach the adapter. For example, 5 stories
        // of which 2 have no data give 3 rows. Session keeps the same list, so a row's position
        // is its story's position there (nextnote, previousnote).
        FeedInfo feed = new FeedInfo();
        for (FeedStoryModel feedStory : feedInfo.getStories()) {
            if (feedStory.getData() != null) {
                feed.getStories().add(feedStory);
            }
        }
        Session.getInstance().setFeedInfo(feed);
        final BookmarkListAdapter genericFeedAdaptor = new BookmarkListAdapter(activity, module, feed, fragment);

        // An empty template model is passed, so the header gets no template-specific options.
        TemplateBuilder.getInstance().buildHeader(genericFeedAdaptor, activity, module, new SLTemplateModel(), searchLayout);

        StickyListHeadersListView listView = (StickyListHeadersListView) activity.findViewById(R.id.generic_feed_list_view);


        // The overscroll effect goes on the inner list that the sticky-header view wraps.
        ListView lv = listView.getWrappedList();
        OverscrollAnimationHelper.addOverScrollEffect(lv);

        listView.setAdapter(genericFeedAdaptor);

        final GenericFeedListListener listener = new GenericFeedListListener(activity, module, genericFeedAdaptor);
        listView.setOnItemClickListener(listener);

        SearchRevealScrollView scrollView = (SearchRevealScrollView) activity.findViewById(R.id.scroll_search_content);
        if (scrollView != null) {
            scrollView.contentList = listView;
        }

        // When nothing remains after filtering, the list is hidden and the empty text shown. The
        // module's no-results text replaces the current message only if it is non-blank, so the
        // notes message set earlier can remain.
        if (feed.getStories() == null || feed.getStories().size() == 0) {
            listView.setVisibility(View.GONE);
            TextView emptyTextView = (TextView) activity.findViewById(R.id.text_view_empty);
            if (emptyTextView != null) {
                if (module.getNoResultsText() != null && module.getNoResultsText().trim().length() > 0) {
                    emptyTextView.setText(module.getNoResultsText());
                }
                emptyTextView.setTextColor(ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getRandomColor3()));
                emptyTextView.setVisibility(View.VISIBLE);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            TextView emptyTextView = (TextView) activity.findViewById(R.id.text_view_empty);
            if (emptyTextView != null) {
                emptyTextView.setVisibility(View.GONE);
            }
        }

        final GenericNavigationFragment navFragment = (GenericNavigationFragment) FragmentHelper.getNavigationFragment
                (activity);
        // Each search re-filters the adapter by the selected index and query, then sets it on the
        // list again.
        navFragment.setOnActionBarSearch(new OnActionSearchListener() {
            @Override
            public void performSearch(String query, int selectedIndex) {
                genericFeedAdaptor.filter(selectedIndex, query);
                listView.setAdapter(genericFeedAdaptor);
            }
        });
    }
}
