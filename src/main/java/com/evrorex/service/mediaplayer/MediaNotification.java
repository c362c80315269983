/*
 * Builds and posts the media-control notification for the playback service, reflecting the
 * player's current state, title and queue. The constructor asks from() for a builder; when
 * playback is STOPPED it gets null and cancels the posted controls instead. Each button is a
 * PendingIntent that restarts MediaPlaybackController with an "action" extra, and the service
 * reads that extra back in onStartCommand. The built notification is kept in controls so the
 * service can run in the foreground with it.
 */
package com.evrorex.service.mediaplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.evrorex.R;
import com.evrorex.ui.framework.IntentFactory;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

class MediaNotification extends Notification {

    /**
     * Each id travels as the "action" extra and is compared against these values when the service
     * handles a command.
     */
    public enum ACTIONS {
        PLAY (1),
        PAUSE(2),
        NEXT(3),
        REWIND(4),
        STOP(5);

        public final int id;

        ACTIONS(int id) {
            this.id = id;
        }
    }

    /** The controls posted, which the service runs in the foreground with; null when STOPPED. */
    Notification controls;

    /**
     * Leaves controls null if the notification service is unavailable or playback is stopped.
     */
    MediaNotification(MediaPlaybackController context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationCompat.Builder notificationBuilder = from(context);
            if (notificationBuilder == null) {
                // Uses the same id as notify() and startForeground(), so this removes the controls
                // that were posted earlier.
                notificationManager.cancel("mediaControls".hashCode());
            }
            else {
                //Build intent to return to app
                Intent notificationIntent = IntentFactory.getDefaultIntent();
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(context, 0, notificationIntent, 0);

                notificationBuilder.setContentIntent(resultPendingIntent);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
                notificationBuilder.setSmallIcon(android.R.drawable.ic_dialog_info);

                Notification mediaNotification = notificationBuilder.build();
                // Marks the notification as ongoing so the user cannot swipe it away while
                // playback continues.
                mediaNotification.flags |= Notification.FLAG_ONGOING_EVENT;

                notificationManager.notify("mediaControls".hashCode(), mediaNotification);
                controls = mediaNotification;
            }
        }
    }

    /**
     * Returns null when STOPPED, because the caller takes that as the signal to cancel the
     * controls.
     */
    private static NotificationCompat.Builder from(MediaPlaybackController context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "media_playback_channel");
        builder.setContentTitle(getApplicationName(context))
                .setContentText(MediaPlaybackController.getCurrentTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        ArrayList<Integer> actionsToShow = new ArrayList<>();
        if (MediaPlaybackController.queued()) {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, "", buildAction(context, MediaNotification.ACTIONS.REWIND)));
            actionsToShow.add(0);
        }

        // At this point the state must be PLAYING or PAUSED, so exactly one of play or pause is
        // added.
        if (MediaPlaybackController.state() == MediaPlaybackController.MediaState.PLAYING) {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, "", buildAction(context, MediaNotification.ACTIONS.PAUSE)));
            actionsToShow.add(actionsToShow.size());
        }
        if (MediaPlaybackController.state() == MediaPlaybackController.MediaState.PAUSED) {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, "", buildAction(context, MediaNotification.ACTIONS.PLAY)));
            actionsToShow.add(actionsToShow.size());
        }

        if (MediaPlaybackController.state() == MediaPlaybackController.MediaState.STOPPED) {
            return null;
        }

        if (MediaPlaybackController.queued()) {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, "", buildAction(context, MediaNotification.ACTIONS.NEXT)));
            // Index 2 holds because a queued session always adds rewind at 0 and play or pause at
            // 1. For example, queued and playing gives actions [rewind, pause, next] and compact
            // indices [0,1,2]. Unqueued and paused gives [play] and [0].
            actionsToShow.add(2);
        }

        int[] primitiveActionsToShow = ArrayUtils.toPrimitive(actionsToShow.toArray(new Integer[0]));

        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(primitiveActionsToShow));

        return builder;
    }

    private static PendingIntent buildAction(Context context, ACTIONS action) {
        Intent stopIntent = new Intent(context, MediaPlaybackController.class);
        stopIntent.putExtra("action", action.id);

        // Using a different request code for each action keeps Android from merging these
        // PendingIntents, since their intents differ only in extras.
        return PendingIntent.getService(context, action.hashCode(), stopIntent, 0);
    }

    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label has no resource, so the non-localized text is used.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
