package com.evrorex.ui.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evrorex.ui.framework.Session;

/**
 * Shows toasts with the application context. Callers run on any thread, so the toast is always
 * posted to the main looper.
 */
public class NotificationHelper {

    private NotificationHelper() {
    }

    public static void shortToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public static void longToast(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    private static void showToast(final String message, final int duration) {
        final Context context = Session.getInstance().getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }
}
