package com.evrorex.ui.helpers;

/**
 * Counts the app's started activities to tell when the app as a whole comes to or leaves the
 * foreground. BaseActivity calls activityStarted from onStart and activityStopped from onStop, both
 * on the UI thread.
 */
public class ActiveActivitiyHelper {

    private static int startedActivities = 0;

    private ActiveActivitiyHelper() {
    }

    /**
     * @return true when this start brings the app to the foreground (no other activity was started)
     */
    public static boolean activityStarted() {
        startedActivities++;
        return startedActivities == 1;
    }

    /**
     * @return true when this stop sends the app to the background (no started activity is left)
     */
    public static boolean activityStopped() {
        if (startedActivities > 0) {
            startedActivities--;
            return startedActivities == 0;
        }
        return false;
    }
}
