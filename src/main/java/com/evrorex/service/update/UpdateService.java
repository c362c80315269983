/*
 * Downloads an update APK from the URL passed under EXTRA_URL into the external cache directory as
 * update.apk. A foreground progress notification shows while it runs. Afterwards it posts either
 * an "Update Ready" notification that opens the installer or an "Update download failed."
 * notification. onHandleIntent validates the intent, completes the URL scheme and calls download,
 * which streams the body to disk and reports progress through updateProgress at a throttled rate.
 * Progress and result notifications use separate IDs, so a new result replaces the previous result
 * without touching the progress one.
 */
package com.evrorex.service.update;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evrorex.R;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.ShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.helper.StringUtil;

public class UpdateService extends IntentService {

    public static String EXTRA_URL = "url";
    /**
     * ID shared by the foreground notification and every progress update, so each update replaces
     * it in place.
     */
    private static int NOTIFICATION_DOWNLOADING_ID = 101;
    /**
     * ID for success and failure notifications alike, so only the latest outcome is shown.
     */
    private static int NOTIFICATION_RESULT_ID = 102;

    private NotificationManager notificationManager;

    private boolean isDownloading = false;

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // IntentService handles intents one at a time on its worker thread. Once isDownloading is
        // set, later intents only log.
        if (isDownloading) {
            Log.d("UpdateService", "Already downloading");
        } else if (intent == null) {
            showErrorNotification();
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                showErrorNotification();
            } else {
                String url = (String)intent.getExtras().get(EXTRA_URL);
                // isBlank also rejects empty and whitespace-only strings, so "" and "  " both end
                // in the failure notification.
                if (url == null || StringUtil.isBlank(url)) {
                    showErrorNotification();
                } else {
                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        url = "https://"+url;
                    }

                    NotificationCompat.Builder builder = generateSilentNotification();
                    builder.setOngoing(true);
                    // Running in the foreground with an ongoing notification keeps that
                    // notification from being swiped away during the download.
                    startForeground(NOTIFICATION_DOWNLOADING_ID, builder.build());

                    boolean result = download(url);
                    if (result) {
                        showSuccessNotification();
                    } else {
                        showErrorNotification();
                    }

                    // Passing true removes the progress notification; the result notification was
                    // already posted under its own ID, so it stays.
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Returns true only for a 200 or 201 response whose body was fully written. Any other status,
     * a missing cache directory or an IOException gives false. The finally block closes whichever
     * streams were opened.
     */
    private boolean download(String url) {
        this.isDownloading = true;
        OkHttpClient client = HttpClientHelper.getClient();
        Call call = client.newCall(new Request.Builder().url(url).get().build());
        InputStream is = null;
        OutputStream os = null;
        try {
            Response response = call.execute();
            if (response.code() == 200 || response.code() == 201) {
                is = response.body().byteStream();
                byte data[] = new byte[4096];
                // contentLength() is -1 when the server sends no length, and updateProgress then
                // shows an indeterminate bar.
                long count, total = 0, target = response.body().contentLength();
                File dir = getExternalCacheDir();
                if (dir == null) {
                    return false;
                }
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File apkFile = new File(dir, "update.apk");
                // Any file left by an earlier download is removed before the new one is written.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                os = new FileOutputStream(apkFile);
                Long lastUpdate;
                updateProgress(0L, target);
                lastUpdate = System.currentTimeMillis();
                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, (int) count);
                    total += count;
                    // Progress is posted at most about once every 500 ms rather than after every
                    // 4096-byte chunk, which keeps notification updates few.
                    if (System.currentTimeMillis() - lastUpdate > 500) {
                        updateProgress(total, target);
                        lastUpdate = System.currentTimeMillis();
                    }
                }
                os.flush();
                // The finally block closes os again; a second close on a FileOutputStream has no
                // effect.
                os.close();
                // With an unknown length (-1), any completed read counts as success. For a known
                // length of 1000 bytes, stopping at 998 returns false.
                return target < 0 || total == target;
            } else {
                // Only this branch closes the response; on success the body is released by closing
                // its byte stream in finally.
                response.close();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private void showSuccessNotification() {
        Uri install;
        Intent intent;
        File file = new File(getExternalCacheDir(), "update.apk");
        if (Build.VERSION.SDK_INT >= 24) {
            install = ShareHelper.getFileProviderPath(this, file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setData(install);
        } else {
            install = Uri.fromFile(file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(install, "application/vnd.android.package-archive");
        }

        // The time-based request code and FLAG_CANCEL_CURRENT give each success notification a
        // fresh PendingIntent rather than reusing an older one's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = generateNotification();
        builder.setContentTitle("Update Ready");
        builder.setContentIntent(pendingIntent);
        builder.setDefaults( Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_RESULT_ID, builder.build());
    }

    private void showErrorNotification() {
        NotificationCompat.Builder builder = generateNotification();
        builder.setContentTitle("Update download failed.");
        builder.setDefaults( Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_RESULT_ID, builder.build());
        Log.d("Alex", "Show Error");
    }

    /**
     * Builder for the progress notifications, posted on the "silent_notification_channel" channel
     * ID.
     */
    private NotificationCompat.Builder generateSilentNotification() {
        return new NotificationCompat.Builder(this, "silent_notification_channel")
                .setContentTitle("Downloading Update")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setSmallIcon(android.R.drawable.ic_dialog_info);
    }

    /**
     * Builder for the result notifications, posted on "default_notification_channel" with
     * DEFAULT_ALL set by the callers.
     */
    private NotificationCompat.Builder generateNotification() {
        return new NotificationCompat.Builder(this, "default_notification_channel")
                .setContentTitle("Downloading Update")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setSmallIcon(android.R.drawable.ic_dialog_info);
    }

    private void updateProgress(Long progress, Long max) {
        // Reuses the progress parameter to hold a percentage, e.g. 2048 of 8192 bytes gives 25. A
        // max of zero or less gives 0 with an indeterminate bar.
        progress = max > 0 ? (long)(((double)progress / (double)max) * 100) : 0L;
        Log.d("UpdateService", "Progress: "+ progress + "%");
        NotificationCompat.Builder builder = generateSilentNotification();
        builder.setProgress(100, progress.intValue(), max <= 0);
        notificationManager.notify(NOTIFICATION_DOWNLOADING_ID, builder.build());
    }
}
