/*
 * Turns push messages into an in-app broadcast and a system notification, and also offers a
 * touch-path length measure and a URL scheme fix. The broadcast carries the message and link under
 * DISPLAY_MESSAGE_ACTION. The notification's tap starts HandleNotificationService with the same
 * link, and a non-blank link is also stored application-wide through
 * ABApplication.setRequestedLink.
 */
package com.evrorex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;

import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.Session;

/**
 * Helper class providing methods and constants common to other classes in the
 * app.
 */
public final class CommonUtilities {

    /**
     * Tag used on log messages.
     */
    static final String TAG = "EvrorexPush";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Extra key for the link in the display broadcast; the notification intent uses the same
     * literal "link".
     */
    static final String EXTRA_LINK = "link";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message, String link) {
        // Receivers listening for DISPLAY_MESSAGE_ACTION read both extras; callers pass "" as the
        // link when there is none.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_LINK, link);
        context.sendBroadcast(intent);
    }

    public static void generateNotification(Context context, String message, String link) {
        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative,
        // and two calls within one millisecond share an id, the second replacing the first.
        int requestID = (int) System.currentTimeMillis();
        generateNotification(context, message, link, requestID);
    }

    public static void generateNotification(Context context, String message, String link, int id) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default_notification_channel");

        notificationBuilder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        // Needs a Session with config and settings in place; the app label is used only when the
        // short name is null or blank.
        String shortName = Session.getInstance().getConfig().getSettings().getShortName();

        if (shortName == null || shortName.trim().length() == 0) {
            shortName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        notificationBuilder.setContentTitle(shortName);
        notificationBuilder.setContentText(message);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        notificationBuilder.setSmallIcon(android.R.drawable.ic_dialog_info);

        Intent notificationIntent = new Intent(context, HandleNotificationService.class);
        notificationIntent.putExtra("link", link);

        // Only non-blank links are recorded, so a blank one leaves any earlier requested link in
        // place.
        if (link != null && link.trim().length() > 0) {
            ABApplication.setRequestedLink(link);
        }

        // The id doubles as request code, so distinct ids keep separate pending intents, while
        // FLAG_UPDATE_CURRENT overwrites the link extra of one with the same id.
        PendingIntent intent = PendingIntent.getService(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(intent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * Adds the straight segments from the start point through each historical point of pointer 0
     * to the current point; e.g. start (0,0), history (3,4), current (3,8) gives 5 + 4 = 9.
     */
    public static float getDistance(float startX, float startY, MotionEvent ev) {
        float distanceSum = 0;

        final int historySize = ev.getHistorySize();

        for (int h = 0; h < historySize; h++) {
            // historical point
            float hx = ev.getHistoricalX(0, h);
            float hy = ev.getHistoricalY(0, h);

            // distance between startX,startY and historical point
            float dx = (hx - startX);
            float dy = (hy - startY);
            distanceSum += Math.sqrt(dx * dx + dy * dy);

            // make historical point the start point for next loop iteration
            startX = hx;
            startY = hy;
        }

        // distance between startX/startY and current touch point
        float dx = (ev.getX(0) - startX);
        float dy = (ev.getY(0) - startY);
        distanceSum += Math.sqrt(dx * dx + dy * dy);

        return distanceSum;
    }

    public static String sanatizeUrl(String url) {
        if (url != null && (!url.startsWith("https://") && !url.startsWith("http://"))) {
            return "https://" + url;
        }

        return url;
    }
}
