/*
 * Runs when a push notification is tapped and opens the app at the right entry point. If the
 * session, its context, the loaded config or any cached image is missing, it launches the splash
 * screen; otherwise it launches the main activity. In both cases it forwards the notification's
 * "link" extra and returns START_NOT_STICKY.
 */
package com.evrorex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.framework.Session;

public class HandleNotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent;

        // Go through the splash screen unless the app is already fully loaded
        if (Session.getInstance() == null ||
                Session.getInstance().getABApplicationContext() == null
                || !Session.getInstance().isConfigAlreadyLoaded()
                || ImageStatic.getInstance().getImageCount() == 0) {

            notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
        } else {
            notificationIntent = new Intent(getApplicationContext(), ABActivity.class);
        }
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP reuses
        // a running instance instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Assumes the start intent carries extras; the link is null if the "link" key is absent.
        notificationIntent.putExtra("link", intent.getExtras().getString("link"));
        startActivity(notificationIntent);

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
