/*
 * Loads packaged configuration at startup and then, optionally, the feeds marked for download on
 * app load. doInBackground starts push-token registration on its own thread, clears caches, loads
 * packaged resources and sets up analytics. It records forceRefresh and catastrope for later.
 * onPostExecute dismisses the progress dialog and loads feeds on a separate thread unless the
 * caller opted out. It then sets loaded, restarts the default activity when a dialog was shown,
 * and counts down the optional latch. Every cancelled path counts the latch down exactly once,
 * either in doInBackground with -1 or in onCancelled.
 */
package com.evrorex.ui.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Window;

import com.evrorex.ServerUtilities;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AnalyticSetting;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SplashScreens;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.FlurryProvider;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.MeatloafUtil;
import com.evrorex.service.util.PiwikProvider;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.listeners.NotificationDelegate;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

public class ConfigAsyncTask extends AsyncTask<String, SplashScreens, Integer> {
    /**
     * Set to true only once feed loading has finished, or at once when feeds are skipped. It may
     * be written from the feed worker thread.
     */
    public boolean loaded = false;

    private boolean showProgress;
    private ProgressDialog progressDialog;
    /**
     * Set when packaged resources failed to load. It stops the "loading additional" notification
     * but does not stop feed loading.
     */
    private boolean catastrope = false;
    /**
     * Written in doInBackground from the first value of the packaged-resource result, then read by
     * the feed worker in onPostExecute.
     */
    private boolean forceRefresh;
    private boolean feedUpdateOptOut = false;
    /**
     * Null when the public constructor is used. The package-private constructor supplies a latch
     * so a caller can block until loading completes or is cancelled.
     */
    private CountDownLatch completionMutex = null;
    private NotificationDelegate notificationDelegate;

    public ConfigAsyncTask(boolean shouldShowProgress, boolean optOutUpdatingFeeds, NotificationDelegate delegate) {
        this.showProgress = shouldShowProgress;
        this.notificationDelegate = delegate;
        // Opting out only takes effect without a progress dialog. For example, (true, true) gives
        // false, so feeds still load when progress is shown.
        this.feedUpdateOptOut = optOutUpdatingFeeds && !this.showProgress;
    }

    ConfigAsyncTask(boolean shouldShowProgress, boolean optOutUpdatingFeeds, NotificationDelegate delegate, CountDownLatch mutex) {
        this.completionMutex = mutex;
        this.showProgress = shouldShowProgress;
        this.notificationDelegate = delegate;
        this.feedUpdateOptOut = optOutUpdatingFeeds && !this.showProgress;
    }

    boolean isCatastrope(){
    	return catastrope;
    }
    
    /**
     * The dialog is created once and reused if the task shows it again. Nothing is shown when
     * showProgress is false.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.showProgress) {
            if (progressDialog == null) {
                // A dialog needs an activity's window: the application context has none.
                progressDialog = new ProgressDialog(ABApplication.getMainActivity());
                progressDialog.setTitle(ConfigHelper.localize("working_prompt_message"));
                progressDialog.setMessage(ConfigHelper.localize("loading_message"));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                Window window = progressDialog.getWindow();
                if (window != null) {
                    window.setGravity(Gravity.CENTER);
                }
            }

            progressDialog.show();
        }
    }

    /**
     * Runs on the UI thread only when the task was not cancelled. Both branches set loaded,
     * possibly restart the UI and release the latch, in that order.
     */
    protected void onPostExecute(Integer i) {
        super.onPostExecute(i);

        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        if (!feedUpdateOptOut) {

            // Feeds are loaded on a new thread so that fetching every download-on-app-load feed
            // cannot block the UI thread that runs onPostExecute.
            final Thread feedWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (notificationDelegate != null && !catastrope) {
                        notificationDelegate.notify(ConfigHelper.localize("splash_status_loading_additional_message"));
                    }

                    loadFeeds(forceRefresh);

                    loaded = true;

                    // The default activity is started from the application context, which needs
                    // FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK removes the existing activities, so the
                    // app reopens at the default screen with no current module.
                    if (showProgress) {
                        Session.getInstance().setCurrentModule(null);
                        Intent intent = IntentFactory.getDefaultIntent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Context context = Session.getInstance().getApplicationContext();
                        context.startActivity(intent);
                    }

                    // The latch is released last, so a waiting caller sees loaded set and feeds
                    // stored in the session.
                    if (completionMutex != null) {
                        Log.d(this.getClass().getName(), "Completion mutex decremented to unblock");
                        completionMutex.countDown();
                    }
                }
            });
            feedWorker.start();
        } else {
            // With feeds skipped, the same completion steps run directly on the UI thread.
            loaded = true;
            if (this.showProgress) {
                Session.getInstance().setCurrentModule(null);
                Intent intent = IntentFactory.getDefaultIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Context context = Session.getInstance().getApplicationContext();
                context.startActivity(intent);
            }
            if (completionMutex != null) {
                Log.d(this.getClass().getName(), "Completion mutex decremented to unblock");
                completionMutex.countDown();
            }
        }
    }

    @Override
    protected void onCancelled(Integer result) {
        super.onCancelled(result);
        // A result of -1 means doInBackground already released the latch.
        if (completionMutex != null && (result == null || result != -1)) {
            completionMutex.countDown();
        }
    }

    /**
     * Walks every configured feed and fetches only those flagged for download on app load. Lookup
     * info and model are stored only under a non-blank lookup name. The key path is stored for
     * every fetched feed under its lookup name as it stands.
     */
    static void loadFeeds(boolean forceRefresh) {
        Iterator<SLFeedModel> feeds = Session.getInstance().getConfig().getFeeds().values().iterator();
        while(feeds.hasNext()){
            SLFeedModel feed = feeds.next();

            if(feed.isDownloadOnAppLoad()){
                CacheSettings cacheSettings = new CacheSettings(feed.getFeedId(), feed.getCacheTime());
                // forceRefresh comes from the packaged-resource load. The cache settings pair the
                // feed id with its cache time.
                FeedInfo feedInfo = ConfigService.getInstance().getFeed(feed.getUrl(),feed.getFeedId(), feed.getFormat(), cacheSettings, forceRefresh, feed.getElementPath());

                if(feed.getLookupName() != null && feed.getLookupName().trim().length() > 0){
                    Session.getInstance().getLookupFeedInfo().put(feed.getLookupName(), feedInfo);
                    Session.getInstance().getLookupFeedModel().put(feed.getLookupName(), feed);
                }

                Session.getInstance().getLookupKeyPath().put(feed.getLookupName(), feed.getKeyPath());
            }
        }
    }

    @Override
    protected Integer doInBackground(String... args) {
        if (isCancelled()) {
            if (completionMutex != null) {
                completionMutex.countDown();
            }
            return -1;
        } else {

            // Token registration runs on its own thread and is never joined, so configuration
            // loading does not wait for it. Its failures are only logged.
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    try {
                        registerForGCMToken();
                    } catch (IOException ioexception) {
                        Log.d(this.getClass().getName(), "IOException while registering for push notification token | " + "ERROR: " + ioexception.getMessage());
                    } catch (Exception error) {
                        Log.e("ConfigAsyncTask", error.getMessage(), error);
                    }
                }
            });
            worker.start();

            String packageConfig= IOHelper.getSharedPreferences("PACKAGE_CONFIG", "");
            // An absent or blank PACKAGE_CONFIG preference clears the ConfigService cache.
            if(packageConfig==null || packageConfig.trim().length()==0){
                // No stored package configuration, so the cache is cleared
                ConfigService.getInstance().clearCache();
            }


            // The HTML cache is cleared on every run, whatever the stored preference holds.
            IOHelper.clearHtmlCache();


            if (isCancelled()) {
                if (completionMutex != null) {
                    completionMutex.countDown();
                }
                return -1;
            } else {

                // The first value becomes forceRefresh for the later feed load. The second marks a
                // failed load.
                Pair<Boolean, Boolean> loadResults = ConfigHelper.loadPackagedResources(notificationDelegate,showProgress);

                forceRefresh = loadResults.first;
                boolean processFailure = loadResults.second;

                // A failure returns 0 rather than -1, so onPostExecute still dismisses the dialog
                // and releases the latch after the config files are removed. Analytics setup is
                // skipped.
                if(processFailure){
                    catastrope = true;

                    if (notificationDelegate != null) notificationDelegate.notify(ConfigHelper.localize("critical_error_message"));

                    IOHelper.removeConfigFiles();
                    return 0;
                }
                else if (isCancelled()) {
                    if (completionMutex != null) {
                        completionMutex.countDown();
                    }
                    return -1;
                } else {
                    processAnalytics();

                    return 0;
                }

            }
        }
    }

    /**
     * Registers a provider for each usable analytics setting and starts a session at most once,
     * after the loop, if any registration reported a new session. Settings of other or null types
     * are ignored.
     */
    private static void processAnalytics() {
        String flurryKey;
        boolean initSession = false;
        if (Session.getInstance().getConfig().getAnalytics() != null && Session.getInstance().getConfig().getAnalytics().size() > 0) {
            for (int i = 0; i < Session.getInstance().getConfig().getAnalytics().size(); i++) {
                AnalyticSetting setting = Session.getInstance().getConfig().getAnalytics().get(i);
                if (setting.getType() != null && setting.getType().equals("piwik")) {
                    // Unparsable site ids default to 0 and skip the setting. For example, "abc"
                    // gives 0, so no Piwik provider is created.
                    int apiSiteId = ConvertHelper.stringToInt(setting.getApiSiteId(), 0);
                    if (apiSiteId != 0) {
                        String token = null;
                        if (setting.getApiKey() != null) {
                            try {
                                // The key is passed through MeatloafUtil.d. On
                                // NotEncryptedException the stored key is used as it is. A null
                                // key leaves the token null.
                                token = MeatloafUtil.d(setting.getApiKey());
                            } catch (MeatloafUtil.NotEncryptedException e) {
                                token = setting.getApiKey();
                            }
                        }
                        PiwikProvider provider = new PiwikProvider(
                                apiSiteId,
                                token,
                                setting.getApiUrl(),
                                Session.getInstance().getApplicationContext());
                        boolean newSession = AnalyticsHelper.putProvider(provider);
                        if (newSession)
                            initSession = true;
                    }
                } else if (setting.getType() != null && setting.getType().equals("flurry")) {
                    try {
                        flurryKey = MeatloafUtil.d(setting.getApiKey());
                    } catch (MeatloafUtil.NotEncryptedException e) {
                        flurryKey = setting.getApiKey();
                    }
                    // A null or empty key after that step creates no Flurry provider.
                    if (flurryKey != null && flurryKey.length() >= 1) {
                        FlurryProvider provider = new FlurryProvider(flurryKey, Session.getInstance().getApplicationContext());
                        boolean newSession = AnalyticsHelper.putProvider(provider);
                        if (newSession)
                            initSession = true;
                    }
                }
            }
        }

        if(initSession){
            AnalyticsHelper.startSession(Session.getInstance().getApplicationContext());
        }
    }

    /**
     * Play Services are checked against the main activity, or else the splash activity. With
     * neither present, registration is skipped without error.
     */
    private static void registerForGCMToken() throws Exception{
        boolean valid;
        if (ABApplication.getMainActivity() == null) {
            if (Session.getInstance().getABApplicationContext().getSplashActivity() != null) {
                valid = ABApplication.isGooglePlayServicesAvailable(Session.getInstance().getABApplicationContext().getSplashActivity());
            }
            else {
                valid = false;
            }
        } else {
            valid = ABApplication.isGooglePlayServicesAvailable( ABApplication.getMainActivity());
        }

        if (valid) {
            // The registration id from GCM is passed to ServerUtilities.register together with the
            // sender id and platform name.
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Session.getInstance().getApplicationContext());
            String regid = gcm.register("YOUR_GCM_SENDER_ID");
            ServerUtilities.register(Session.getInstance().getApplicationContext(), "YOUR_GCM_SENDER_ID", regid, "android");
        }
    }


}
