package com.evrorex.service.util;

import android.util.Log;

/**
 * One log tag for the whole app, and the error logging the app's catch blocks hand their
 * exceptions to.
 */
public class LogHelper {

    private static final String LOG_TAG = "evrorex";

    public static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Logs the message and the stack trace at error level.
     */
    public static void logException(Exception exception) {
        Log.e(LOG_TAG, String.valueOf(exception.getMessage()), exception);
    }

    public static void logThrowable(Throwable throwable) {
        Log.e(LOG_TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
