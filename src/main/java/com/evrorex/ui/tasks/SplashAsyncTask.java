/*
 * Drives the launch sequence of a splash activity. onPreExecute resets the Session, shows the
 * activity's default image and, after the opt-out check, starts a shared ConfigAsyncTask.
 * doInBackground starts a separate thread that cycles through the configured splash screens by
 * publishing them as progress. Meanwhile it waits in turn on three latches: the configuration
 * download, authentication (when the settings require it) and the end of the splash cycle.
 * onProgressUpdate loads, caches and shows each splash image for the current orientation and keeps
 * the status text current. onPostExecute either shows a fatal error dialog or routes onward and
 * starts the beacon service, then killAsyncTask releases the thread, the config task and every
 * latch.
 */
package com.evrorex.ui.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorex.CommonUtilities;
import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.auth.providers.AuthProvider_Affinity;
import com.evrorex.beacons.BackgroundBeaconService;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.SplashScreens;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.OptOutAction;
import com.evrorex.ui.helpers.OptOutHelper;
import com.evrorex.ui.helpers.RouteHelper;
import com.evrorex.ui.helpers.SessionConfigHelper;
import com.evrorex.ui.listeners.NotificationDelegate;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jsoup.helper.StringUtil;

/**
 * This class handles the running of Splash screens. These screens are
 * configuration controlled. They are cycled through once the application is
 * started.
 */
public class SplashAsyncTask extends AsyncTask<String, SplashScreens, Integer> {

    /**
     * Empty array published to ask for the activity's default splash image; onProgressUpdate
     * handles any null or zero-length batch that is not MARKER this way.
     */
    private static final SplashScreens[] NONE = new SplashScreens[0];
    /**
     * Static, so one config download is shared by every instance; runSplashSequence only starts
     * one while this is null, and killAsyncTask clears it.
     */
    private static ConfigAsyncTask configAsyncTask = null;
    /**
     * Published by reference so onProgressUpdate can tell it apart from NONE with an identity
     * check and refresh only the status text, leaving the image alone.
     */
    private static SplashScreens[] MARKER = new SplashScreens[0];
    private static final String PORTRAIT = "portrait";
    private static final String LANDSCAPE = "landscape";
    private Context context;
    private ImageView splashLayout;
    /**
     * Status text copied into the progress_indicator view whenever progress is published.
     */
    private String currentState = "";
    private Uri intentUri;
    private Thread showSplashScreensThread;
    /**
     * Handed to ConfigAsyncTask; doInBackground waits on it before deciding whether to
     * authenticate.
     */
    private final CountDownLatch configDownloadDoneSignal = new CountDownLatch(1);
    /**
     * Counted down when showSplashScreens leaves its loop, so doInBackground finishes only after
     * the splash cycle ends.
     */
    private final CountDownLatch splashDoneSignal = new CountDownLatch(1);
    /**
     * Released by promptAuth's background loading, or at once when the settings do not require
     * auth.
     */
    private final CountDownLatch authBlocker = new CountDownLatch(1);

    /**
     * Cache keyed by splash file name, each entry mapping PORTRAIT and/or LANDSCAPE to a decoded
     * drawable; an empty entry is kept too, so images that are missing are not looked up again.
     */
    private HashMap<String, HashMap<String, BitmapDrawable>> drawables = new HashMap<String, HashMap<String, BitmapDrawable>>();

    /**
     * Passed to the config loaders so their status messages reach the screen: the text is stored,
     * then MARKER is published so the view update happens on the UI thread.
     */
    private final NotificationDelegate notificationDelegate = new NotificationDelegate() {
        @Override
        public void notify(String text) {
            updateStatus(text);
            publishProgress(MARKER);

            Log.d(getClass().getName(), "Notification update : Stack Trace :: " + Thread.getAllStackTraces() + "\n\n" +
                    " Message=" + text);
        }
    };

    public BaseActivity getActivity() {
        // context is always the BaseActivity given to the constructor, so the cast holds.
        return (BaseActivity) context;
    }

    private SplashScreens currentSplash = null;

    public SplashAsyncTask(BaseActivity activity, Uri uri) {
        context = activity;
        // Initial status shown until a loader reports progress.
        currentState = ConfigHelper.localize("loading_message");
        intentUri = uri;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (!isCancelled()) {
            splashLayout = (ImageView) getActivity().findViewById(R.id.splash_layout);

            // The Session is rebuilt for this launch: cleared, given the app code, then configured
            // from whatever config is available locally.
            Session.clear();
            Session.getInstance().setAppId(ConfigService.getAppCode());
            SessionConfigHelper.updateConfig(false, null, null);

            // A missing splash view or resource surfaces here as a NullPointerException, which is
            // only logged, so the opt-out check and config load still start.
            try {
                showDefaultSplash();
            } catch (NullPointerException ex) {
                Log.d(getClass().getName(), " Error: " + ex.getMessage() + "Stack:" + Thread.getAllStackTraces());
            }

            // The splash sequence, and so the config download, starts only from the opt-out
            // callback, which carries its result into ConfigAsyncTask.
            OptOutHelper.verifyOptOut(context, new OptOutAction() {

                @Override
                public void execute(boolean optOut) {
                    runSplashSequence(optOut);
                }
            });
        }
    }

    private void runSplashSequence(boolean optOut) {
        TextView progressIndicator = (TextView) getActivity().findViewById(R.id.progress_indicator);

        if (progressIndicator != null) {
            progressIndicator.setText(currentState);
        }

        // Because the field is static, a second instance reuses a running download instead of
        // starting another, and this instance's configDownloadDoneSignal is passed on only when
        // this instance creates the task.
        if (configAsyncTask == null && !isCancelled()) {
            configAsyncTask = new ConfigAsyncTask(false, optOut, notificationDelegate, configDownloadDoneSignal);
            // Runs on the shared thread pool rather than AsyncTask's serial default executor, so
            // it proceeds alongside other tasks.
            configAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on its own thread, publishing one splash at a time and sleeping for its display time;
     * it keeps going until the config task reports a catastrophe, this task is cancelled, or a
     * loaded config task is present and every splash has been shown.
     */
    private void showSplashScreens() {
        int index = 0;

        while ((configAsyncTask == null || !configAsyncTask.isCatastrope()) && !isCancelled()) {
            // The list is read only once config is loaded, packages are loaded or auth is required
            // (packages can then come later), and the config task, if any, has finished; otherwise
            // the loop polls every 10 ms.
            if (Session.getInstance().isConfigAlreadyLoaded() &&
                    (Session.getInstance().isPackagesLoaded() || Session.getInstance().getConfig().getSettings().getRequiresAuth()) &&
                    (configAsyncTask == null || configAsyncTask.loaded)) {
                List<SplashScreens> splashScreens = Session.getInstance().getConfig().getSettings().getSplashScreens();
                // Exit needs a loaded config task, so with no task the loop carries on past the
                // last splash.
                if (configAsyncTask != null && configAsyncTask.loaded && index >= splashScreens.size()) {
                    break;
                }

                // An empty list, or an index past the end, publishes NONE and shows the default
                // image without sleeping.
                if (splashScreens.size() != 0 && index < splashScreens.size()) {
                    SplashScreens splashScreen = splashScreens.get(index);
                    publishProgress(splashScreen);

                    try {
                        Log.d(getClass().getName(), " Sleeping for - " + (splashScreen.getSecondsToDisplay() * 1000));
                        // Example: a splash set to 3 seconds sleeps 3 * 1000 = 3000 ms; an
                        // interrupt is logged and the loop moves on to the next index.
                        Thread.sleep(splashScreen.getSecondsToDisplay() * 1000);
                    } catch (InterruptedException e) {
                        Log.e("SplashAsyncTask", e.getMessage(), e);
                    }

                    index++;
                } else {
                    publishProgress(NONE);
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("SplashAsyncTask", e.getMessage(), e);
                }
            }
        }

        // Signals doInBackground that the cycle ended, whichever condition stopped the loop.
        splashDoneSignal.countDown();
    }

    @Override
    protected Integer doInBackground(String... params) {

        // The splash cycle runs on a separate thread so this method can block on the latches while
        // the images keep changing.
        showSplashScreensThread = new Thread(new Runnable() {

            @Override
            public void run() {
                showSplashScreens();
            }
        });
        showSplashScreensThread.start();

        if (!isCancelled()) {
            try {
                // An interrupt here, or at either wait below, replaces the status with a critical
                // error message and carries on to the next step.
                configDownloadDoneSignal.await();
            } catch (InterruptedException e1) {
                updateStatus(ConfigHelper.localize("critical_error_message"));
                publishProgress(MARKER);
            }

            // Auth is decided only after the config download because the requiresAuth flag comes
            // from the loaded settings.
            if (Session.getInstance().getConfig().getSettings().getRequiresAuth()) {
                promptAuth(authBlocker);
            } else {
                authBlocker.countDown();
            }

            if (!isCancelled()) {
                try {
                    authBlocker.await();
                } catch (InterruptedException e) {
                    updateStatus(ConfigHelper.localize("critical_error_message"));
                    publishProgress(MARKER);
                }

                if (!isCancelled()) {
                    try {
                        // Waiting for the splash thread keeps routing from happening before the
                        // splash cycle has ended.
                        splashDoneSignal.await();
                    } catch (InterruptedException e) {
                        updateStatus(ConfigHelper.localize("critical_error_message"));
                        publishProgress(MARKER);
                    }

                    // Config is applied again now that the downloads and auth-required resources
                    // are in.
                    if (!isCancelled() && Session.getInstance().isConfigAlreadyLoaded()) {
                        SessionConfigHelper.updateConfig(false, null, null);
                    }
                }
            }
        }

        // The result carries nothing; onPostExecute decides from the config task and the
        // cancellation state.
        return null;
    }

    @Override
    protected void onProgressUpdate(SplashScreens... splashScreen) {
        super.onProgressUpdate(splashScreen);

        // Identity comparison: only the MARKER array itself skips the image step, so NONE and real
        // splashes both pass.
        if (MARKER != splashScreen) {
            if (splashScreen == null || splashScreen.length == 0) {
                showDefaultSplash();
            } else {
                String fileName = splashScreen[0].getFileName();
                String url = splashScreen[0].getUrl();

                HashMap<String, BitmapDrawable> drawableSizes;
                // A file name seen for the first time loads its images: the portrait from the name
                // itself and the landscape from a derived name, e.g. "promo.png" becomes
                // "promo_landscape.png", then "promo-Landscape.png" if that is absent.
                // String.replace swaps every dot, so "a.b.png" gives
                // "a_landscape.b_landscape.png".
                if (!drawables.containsKey(fileName)) {
                    Bitmap bitmap = ImageStatic.getInstance().getImage(fileName);
                    drawableSizes = new HashMap<String, BitmapDrawable>();
                    if (bitmap != null) {
                        drawableSizes.put(PORTRAIT, new BitmapDrawable(null, bitmap));
                    }
                    bitmap = ImageStatic.getInstance().getImage(fileName.replace(".", "_landscape."));
                    if (bitmap != null) {
                        drawableSizes.put(LANDSCAPE, new BitmapDrawable(null, bitmap));
                    }

                    if (drawableSizes.get(LANDSCAPE) == null) {
                        bitmap = ImageStatic.getInstance().getImage(fileName.replace(".", "-Landscape."));
                        if (bitmap != null) {
                            drawableSizes.put(LANDSCAPE, new BitmapDrawable(null, bitmap));
                        }
                    }

                    drawables.put(fileName, drawableSizes);
                } else {
                    drawableSizes = drawables.get(fileName);
                }

                // The landscape image is used only when the app is in landscape and one exists;
                // otherwise the portrait image is used, and with neither the screen keeps its
                // current image and currentSplash stays unchanged.
                if (drawableSizes != null && drawableSizes.size() > 0) {
                    Drawable img = drawableSizes.get(PORTRAIT);

                    if (ABApplication.isLandscape()){
                        if(drawableSizes.containsKey(LANDSCAPE)) {
                            img = drawableSizes.get(LANDSCAPE);
                        }
                    }

                    if (img != null) {
                        // Remembered so handleOrientation can redraw this splash after a rotation.
                        currentSplash = splashScreen[0];

                        ImageStatic.calculateMatrix(getActivity(), splashLayout, img);
                        splashLayout.setImageDrawable(img);

                        // A splash with a URL opens the sanitized link in an external viewer when
                        // tapped; without one the listener is cleared, so the previous splash's
                        // link does not linger.
                        if (!StringUtil.isBlank(url)) {
                            final String sanatizedUrl = CommonUtilities.sanatizeUrl(url);
                            splashLayout.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sanatizedUrl));
                                    getActivity().startActivity(i);
                                }
                            });
                        } else {
                            splashLayout.setOnClickListener(null);
                        }
                    }
                }
            }
        }

        // Runs for every update, MARKER included, so notifier messages appear on screen.
        TextView progressIndicator = (TextView) getActivity().findViewById(R.id.progress_indicator);

        if (progressIndicator != null) {
            progressIndicator.setText(currentState);
        }
    }

    /**
     * Redraws the current splash for the new orientation from the cached drawables, or shows the
     * default image if no configured splash has been shown yet; the orientation is read from the
     * application's resource configuration.
     */
    public void handleOrientation() {
        if (currentSplash == null) {
            showDefaultSplash();
        } else {
            if (splashLayout != null) {
                HashMap<String, BitmapDrawable> sizes = drawables.get(currentSplash.getFileName());

                if (sizes != null && sizes.size() > 0) {
                    Drawable drawable = sizes.get(PORTRAIT);

                    int orientation = Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Drawable rotated = sizes.get(LANDSCAPE);

                        if (rotated != null) {
                            drawable = rotated;
                        }
                    }

                    if (drawable != null) {
                        splashLayout.setImageDrawable(drawable);
                        ImageStatic.calculateMatrix(getActivity(), splashLayout, drawable);
                    }
                }
            }
        }
    }

    /**
     * Requires the activity to be a SplashActivity; the image's matrix is computed by
     * calculateMatrix before it is set.
     */
    private void showDefaultSplash() {

        int resourceId = ((SplashActivity) getActivity()).getDefaultSplashResourceId();

        Drawable imgResource = getActivity().getResources().getDrawable(resourceId);
        ImageStatic.calculateMatrix(getActivity(), splashLayout, imgResource);
        splashLayout.setImageDrawable(imgResource);
    }

    private void updateStatus(String status) {
        currentState = status;
    }

    /**
     * Non-cancelable dialog whose only button ends the process, so a fatal load error stops the
     * app instead of leaving it on the splash screen.
     */
    private void reportError() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(ConfigHelper.localize("application_network_error"));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("SplashAsyncTask", "SPLASH ERROR REPORTED : " + getClass().getName());
                        dialog.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });

        alertDialog.show();
    }

    @Override
    protected void onPostExecute(Integer test) {
        super.onPostExecute(test);

        // A catastrophe in the config task takes priority even if this task was cancelled.
        if (configAsyncTask != null && configAsyncTask.isCatastrope()) {
            reportError();
        } else if (!isCancelled()) {
            RouteHelper.routeToInterstitial(getActivity(), intentUri);

            ABApplication application = Session.getInstance().getABApplicationContext();
            // Beacon scanning starts only after the launch has been routed onward.
            application.getApplicationContext().startService(new Intent(application, BackgroundBeaconService.class));
        }

        // Cleanup runs on every path, releasing the latches and the shared config task and telling
        // the activity the task is finished.
        killAsyncTask();
        ((SplashActivity) context).killSplashTask();
    }

    /**
     * Counts blocker down once tokens and auth-required resources are loaded; on a load error it
     * posts reportError to the main thread instead and leaves blocker held. Sessions already
     * authed, auth disabled, settings without auth, or a cancelled task skip the login prompt.
     */
    private void promptAuth(final CountDownLatch blocker) {
        AuthHelper helper = AuthHelper.SharedInstance();

        // Runs after a successful login; the loading is moved to a new thread, off whichever
        // thread invokes the callback.
        Runnable success = new Runnable() {

            @Override
            public void run() {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        AuthHelper.SharedInstance().populateTokens();

                        boolean error = ConfigHelper.loadAuthRequiredResources(notificationDelegate);

                        if (error) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {
                                    reportError();
                                }
                            });
                        } else {
                            blocker.countDown();
                        }
                    }
                }).start();
            }
        };

        // Cancelling the login does nothing, so blocker stays held until killAsyncTask releases
        // it.
        Runnable cancel = new Runnable() {

            @Override
            public void run() {
            }
        };

        // Failures only show a toast; blocker is not released here.
        AuthProvider_Affinity.AffinityFailedRunnable failed = new AuthProvider_Affinity.AffinityFailedRunnable() {

            @Override
            public void run(boolean networkIssue) {
                NotificationHelper.shortToast("No Network Connectivity");
            }

            @Override
            public void run() {
                NotificationHelper.shortToast(ConfigHelper.localize("bad_credentials_message"));
            }
        };

        if (helper.isAuthed() || !helper.isAuthEnabled() || !Session.getInstance().getConfig().getSettings().getRequiresAuth() || isCancelled()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    AuthHelper.SharedInstance().populateTokens();

                    boolean error = ConfigHelper.loadAuthRequiredResources(notificationDelegate);

                    // Unlike the login success path, an error after cancellation releases blocker
                    // instead of showing the dialog.
                    if (error && !SplashAsyncTask.this.isCancelled()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                reportError();
                            }
                        });
                    } else {
                        blocker.countDown();
                    }

                }
            }).start();
        } else {
            NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
            helper.getAuth(success, failed, cancel);
        }
    }

    /**
     * Can be called more than once: the fields are nulled after use, and counting down an already
     * released latch has no effect.
     */
    public void killAsyncTask() {
        if (showSplashScreensThread != null) {
            // Interrupting cuts short any splash sleep in progress.
            showSplashScreensThread.interrupt();
            showSplashScreensThread = null;
        }

        if (configAsyncTask != null) {
            configAsyncTask.cancel(true);
            configAsyncTask = null;
        }

        // Releasing every latch lets a blocked doInBackground run to its end.
        splashDoneSignal.countDown();
        authBlocker.countDown();
        configDownloadDoneSignal.countDown();
    }
}
