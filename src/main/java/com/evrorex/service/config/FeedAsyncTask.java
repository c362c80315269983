/*
 * Loads one module's feed in the background and passes the resulting FeedInfo to
 * GenericFeedListBuilder. Form viewer modules take their stories from SurveyHelper's form feed and
 * only sort them. Every other module is fetched through ConfigService, parsed by StoryParser
 * against the module's template, stored on the Session both before and after parsing, and each
 * story is tagged with the feed's content type and id. onPostExecute shows any non-blank error as
 * a long toast and runs the builder callback only while the activity is still reachable. The
 * activity, fragment and parent view are held through weak references, so the task does not keep
 * them alive.
 */
package com.evrorex.service.config;

import android.view.View;

import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ABCache;
import com.evrorex.service.util.CacheType;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.GenericFeedListBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.SurveyHelper;

import java.lang.ref.WeakReference;
import java.util.Map;

public class FeedAsyncTask extends BaseAsyncTask {

    public static final String FEED_SEARCH_URL = "feedSearchUrl";
    public static final String FEED_SEARCH_KEYWORD = "feedSearchKeyword";
    public static final String FORCE_LOWERCASE = "forceLowercaseQuery";

    /**
     * Read in onPostExecute with get(), so the builder may receive null if the fragment has been
     * collected by then.
     */
    protected WeakReference<GenericDetailFragment> fragmentReference;
    private String statusMessage = "";
    private String url;
    private Module module;
    private SLFeedFormat feedFormat;
    private CacheSettings cacheSettings;
    private boolean forceRefresh;
    private SLNavigationLocation navLocation;
    private WeakReference<View> parentReference;


    public FeedAsyncTask(WeakReference<BaseActivity> activity, GenericDetailFragment fragment, Module module, SLNavigationLocation navLocation, String url,
                         SLFeedFormat feedFormat, CacheSettings cacheSettings, boolean forceRefresh, OnEndProgressCallBackListener endProgressCallBackListener, WeakReference<View> parent) {
        super(activity, endProgressCallBackListener);
        this.forceRefresh = forceRefresh;
        this.module = module;
        this.url = url;
        this.feedFormat = feedFormat;
        this.cacheSettings = cacheSettings;
        this.navLocation = navLocation;
        // Localized once, when the task is built; getStatusMessage returns this stored text.
        statusMessage = ConfigHelper.localize("loading_message");
        this.parentReference = parent;
        this.fragmentReference = new WeakReference<>(fragment);
    }


    @Override
    public String getStatusMessage() {
        return statusMessage;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected FeedInfo doInBackground(Object... params) {

        FeedInfo feedInfo;
        // The module type is held as a string, so it is compared with the enum constant's name.
        if (SLModuleType.formviewer.toString().equals(module.getModuleType())) {
            feedInfo = SurveyHelper.getFormFeed();
            String sorter = "";
            if (module.getFeedSorter() != null) {
                // Strips the "data." prefix so the key names the story data field directly; for
                // example "data.date" becomes "date", and with no sorter the empty string is
                // passed on.
                sorter = module.getFeedSorter().replace("data.", "");
            }
            feedInfo = StoryParser.sortStories(feedInfo, sorter, module.isFeedSortAsc());
        } else {

            CacheSettings cacheSettings = this.cacheSettings;
            // A search module needs both keys; its cache id then gets "_" plus the keyword, so
            // cache id "news" with keyword "rain" becomes "news_rain", and each search result is
            // cached apart while keeping the same cache time.
            if (module.getGenericDictionary().containsKey(FEED_SEARCH_URL) && module.getGenericDictionary().containsKey(FEED_SEARCH_KEYWORD)) {
                cacheSettings = new CacheSettings(this.cacheSettings.getCacheId() + "_" + (String) module.getGenericDictionary().get(FEED_SEARCH_KEYWORD), this.cacheSettings.getCacheTime());
            }

            String elementPath = module.getFeedElementPath();
            // An "elementPath" entry in the generic dictionary overrides the module's own feed
            // element path.
            if (module.getGenericDictionary().containsKey("elementPath")) {
                elementPath = (String) module.getGenericDictionary().get("elementPath");
            }

            //  Drop the cached story when a refresh is forced on a feed that is not offloaded
            SLFeedModel feedTemp = Session.getInstance().getConfig().getFeeds().get(this.cacheSettings.getCacheId());
            // The feed model is looked up by the unsuffixed cache id, and when it is unknown no
            // forced refresh happens even if forceRefresh is true.
            boolean forceRefreshStory = (forceRefresh && feedTemp != null && feedTemp.isOffloaded() == false);
            if (forceRefreshStory) {
                ABCache.getInstance().removeCacheEntry(CacheType.STORY, StoryParser.getStoryCacheKey(module));
            }

            // The same flag decides whether getFeed bypasses its cache, so an offloaded or unknown
            // feed is served normally even on a forced refresh.
            feedInfo = ConfigService.getInstance().getFeed(url, module.getCacheId(), feedFormat, cacheSettings, forceRefreshStory, elementPath);
            SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());


            // Only the string "true", in any letter case, turns on local feed search.
            boolean isLocalFeedSearch = (module.getGenericDictionary().containsKey("isLocalFeedSearch") && "true".equalsIgnoreCase((String) module.getGenericDictionary().get("isLocalFeedSearch")));

            if (isLocalFeedSearch) {
                // This sets the filter on the shared Module object before StoryParser.getStories
                // reads it, and it stays on the module after this task ends.
                module.setFeedFilter("STORY CONTAINS NOSTORYFOUND");
            }

            // The raw fetch result is stored before parsing and the parsed result after, so the
            // Session keeps both versions; swapping these steps would store parsed data as
            // unfiltered.
            Session.getInstance().setUnfilteredFeedInfo(feedInfo);
            feedInfo = StoryParser.getStories(module, feedInfo, template);
            Session.getInstance().setFeedInfo(feedInfo);


            // feed content type
            if (feedTemp != null) {
                // Existing contentType and feedId entries are overwritten; stories without a data
                // map are left untagged.
                for (FeedStoryModel storyTemp : feedInfo.getStories()) {
                    Map<String, Object> data = storyTemp.getData();
                    if (data != null) {
                        data.put("contentType", feedTemp.getContentTypeString());
                        data.put("feedId", feedTemp.getFeedId());
                    }
                }
            }

            // Clearing the message here means a fetched feed never raises a toast, while the form
            // viewer path keeps whatever error its feed carries.
            feedInfo.setErrorMessage("");
        }


        return feedInfo;
    }


    @Override
    protected void onPostExecute(FeedInfo feedInfo) {
        // Blank or whitespace-only messages are not shown.
        if (feedInfo != null && feedInfo.getErrorMessage() != null && feedInfo.getErrorMessage().trim().length() > 0) {
            NotificationHelper.longToast(feedInfo.getErrorMessage());
        }

        BaseActivity baseActivity = this.baseActivityWeakReference.get();
        // If the activity is gone, neither the builder callback nor the base completion step runs.
        if (baseActivity != null) {
            GenericFeedListBuilder.callBack(baseActivity, module, navLocation, feedInfo, this.url, this.cacheSettings, this.parentReference.get(), this.fragmentReference.get());
            super.onPostExecute();
        }
    }
}
