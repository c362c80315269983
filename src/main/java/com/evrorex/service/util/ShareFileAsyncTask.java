package com.evrorex.service.util;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;

import java.lang.ref.WeakReference;

/**
 * Downloads a document (unless a copy from the last hour is cached) and offers it to other apps
 * through the share chooser, e.g. to mail or print a PDF.
 */
public class ShareFileAsyncTask extends InlineAsyncTask {

    private final WeakReference<BaseActivity> baseActivityReference;
    private final String url;
    private final String extension;
    private final String title;
    private final String subject;
    private ProgressDialog progressDialog;

    /**
     * @param url the document to share
     * @param extension the file extension with its dot, e.g. ".pdf"; it also picks the MIME type
     * @param title sent as the share's title and text
     * @param subject sent as the share's subject
     */
    public ShareFileAsyncTask(BaseActivity baseActivity, String url, String extension, String title, String subject) {
        this.baseActivityReference = new WeakReference<>(baseActivity);
        this.url = url;
        this.extension = extension;
        this.title = title;
        this.subject = subject;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        BaseActivity baseActivity = baseActivityReference.get();
        if (baseActivity != null) {
            progressDialog = new ProgressDialog(baseActivity);
            progressDialog.setMessage(ConfigHelper.localize("retrieving_information_message"));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            if (progressDialog.getWindow() != null)
                progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.show();
        }
    }

    /**
     * @return the FileProvider URI of the local copy, or null when it could not be downloaded
     */
    @Override
    protected Object doInBackground(Void... params) {
        BaseActivity baseActivity = baseActivityReference.get();
        if (baseActivity == null) {
            return null;
        }
        String path = ShareHelper.getDownloadedPath(baseActivity, url, extension);
        if (!ShareHelper.fileExistsAndCurrent(path)) {
            IOHelper.saveFile(url, path, null);
        }
        return ShareHelper.getFileProviderPath(baseActivity, url, extension);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the dialog is no longer attached to a window
            }
        }
        BaseActivity baseActivity = baseActivityReference.get();
        if (baseActivity == null) {
            return;
        }
        if (result == null) {
            NotificationHelper.longToast(ConfigHelper.localize("technical_difficulties_message"));
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(ShareHelper.getMimeShareType(extension));
        shareIntent.putExtra(Intent.EXTRA_STREAM, (Uri) result);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        baseActivity.startActivity(Intent.createChooser(shareIntent, ConfigHelper.localize("share_using_message")));
    }
}
