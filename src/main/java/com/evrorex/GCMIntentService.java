package com.evrorex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.evrorex.ui.ABApplication;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {

    private static final String TAG = "GCMIntentService";
    public static final String SENDER_ID = BuildConfig.GCM_SECRET_KEY;
    public static final String ANDROID = "android";

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns early only when a main activity exists and Play services are unavailable. With
        // no main activity, the message is still handled.
        if (ABApplication.getMainActivity() != null && !ABApplication.isGooglePlayServicesAvailable(ABApplication.getMainActivity())) {
            ABGCMBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Null or empty extras skip straight to releasing the wake lock.
        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // deleted-messages notices are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The resource text is the default, replaced by the "alert" extra. The link stays
                // "" when no "link" extra is sent.
                String msg = getString(R.string.gcm_message);
                String link = "";

                if (intent.hasExtra("alert")) {
                    msg = intent.getStringExtra("alert");
                }

                if (intent.hasExtra("link")) {
                    link = intent.getStringExtra("link");
                }

                // Notifies user, using the message's hash code as notification ID.
                CommonUtilities.displayMessage(getApplicationContext(), msg, link);
                // Equal message texts share one id. A repeated text replaces the earlier
                // notification and its pending link.
                CommonUtilities.generateNotification(getApplicationContext(), msg, link, msg.hashCode());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        ABGCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
