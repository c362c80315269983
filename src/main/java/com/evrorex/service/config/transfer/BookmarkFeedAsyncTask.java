/*
 * Builds the list of stories the user has bookmarked or noted, for one BookmarkType. For each
 * saved bookmark of that type whose feed id matches a configured feed, ignoring case, it fetches
 * the feed and adds the stories that BookmarkHelper.filterStories selects, skipping any already
 * present. A bookmark with no matching feed falls back to the story stored in the bookmark, except
 * for "_notes" bookmarks. A second pass turns each "_notes" bookmark of the type into a summary
 * story built from the note text kept in shared preferences. onPostExecute passes the list to
 * BookmarkFeedListBuilder.
 */
package com.evrorex.service.config.transfer;

import android.view.View;

import com.evrorex.service.config.BaseAsyncTask;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.BookmarkFeedListBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class BookmarkFeedAsyncTask extends BaseAsyncTask {

    private Module module;
    private SLNavigationLocation navLocation;
    private WeakReference<GenericDetailFragment> fragment;
    private String statusMessage = "";
    /**
     * The default is replaced by the constructor argument.
     */
    private BookmarkType type = BookmarkType.bookmark;
    private WeakReference<View> parentReference;


    public BookmarkFeedAsyncTask(WeakReference<BaseActivity> baseActivity, GenericDetailFragment fragment, Module module, SLNavigationLocation navLocation, BookmarkType type, OnEndProgressCallBackListener endProgressCallBackListener, View parent) {
        super(baseActivity, endProgressCallBackListener);
        this.module = module;
        statusMessage = ConfigHelper.localize("loading_message");
        this.type = type;
        // A null reference records that no parent was given, which onPostExecute treats
        // differently from a parent that has been collected.
        this.parentReference = (parent != null) ? new WeakReference<>(parent) : null;
        this.navLocation = navLocation;
        this.fragment = new WeakReference<>(fragment);
    }


    @Override
    public String getStatusMessage() {
        return statusMessage;
    }


    @Override
    protected FeedInfo doInBackground(Object... params) {

        FeedInfo feedInfo = new FeedInfo();
        List<Bookmark> bookmarks = BookmarkHelper.getBookmarks();

        for (Bookmark bookmark : bookmarks) {
            boolean found = false;
            for (SLFeedModel feedModel : Session.getInstance().getConfig().getFeeds().values()) {
                // Bookmarks of another type never match a feed and are also skipped by the
                // fallback below.
                if (bookmark.getFeedId() != null && bookmark.getFeedId().equalsIgnoreCase(feedModel.getFeedId()) && type.equals(bookmark.getType())) {

                    CacheSettings cacheSettings = new CacheSettings(feedModel.getFeedId(), feedModel.getCacheTime());

                    // Notes force a fresh fetch, while plain bookmarks may be served from cache.
                    boolean forceRefreshStory = type == BookmarkType.note;
                    FeedInfo feedInfoTemp = ConfigService.getInstance().getFeed(feedModel.getUrl(), feedModel.getFeedId(), feedModel.getFormat(), cacheSettings, forceRefreshStory, feedModel.getElementPath());

                    // filterStories gets the full bookmark list, so several bookmarks on one feed
                    // each fetch and filter it again; the contains check keeps stories from being
                    // added twice.
                    for (FeedStoryModel storyModel : BookmarkHelper.filterStories(bookmarks, feedModel, feedInfoTemp, type)) {
                        if (!feedInfo.getStories().contains(storyModel)) {
                            feedInfo.getStories().add(storyModel);
                        }
                    }
                    found = true;
                    // Only the first matching feed is used for each bookmark.
                    break;
                }
            }

            // With no matching feed, the story snapshot stored in the bookmark is shown instead.
            // Notes bookmarks are summarised in the loop below.
            if (!found && type == bookmark.getType() && !"_notes".equalsIgnoreCase(bookmark.getFeedId())) {
                FeedStoryModel story = bookmark.getStory();
                feedInfo.getStories().add(story);
            }
        }

        for (Bookmark bookmark : bookmarks) {
            if (bookmark.getType() == type && "_notes".equalsIgnoreCase(bookmark.getFeedId())) {
                FeedStoryModel story = new FeedStoryModel();
                story.setData(new CompactMap<String, Object>());

                //  create a note summary to show in the list
                String note = IOHelper.getSharedPreferences("note_" + module.getCacheId() + "_" + bookmark.getStoryIdentifier(), "");
                if (ConvertHelper.isEmpty(note)) {
                    story.getData().put("title", "(empty)");
                } else {
                    // Long notes are cut for the list: a 25-character note becomes its first 20
                    // characters plus "...", while a note of exactly 20 characters is kept whole.
                    if (note.length() > 20) {
                        note = note.substring(0, 20) + "...";
                    }
                    story.getData().put("title", note);
                }

                Date date = bookmark.getDate();
                String uts = "";
                if (date != null) {
                    // Epoch milliseconds are turned into whole seconds, so 1500 ms gives "1";
                    // without a date the value stays "".
                    uts = String.valueOf(date.getTime() / 1000);
                }

                story.getData().put("uts", uts);
                story.getData().put("date", bookmark.getDate());
                // The empty feed id and the "notes" content type mark this entry as a note
                // summary, not a feed story.
                story.getData().put("feedId", "");
                story.getData().put("contentType", "notes");
                story.getData().put("_template_id", module.getTemplateId() + "");
                story.getData().put("id", bookmark.getStoryIdentifier());
                feedInfo.getStories().add(story);
            }
        }

        return feedInfo;
    }


    @Override
    protected void onPostExecute(FeedInfo feedInfo) {
        super.onPostExecute();

        BaseActivity baseActivity = this.baseActivityWeakReference.get();
        View parent = (parentReference != null) ? parentReference.get() : null;

        // The callback runs when no parent was given, or when a given parent is still alive; it is
        // skipped if the activity is gone or a given parent has been collected.
        if (baseActivity != null && ((parentReference == null) || (parent != null))) {
            BookmarkFeedListBuilder.callBack(baseActivity, module, navLocation, feedInfo, parent, fragment.get());
        }
    }
}
