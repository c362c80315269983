/*
 * Filters a fixed list of feed stories by a case-insensitive substring match on one of five search
 * fields, filling the filteredStories list inherited from the parent adapter. The constructor
 * hooks into the navigation fragment's action-bar search. Each search then filters the stories and
 * reattaches this adapter to the feed list view so the result is shown.
 */
package com.evrorex.ui.adapters;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.listeners.OnActionSearchListener;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SegmentBarFeedListAdapter extends GenericFeedListAdapter {

    private List<FeedStoryModel> stories;

    public SegmentBarFeedListAdapter(BaseActivity c, com.evrorex.service.config.transfer.Module m, FeedInfo feedInfo, boolean isTablet, SLNavigationLocation navigationLocation, List<FeedStoryModel> sA, GenericDetailFragment fragment) {
        super(c, m, feedInfo, isTablet, navigationLocation, fragment);
        stories = sA;

        // The navigation fragment found for this activity must be a GenericNavigationFragment, or
        // the cast throws.
        final GenericNavigationFragment navFragment = (GenericNavigationFragment) FragmentHelper.getNavigationFragment(c);
        navFragment.setOnActionBarSearch(new OnActionSearchListener() {
            @Override
            public void performSearch(String s, int searchPosition) {
                // The callback ignores searchPosition and always matches against search field 1.
                filter(1, s);
                if (navFragment.getView() != null) {
                    StickyListHeadersListView listView =(StickyListHeadersListView) navFragment.getView().findViewById(R.id.generic_feed_list_view);
                    // Setting the adapter again makes the list redraw from the new
                    // filteredStories, and only when the fragment's view exists.
                    listView.setAdapter(SegmentBarFeedListAdapter.this);
                }
            }
        });
    }

    @Override
    public void filter(int searchFieldPosition, String s) {

        // A blank or whitespace-only query leaves isSearching unchanged; nothing in this method
        // sets it back to false.
        if(s.trim().length() > 0) {
            isSearching = true;
        }

        // The query is lowercased but not trimmed. An empty string is contained in every value, so
        // "" keeps all stories, while " a" only matches text with a space before the a.
        String q = s.toLowerCase();
        filteredStories = new ArrayList<FeedStoryModel>();
        for (FeedStoryModel story : stories) {
            switch (searchFieldPosition) {
                case 1:
                    if (story.getSearchField1().toLowerCase().contains(q)) {
                        filteredStories.add(story);
                    }
                    break;
                case 2:
                    if (story.getSearchField2().toLowerCase().contains(q)) {
                        filteredStories.add(story);
                    }
                    break;
                case 3:
                    if (story.getSearchField3().toLowerCase().contains(q)) {
                        filteredStories.add(story);
                    }
                    break;
                case 4:
                    if (story.getSearchField4().toLowerCase().contains(q)) {
                        filteredStories.add(story);
                    }
                    break;
                case 5:
                    if (story.getSearchField5().toLowerCase().contains(q)) {
                        filteredStories.add(story);
                    }
                    break;
                // Any field position outside 1 to 5 matches nothing, leaving filteredStories
                // empty.
                default:
            }
        }
    }
}
