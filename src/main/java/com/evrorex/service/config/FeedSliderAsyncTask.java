/*
 * Merges several modules' feeds into one story list for a feed slider group. For each module in
 * the group whose flag is set, it finds the module by route id, fetches its feed through
 * ConfigService with that module's own cache id and time, and stamps every story with module, feed
 * and template ids, a per-feed index and the group heading as its category. The merged list is
 * sorted by the group's sorter when one is set, then cut to the group's maximum item count.
 * onPostExecute hands the result to FeedSliderBuilder only when the activity, the view and the
 * parent view are all still alive.
 */
package com.evrorex.service.config;

import android.view.View;

import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.feedslider.FeedSliderModule;
import com.evrorex.service.util.feedslider.FeedSliderModuleGroup;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.FeedSliderBuilder;
import com.evrorex.ui.framework.Session;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class FeedSliderAsyncTask extends BaseAsyncTask {

    /**
     * Null when the constructor was given no view; onPostExecute then skips the callback.
     */
    private WeakReference<View> viewWeakReference;
    /**
     * The default group is replaced by the constructor argument.
     */
    private FeedSliderModuleGroup group = new FeedSliderModuleGroup();
    private Module module;
    /**
     * Set to false in the constructor and never changed, so every fetch may be served from cache.
     */
    private boolean forceRefresh;
    private WeakReference<View> parentWeakReference;


    public FeedSliderAsyncTask(WeakReference<BaseActivity> baseActivity, FeedSliderModuleGroup group, View view, Module module, View parent) {
        super(baseActivity, null);
        this.group = group;
        viewWeakReference = (view != null) ? new WeakReference<View>(view) : null;
        this.forceRefresh = false;
        this.parentWeakReference = (parent != null) ? new WeakReference<View>(parent) : null;
        this.module = module;
    }


    @Override
    public String getStatusMessage() {
        return "";
    }


    @Override
    protected FeedInfo doInBackground(Object... params) {
        FeedInfo feedInfo = new FeedInfo();

        ArrayList<FeedStoryModel> stories = new ArrayList<FeedStoryModel>();
        for (FeedSliderModule sliderModule : group.getModules()) {
            if (sliderModule.isValue()) {
                // This local module shadows the field; the field is used only in the builder
                // callback.
                Module module = Session.getInstance().getModuleByRouteId(sliderModule.getRouteId());
                CacheSettings cacheSettings = new CacheSettings(module.getCacheId(), module.getCacheTime());
                FeedInfo feedInfoTemp = ConfigService.getInstance().getFeed(module.getFeedUrl(), module.getCacheId(), module.getFeedFormat(), cacheSettings, forceRefresh, module.getFeedElementPath());

                // feed content type
                SLFeedModel feedTemp = Session.getInstance().getConfig().getFeeds().get(module.getCacheId());

                // The counter restarts for each feed, so two feeds of three stories get ids 0, 1,
                // 2, 0, 1, 2; ids are unique only within one feed.
                int c = 0;
                for (FeedStoryModel story : feedInfoTemp.getStories()) {
                    Map<String, Object> data = story.getData();
                    // A missing data map is created so the stamping below can still run.
                    if (data == null) {
                        data = new CompactMap<String, Object>();
                        story.setData(data);
                    }
                    data.put("moduleId", module.getModuleId() + "");
                    data.put("feedId", module.getCacheId());
                    if (feedTemp != null) {
                        data.put("contentType", feedTemp.getContentTypeString());
                    }
                    data.put("id", c++ + "");
                    data.put("_template_id", module.getTemplateId());
                    story.setCategory(group.getHeading());
                }
                stories.addAll(feedInfoTemp.getStories());
            }
        }

        // Sorting runs on the merged list before trimming, so the kept items are the first ones in
        // sorted order; a sorter "data.date" sorts on "date".
        if (!ConvertHelper.isEmpty(group.getSorter())) {
            String temp = group.getSorter().replace("data.", ""); //  removing data from sorter
            stories = StoryParser.sortStories(stories, temp, group.isSorterAsc());

        }

        // With 12 stories and a maximum of 10, the first 10 are copied into the result; otherwise
        // all stories are kept.
        if (stories.size() > group.getMaxItems()) {
            feedInfo.getStories().addAll(stories.subList(0, group.getMaxItems()));
        } else {
            feedInfo.getStories().addAll(stories);
        }

        return feedInfo;
    }


    @Override
    protected void onPostExecute(FeedInfo feedInfo) {
        // The base completion runs first, even when the views or activity are gone and no callback
        // follows.
        super.onPostExecute();

        BaseActivity baseActivity = this.baseActivityWeakReference.get();
        View view = (viewWeakReference != null) ? viewWeakReference.get() : null;
        View parent = (parentWeakReference != null) ? parentWeakReference.get() : null;

        if (baseActivity != null && view != null && parent != null) {
            FeedSliderBuilder.getInstance().callBack(baseActivity, feedInfo, view, module, parent);
        }

    }

}
