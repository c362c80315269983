/*
 * Looks up one story in a module's feed and opens it in the detail view. doInBackground fetches
 * the feed through ConfigService with the module's cache settings and, when the module names an
 * existing template, reshapes it with StoryParser. onPostExecute scans the stories for the one
 * matching the request's key and value, stores it as the Session's current story and hands the
 * request to RequestProcessor. A blocking progress dialog covers the time in between.
 */
package com.evrorex.ui.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.DataHelper;

public class StoryLookupAsyncTask extends InlineAsyncTask {
    public static final String KEY_UNIVERSE = "universeItemId";
    public static final String KEY_GOTO = "goto";
    public static final String VALUE_SINGLEVIEW = "singleview";

    private Activity baseActivity;
    private ProgressDialog progressDialog;
    private RequestInfo requestInfo;

    public StoryLookupAsyncTask(Activity baseActivity, RequestInfo rInfo) {
        this.baseActivity = baseActivity;
        requestInfo = rInfo;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is built only once per task instance and reused on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(baseActivity);
            progressDialog.setTitle(ConfigHelper.localize("working_prompt_message"));
            progressDialog.setMessage(ConfigHelper.localize("loading_message"));
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);

            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setGravity(Gravity.CENTER);
            }
        }

        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Object results) {
        FeedInfo feed = (FeedInfo) results;
        boolean found = false;

        String searchValue = requestInfo.getKeyValue();
        String searchKey = requestInfo.getKeyName();

        // With no feed, key or value nothing is matched and no navigation happens, though the
        // dialog is still dismissed.
        if (feed != null && searchKey != null && searchValue != null) {
            for (int i=0; i < feed.getStories().size(); i++) {
                FeedStoryModel story = feed.getStory(i);
                String uId = story.getIdentifier();

                // goto=singleview matches the first story, index 0, whatever its content; keys and
                // values are compared ignoring case.
                if (KEY_GOTO.equalsIgnoreCase(searchKey) && VALUE_SINGLEVIEW.equalsIgnoreCase(searchValue)) {
                    Session.getInstance().setCurrentStory(i, story);
                    found = true;
                    break;
                } else if (KEY_UNIVERSE.equalsIgnoreCase(searchKey) && !ConvertHelper.isEmpty(uId) && searchValue.equalsIgnoreCase(AnalyticsHelper.getItemIdString(uId))) {
                    Session.getInstance().setCurrentStory(i, story);
                    found = true;
                    break;
                } else {
                    // Any other key names a value that DataHelper.getNestedValue looks up in the
                    // story data; the first story whose value equals the search value wins.
                    String storyValue = DataHelper.getNestedValue(story.getData(), searchKey);

                    if (searchValue.equalsIgnoreCase(storyValue)) {
                        Session.getInstance().setCurrentStory(i, story);
                        found = true;
                        break;
                    }
                }
            }
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Only a match navigates, switching the request to the detail location before it is
        // processed.
        if (found) {
            requestInfo.setNavLocation(SLNavigationLocation.detail);
            RequestProcessor.request(baseActivity, requestInfo);
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        Module mod = requestInfo.getModule();
        CacheSettings settings = new CacheSettings(mod.getCacheId(), mod.getCacheTime());
        FeedInfo feed = ConfigService.getInstance().getFeed(mod.getFeedUrl(), mod.getCacheId(), mod.getFeedFormat(), settings, false, mod.getFeedElementPath());

        // Template ids above 0 select a template; an id with no template in the config leaves the
        // feed as fetched.
        if (mod.getTemplateId() > 0) {
            SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(mod.getTemplateId());

            if (template != null) {
                feed = StoryParser.getStories(mod, feed, template);
            }
        }

        return feed;
    }
}
