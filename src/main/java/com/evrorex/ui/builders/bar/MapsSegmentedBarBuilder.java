/*
 * Builds a segmented bar of up to three tabs (all, bookmarked, visited) above a fragment's feed
 * list and swaps the list adapter when a tab is clicked. Tab titles and positions come from the
 * module's generic dictionary; without a "tab0" entry the bar is hidden. Each click rebuilds the
 * adapter from the session's feed info, filtered through BookmarkHelper for the bookmarked and
 * visited tabs. It then reruns any text already in the search bar and completes the
 * pull-to-refresh view. destroy, show and hide change the bar's children or visibility after it
 * has been built.
 */
package com.evrorex.ui.builders.bar;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdapter;
import com.evrorex.ui.adapters.SegmentBarFeedListAdapter;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.views.ABSearchBar;

import in.srain.cube.views.ptr.PtrFrameLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MapsSegmentedBarBuilder {

    /**
     * A null module yields an empty dictionary, which leaves the bar hidden.
     */
    public static void build(final BaseActivity baseActivity, final GenericDetailFragment genericNavFragment) {
        final Settings settings = Session.getInstance().getConfig().getSettings();
        final Module module = genericNavFragment.getModule();

        CompactMap<String, String> genDic;
        if (module != null) {
            genDic = module.getGenericDictionary();
        } else {
            genDic = new CompactMap<>();
        }

        final CompactMap<Integer, String> segmentBarMap = new CompactMap<>();

        int tintColor = ConvertHelper.hexToDecimal(settings.getShellTabColor(), Color.BLACK);

        // Keep the tint from getting too dark
        float[] hsv = new float[3];
        Color.colorToHSV(tintColor, hsv);
        // A brightness (HSV value) below 0.35 is raised to 0.35 while hue and saturation are kept;
        // pure black, for instance, becomes a dark gray, so the bar is never tinted fully black.
        if (hsv[2] < .35f) {
            hsv[2] = .35f;
            tintColor = Color.HSVToColor(hsv);
        }

        final LinearLayout navContainer = (LinearLayout) baseActivity.findViewById(R.id.navigation_pane_container);

        SegmentedGroup segmentBar = (SegmentedGroup) baseActivity.findViewById(R.id.segmentBar);

        if (segmentBar != null) {
            segmentBar.removeAllViews();
            if (genDic.containsKey("tab0")) {

                // The values of allTab, bookmarkedTab and visitedTab are parsed as integer
                // positions and map to the titles in tab0, tab1 and tab2. For example, allTab=0,
                // bookmarkedTab=2 and visitedTab=1 give the button order tab0, tab2, tab1.
                segmentBarMap.put(Integer.parseInt(genDic.get("allTab")), genDic.get("tab0"));
                segmentBarMap.put(Integer.parseInt(genDic.get("bookmarkedTab")), genDic.get("tab1"));
                segmentBarMap.put(Integer.parseInt(genDic.get("visitedTab")), genDic.get("tab2"));

                // Width 0 with weight 1 makes the buttons share the bar's width equally; the same
                // params object is used for every button.
                LinearLayout.LayoutParams buttonParams =
                        new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT);

                buttonParams.weight = 1;
                RadioButton radioButton;
                // Positions are looked up from 0 to the map's size minus one, so they need to run
                // from 0 without gaps to be found. A position whose title is empty gets no button.
                for (int i = 0; i < segmentBarMap.size(); i++) {
                    final String buttonTitle = segmentBarMap.get(i);
                    if (!ConvertHelper.isEmpty(buttonTitle)) {
                        LayoutInflater inflater = baseActivity.getLayoutInflater();
                        radioButton = (RadioButton) inflater.inflate(R.layout.segment_bar_button, null);
                        // getTextSize returns pixels while setTextSize(float) takes scaled pixels,
                        // so the result also scales with density. At 48 px and density 2, the new
                        // size is 21.6 sp, drawn at 43.2 px.
                        radioButton.setTextSize(radioButton.getTextSize() * .45f);
                        radioButton.setLayoutParams(buttonParams);

                        radioButton.setText(buttonTitle);
                        // The title doubles as the tag that the click handler switches on, so the
                        // dictionary's titles, compared without case, decide which filter a tab
                        // applies.
                        radioButton.setTag(buttonTitle);
                        radioButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                List<FeedStoryModel> feedStories = Session.getInstance().getFeedInfo().getStories();
                                List<FeedStoryModel> fStories = new ArrayList<>();

                                GenericFeedListAdapter genericFeedAdapter;
                                String tag = v.getTag().toString();
                                ABSearchBar searchView = (ABSearchBar) navContainer.findViewById(R.id.searchView);
                                PtrFrameLayout refreshView = (PtrFrameLayout) genericNavFragment.getView().findViewById(R.id.generic_feed_refresh_view);
                                StickyListHeadersListView listView = (StickyListHeadersListView) genericNavFragment.getView().findViewById(R.id.generic_feed_list_view);
                                switch (tag.toLowerCase()) {
                                    case "bookmarked":

                                        // Each pass replaces fStories with the bookmarked stories
                                        // of that story's feed, so the list kept is the one from
                                        // the final pass; with no stories it stays empty.
                                        for (FeedStoryModel story : feedStories) {
                                            List<Bookmark> bookmarks = BookmarkHelper.getBookmarks();

                                            SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(story.getFeedId());
                                            FeedInfo info = Session.getInstance().getFeedInfo();
                                            fStories = BookmarkHelper.filterStories(bookmarks, feed, info, BookmarkType.bookmark);
                                        }

                                        FeedInfo feedInfo = new FeedInfo();
                                        // Only stories that have data are copied into the FeedInfo
                                        // given to the adapter, while the full fStories list is
                                        // passed alongside it.
                                        for (FeedStoryModel f : fStories) {
                                            if (f.getData() != null)
                                                feedInfo.getStories().add(f);
                                        }

                                        genericFeedAdapter =
                                                new SegmentBarFeedListAdapter(
                                                        baseActivity,
                                                        module,
                                                        feedInfo,
                                                        false,
                                                        SLNavigationLocation.unknown,
                                                        fStories,
                                                        genericNavFragment);

                                        if (searchView != null) {
                                            searchView.setQueryHint("Search Bookmarked Items");
                                        }

                                        break;
                                    case "visited":
                                    // Both spellings of the tag select the visited filter.
                                    case "visted":

                                        for (FeedStoryModel story : feedStories) {
                                            List<Bookmark> bookmarks = BookmarkHelper.getBookmarks();

                                            SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(story.getFeedId());
                                            FeedInfo info = Session.getInstance().getFeedInfo();
                                            fStories = BookmarkHelper.filterStories(bookmarks, feed, info, BookmarkType.booth_visited);
                                        }

                                        FeedInfo feedInfo1 = new FeedInfo();
                                        for (FeedStoryModel f : fStories) {
                                            if (f.getData() != null)
                                                feedInfo1.getStories().add(f);
                                        }

                                        genericFeedAdapter =
                                                new SegmentBarFeedListAdapter(
                                                        baseActivity,
                                                        module,
                                                        feedInfo1,
                                                        false,
                                                        SLNavigationLocation.unknown,
                                                        fStories, genericNavFragment);

                                        if (searchView != null) {
                                            searchView.setQueryHint("Search Visited Items");
                                        }

                                        break;

                                    case "all":
                                    // The "all" tab, and any other title, shows the session's full
                                    // feed info with a plain GenericFeedListAdapter.
                                    default:
                                        genericFeedAdapter =
                                                new GenericFeedListAdapter(baseActivity, module, Session.getInstance().getFeedInfo(), false, SLNavigationLocation.unknown, genericNavFragment);

                                        if (searchView != null)
                                            searchView.setQueryHint("Search All Items");

                                        break;
                                }

                                // A non-empty query is searched again on the new tab, but only
                                // when the fragment is a GenericNavigationFragment.
                                if (searchView != null && searchView.getQuery() != null && !ConvertHelper.isEmpty(searchView.getQuery().toString())) {
                                    if (genericNavFragment instanceof GenericNavigationFragment) {
                                        GenericNavigationFragment navigationFragment;
                                        navigationFragment = (GenericNavigationFragment) genericNavFragment;
                                        navigationFragment.getOnActionBarSearch().performSearch(searchView.getQuery().toString(), 1);
                                    }
                                }

                                // Every click marks the refresh view complete and replaces the
                                // list's adapter.
                                refreshView.refreshComplete();
                                listView.setAdapter(genericFeedAdapter);
                            }
                        });
                        segmentBar.addView(radioButton);

                    }
                }
                // Clicking the first button checks it and runs its listener, so the list starts on
                // that tab.
                segmentBar.getChildAt(0).performClick();
                // The tint colors the segments and white is given as the checked button's text
                // color; updateBackground applies them to the buttons added above.
                segmentBar.setTintColor(tintColor, Color.WHITE);
                segmentBar.updateBackground();
                segmentBar.setVisibility(View.VISIBLE);
            } else {
                segmentBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the bar inside the navigation pane container and clears its buttons, so show will not
     * make it visible again until build runs.
     */
    public static void destroy(Activity activity) {
        LinearLayout wrapper = (LinearLayout) activity.findViewById(R.id.navigation_pane_container);
        SegmentedGroup segmentBar = (SegmentedGroup) wrapper.findViewById(R.id.segmentBar);
        segmentBar.removeAllViews();
        segmentBar.setVisibility(View.GONE);
    }

    /**
     * The bar reappears only when it has buttons, which keeps a bar without tabs hidden.
     */
    public static void show(BaseActivity baseActivity) {
        SegmentedGroup segmentBar = (SegmentedGroup) baseActivity.findViewById(R.id.segmentBar);
        if (segmentBar.getChildCount() > 0)
            segmentBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the bar without removing its buttons, so show can bring the same bar back.
     */
    public static void hide(BaseActivity baseActivity) {
        SegmentedGroup segmentBar = (SegmentedGroup) baseActivity.findViewById(R.id.segmentBar);
        segmentBar.setVisibility(View.GONE);
    }
}
