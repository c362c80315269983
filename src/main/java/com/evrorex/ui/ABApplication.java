/*
 * Keeps process-wide state that the app's screens share through static fields: a weak link to the
 * main activity, an interstitial flag, a pending link, the last seen orientation, a cached screen
 * diagonal and a padding cache for each module. The constructor registers the instance with the
 * Session singleton before any lifecycle callback runs. The static helpers read resources through
 * that registered context, so they rely on it having been set. attachBaseContext installs
 * MultiDex, and onCreate installs LeakCanary only when memLeakDebug is on. When the orientation
 * changes, ads are restarted through AdHelper against the main activity, if it is still reachable.
 */
package com.evrorex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.lang.ref.WeakReference;

public class ABApplication extends MultiDexApplication {
    /**
     * Set from ABActivity.onResume by every activity whose class name does not contain
     * "authactivity", so it points at the most recently resumed of them.
     */
    private static WeakReference<ABActivity> mainActivityReference;
    private SplashActivity splashActivity = null;
    private static boolean showInterstitial = true;
    private static String requestedLink = "";
    /**
     * Starts at 0, which equals neither the portrait nor the landscape constant, so the first
     * updateApplicationOrientationStatus call always counts as a change.
     */
    private static int currentOrientation = 0;

    /**
     * Registering here gives Session a context before attachBaseContext and onCreate, and every
     * static helper below resolves resources through it.
     */
    public ABApplication(){
        Session.getInstance().setApplicationContext(this);
    }

    private RefWatcher refWatcher;
    public static boolean memLeakDebug = false;


    /**
     * Returns null unless memLeakDebug was true when onCreate ran, since refWatcher is assigned
     * only there.
     */
    public static RefWatcher getRefWatcher(Context context) {
        ABApplication application = (ABApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    /**
     * Static, so one flag covers all activities: a second caller sees true and gets false back
     * without another dialog.
     */
    private static boolean showingGoogleErrorDialog = false;

    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        return isGooglePlayServicesAvailable(activity, true);
    }

    /**
     * Returns false for any status other than SUCCESS. With show set, at most one error dialog is
     * raised at a time: the flag is set before showing, and the cancel listener clears it (or
     * at once when there is no dialog to show).
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity, boolean show) {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if(status != ConnectionResult.SUCCESS) {
            if(!showingGoogleErrorDialog && show) {
                showingGoogleErrorDialog = true;
                Dialog errorDialog = googleApiAvailability.getErrorDialog(activity, status, 2404, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingGoogleErrorDialog = false;
                    }
                });
                if (errorDialog != null) {
                    errorDialog.show();
                } else {
                    showingGoogleErrorDialog = false;
                }
            }
            return false;
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(memLeakDebug) {
            if (LeakCanary.isInAnalyzerProcess(this)) {
                // This process is dedicated to LeakCanary for heap analysis.
                return;
            }
            // The context handed over is this application, registered with Session by the
            // constructor.
            refWatcher = LeakCanary.install(Session.getInstance().getABApplicationContext());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("evrorex", "Low memory.");
        NotificationHelper.shortToast(ConfigHelper.localize("critical_error_message"));
        // The whole process ends on the system's low-memory signal; the toast is only queued just
        // before.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // MultiDex has to be installed while the base context is attached, so classes from
        // secondary dex files can load before onCreate.
        MultiDex.install(this);
    }

    public static ABActivity getMainActivity() {
        return mainActivityReference != null ? mainActivityReference.get() : null; // null once the activity has been collected
    }

    public static void setMainActivity(ABActivity mainActivity) {
        // A WeakReference keeps the activity from being held past its lifetime.
        mainActivityReference = new WeakReference<>(mainActivity);
    }

    public SplashActivity getSplashActivity() {
        return splashActivity;
    }

    public void setSplashActivity(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    public static boolean isShowInterstitial() {
        return showInterstitial;
    }

    public static void setShowInterstitial(boolean showInterstitial) {
        ABApplication.showInterstitial = showInterstitial;
    }

    /**
     * Stores the new orientation even when no main activity exists, so a later call for the same
     * orientation does not restart ads. Ads are stopped and started again so they are laid out for
     * the new orientation.
     */
    public static void updateApplicationOrientationStatus() {
        if(currentOrientation != Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation) {
            currentOrientation = Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation;
            if(ABApplication.getMainActivity() != null) {
                AdHelper.stopAds();
                AdHelper.startAds(ABApplication.getMainActivity());
            }
        }
    }

    public static boolean isPortrait() {
        return Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape() {
        return Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    static double screenSize = 0;
    /**
     * Diagonal in inches, worked out once and then cached. Example: 1080 px at 440 xdpi gives
     * 2.45, and 1920 px at 440 ydpi gives 4.36; the square root of 6.03 + 19.04 is about 5.0. The
     * int divided by a float dpi is a float division.
     */
    public static double getScreenSize() {
        if(screenSize > 0) {
            return screenSize;
        }

        DisplayMetrics dm = Session.getInstance().getApplicationContext().getResources().getDisplayMetrics();
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        screenSize = Math.sqrt(x + y);
        return screenSize;
    }

    /**
     * Keyed by module id; entries are only added, so a module's padding is read from config once
     * per process.
     */
    private static CompactMap<Integer, Point> paddings = new CompactMap<>();

    /**
     * Returns a Point whose x is the left padding and whose y is the right padding, not
     * coordinates. A null module gives (0,0) and is not cached. Module values win unless both are
     * 0. For example, leftPadding "8" with no rightPadding gives (8,0) and the global settings are
     * never read.
     */
    public static Point getLeftRightPadding(com.evrorex.service.config.transfer.Module module) {
        Point p;
        if(module == null) {
            p = new Point(0,0);
        } else {
            if(paddings.containsKey(module.getModuleId())) {
                p =  paddings.get(module.getModuleId());
            } else {
                int leftPadding = ConvertHelper.stringToInt((String) module.getGenericDictionary().get("leftPadding"), 0);
                int rightPadding = ConvertHelper.stringToInt((String) module.getGenericDictionary().get("rightPadding"), 0);
                if(leftPadding == 0 && rightPadding == 0) {
                    // read global settings
                    leftPadding = ConvertHelper.stringToInt("" + Session.getInstance().getConfig().getSettings().getGenericDictionary().get("leftPadding"), 0);
                    rightPadding = ConvertHelper.stringToInt("" + Session.getInstance().getConfig().getSettings().getGenericDictionary().get("rightPadding"), 0);
                }

                p = new Point(leftPadding, rightPadding);
                paddings.put(module.getModuleId(), p);
            }
        }

        return p;
    }

    public static String getRequestedLink() {
        return requestedLink;
    }

    public static void setRequestedLink(String requestedLink) {
        ABApplication.requestedLink = requestedLink;
    }
}
