/*
 * Shows a full-screen splash image that matches the current orientation, then controls app
 * start-up. Each onResume registers the activity, offers a Google Play Services fix if needed and
 * sets up SSL. It then either shows the terms viewer or runs the update check straight away. The
 * check can block start-up with a dialog, or let it continue by calling its finish listener, which
 * launches a SplashAsyncTask. The task is held in a static weak reference, so a later resume does
 * not start a second one while it is alive. onStop cancels the task, and configuration changes are
 * passed on to it.
 */
package com.evrorex.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrorex.CommonUtilities;
import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.update.UpdateService;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.TermsHelper;
import com.evrorex.service.util.UpdateChecker;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.fragments.TermsFragment;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.tasks.SplashAsyncTask;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;

import org.jsoup.helper.StringUtil;

public class SplashActivity extends BaseActivity {

    private ImageView splashLayout;

    /**
     * Static, so it outlives a recreated activity instance; weak, so this field alone does not
     * keep a finished task reachable. It may therefore read null even after a task was started.
     */
    private static WeakReference<SplashAsyncTask> splashTask;

    /**
     * Called when start-up may go on: after a failed package lookup, a failed check, or a response
     * that neither blocks the OS version nor forces an update. It is not called for the two
     * blocking dialogs.
     */
    private interface OnUpdateFinishListener {
        void finished();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // go full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash);
        splashLayout = (ImageView) findViewById(R.id.splash_layout);

        // Finishes a main activity that is already running, so the app's screens are rebuilt from
        // this splash.
        ABActivity mainActivity = ABApplication.getMainActivity();

        // if there is main activity, finish it
        if(mainActivity != null) mainActivity.finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The splash is redrawn each time the activity becomes visible, so it matches the
        // orientation at that moment.
        showDefaultSplash();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register this splash activity with the application context
        Session.getInstance().getABApplicationContext().setSplashActivity(this);

        // check for Google Play Services
        if(! ABApplication.isGooglePlayServicesAvailable(SplashActivity.this, false)) {
            // The status code tells which problem Play Services has. getErrorDialog returns null
            // when the problem can't be resolved by the user, hence the null check. Start-up below
            // goes on whether or not the dialog is shown.
            final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            final int code = googleApiAvailability.isGooglePlayServicesAvailable(SplashActivity.this);
            Dialog errorDialog = googleApiAvailability.getErrorDialog(SplashActivity.this, code, 2404, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    googleApiAvailability.makeGooglePlayServicesAvailable(SplashActivity.this);
                }
            });
            if (errorDialog != null) {
                errorDialog.show();
            }
        }

        // Runs before the update check below sends its request.
        HttpClientHelper.initializeSSLContext(this);

        // The string comparison is constant, so the branch depends only on whether terms were
        // accepted.
        if(!TermsHelper.hasAcceptedTerms() && !"EVROREX".equals("PWC"))
        {
            // Stops a second viewer from opening when onResume runs again while one is on screen.
            // In that case this resume does nothing more, and start-up goes on only through
            // acceptedTerms.
            if(!TermsHelper.isShowingTermsViewer)
            {
                TermsHelper.buildTermsViewer(this, new TermsFragment.TermsListener() {
                    @Override
                    public void acceptedTerms() {
                        checkForUpdate(new OnUpdateFinishListener() {
                            @Override
                            public void finished() {
                                startSplashTask();
                            }
                        });
                    }
                });
            }
        }
        else
        {
            checkForUpdate(new OnUpdateFinishListener() {
                @Override
                public void finished() {
                    startSplashTask();
                }
            });
        }


    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling here means the next onResume finds the task cancelled and starts a fresh one
        // (see the check in startSplashTask).
        killSplashTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try
        {
            // Clears the splash image and container views when the activity is destroyed. If
            // either view is missing, the NullPointerException is caught and logged.
            View container = findViewById(R.id.splash_layout);
            ((ImageView)container).setImageBitmap(null);
        }
        catch (NullPointerException e)
        {
            Log.d(getClass().getName(), "SplashContainer null pointer exception | ERROR : " + e.getMessage());
        }
        try
        {
            LinearLayout splashContainer = (LinearLayout)findViewById(R.id.splash_container);
            splashContainer.removeAllViews();
        }
        catch (NullPointerException e)
        {
            Log.d(getClass().getName(), "SplashContainer null pointer exception | ERROR : " + e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The task may already have been collected, so both the holder and its contents are
        // checked.
        if(splashTask != null && splashTask.get() != null){
            splashTask.get().handleOrientation();
        }
    }

    private void checkForUpdate(@NonNull final OnUpdateFinishListener finishListener) {
        PackageInfo pInfo;
        try {
            // If the app's own package info can't be read, start-up goes on without any update
            // check.
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            finishListener.finished();
            return;
        }
        String bundleId = this.getPackageName();
        String version = pInfo.versionName;
        String platform = "android";
        String type = "appstore";
        // The API level as text, for example "23".
        String osVersion = "" + Build.VERSION.SDK_INT;
        String appId = ConfigService.getPackageAppId();

        UpdateChecker.UpdateCheckModel updateCheckModel = new UpdateChecker.UpdateCheckModel();
        updateCheckModel.setUpdateUrl(getString(R.string.global_api_base));
        updateCheckModel.setBundleId(bundleId);
        updateCheckModel.setVersion(version);
        updateCheckModel.setPlatform(platform);
        updateCheckModel.setType(type);
        updateCheckModel.setOsVersion(osVersion);
        updateCheckModel.setAppId(appId);
        UpdateChecker.checkUpdateStatus(updateCheckModel, new UpdateChecker.OnUpdateCheckListener() {
            @Override
            public void checkUpdate(final UpdateChecker.UpdateCheckResponse updateCheckResponse) {
                    // A blank minimum becomes 0, so it never blocks. For example, a minimum of
                    // "21" on API 19 gives 19 < 21 and shows the blocking dialog.
                    int minOsVersion = !StringUtil.isBlank(updateCheckResponse.getMinOsVersion()) ? Integer.parseInt(updateCheckResponse.getMinOsVersion()) : 0;
                    int currOsVersion = Build.VERSION.SDK_INT;
                    if (currOsVersion < minOsVersion) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(SplashActivity.this);
                        // The dialog can't be cancelled, and OK only finishes the activity, so the
                        // splash task is never started on a device that is too old.
                        Dialog dialog = adb.setMessage(ConfigHelper.localize("ANDROID_os_update_required")).setCancelable(false).setPositiveButton(ConfigHelper.localize("alert_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SplashActivity.this.finish();
                            }
                        }).create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } else if (updateCheckResponse.isMandatory()) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(SplashActivity.this);
                        Dialog dialog = adb.setMessage(ConfigHelper.localize("ANDROID_app_version_required")).setCancelable(false).setPositiveButton(ConfigHelper.localize("alert_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cleaned URL picks the action. One ending in ".apk", such as
                                // ".../app.apk", is handed to UpdateService and the activity
                                // finishes. Any other non-blank URL opens in a browser and the
                                // activity stays. A blank URL just finishes.
                                String url = CommonUtilities.sanatizeUrl(updateCheckResponse.getUrl());
                                if (!StringUtil.isBlank(url) && url.endsWith(".apk")) {
                                    Intent intent = new Intent(SplashActivity.this, UpdateService.class);
                                    intent.putExtra(UpdateService.EXTRA_URL, url);
                                    startService(intent);
                                    Toast.makeText(SplashActivity.this, "Download started.", Toast.LENGTH_LONG).show();
                                    SplashActivity.this.finish();
                                } else if (!StringUtil.isBlank(url)) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(browserIntent);
                                } else {
                                    SplashActivity.this.finish();
                                }
                            }
                        }).create();
                        dialog.setCanceledOnTouchOutside(false);

                        // Redraws the splash behind the mandatory-update dialog.
                        showDefaultSplash();
                        dialog.show();
                    } else {
                        finishListener.finished();
                    }
            }

            @Override
            public void onCheckUpdateError() {
                // A failed check does not block the user; start-up goes on as normal.
                finishListener.finished();
            }
        });
    }

    private void showDefaultSplash() {
        // get splash resource id
        int splashId = getDefaultSplashResourceId();

        // build drawable from splash id
        Drawable splashDrawable = getResources().getDrawable(splashId);

        // calculate scale matrix for the splash
        ImageStatic.calculateMatrix(this, splashLayout, splashDrawable);

        // show default splash resource image
        splashLayout.setImageDrawable(splashDrawable);
    }

    public int getDefaultSplashResourceId() {
        String pkgName = Session.getInstance().getApplicationContext().getPackageName();
        // getIdentifier returns 0 when no drawable has that name.
        int splashResourceID = Session.getInstance().getApplicationContext().getResources().getIdentifier("defaultsplash", "drawable", pkgName);
        int landscapeIndex = Session.getInstance().getApplicationContext().getResources().getIdentifier("defaultsplash_landscape", "drawable", pkgName);

        switch (Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation){
            // In landscape the landscape image replaces the portrait one. Any other orientation
            // keeps "defaultsplash".
            case Configuration.ORIENTATION_LANDSCAPE:
                splashResourceID = landscapeIndex;
            default:
        }
        return splashResourceID;
    }

    private void startSplashTask() {

        // Get the incoming URI data (if there is any) and pass it to the splash task
        Uri extraUri = Uri.parse("");
        // The link is taken in order: the intent's data URI, then a "link" extra, then the link
        // stored in the application. If none is present, the value stays null.
        if (getIntent() != null) {
            extraUri = getIntent().getData();

            if (extraUri == null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("link")) {
                extraUri = Uri.parse(getIntent().getStringExtra("link"));
            }
            if (extraUri == null && ABApplication.getRequestedLink() != null && ABApplication.getRequestedLink().trim().length() > 0) {
                extraUri = Uri.parse(ABApplication.getRequestedLink());
            }
        }
        // The stored link is cleared so it is used only once.
        ABApplication.setRequestedLink("");

        // A new task starts only when none was made, the old one was collected, or it was
        // cancelled. This keeps repeated resumes from running two tasks.
        if (splashTask == null || splashTask.get() == null || splashTask.get().isCancelled()) {

            SplashAsyncTask task = new SplashAsyncTask(SplashActivity.this, extraUri);
            splashTask = new WeakReference<SplashAsyncTask>(task);
            // The thread-pool executor runs the task in parallel, not queued behind other
            // AsyncTasks on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void killSplashTask(){
        if(splashTask != null && splashTask.get() != null ){
            SplashAsyncTask task = splashTask.get();
            // The task's own kill step runs first, then cancel(true), which also interrupts its
            // worker thread.
            task.killAsyncTask();
            task.cancel(true);
        }
    }
}
