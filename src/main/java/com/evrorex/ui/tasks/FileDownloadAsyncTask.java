package com.evrorex.ui.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.Gravity;

import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.listeners.ProgressListener;

import java.lang.ref.WeakReference;

public class FileDownloadAsyncTask extends InlineAsyncTask {
    private ProgressDialog progressDialog;
    /**
     * Held weakly so the task does not keep the activity alive. Once it is collected, no dialog is
     * shown and remote URLs produce a null path.
     */
    private WeakReference<BaseActivity> baseActivityReference;
    private String url;
    private String extension;
    private OnEndProgressCallBackListener endProgressCallBackListener;

    public FileDownloadAsyncTask(BaseActivity activity, String url, String extension, @Nullable OnEndProgressCallBackListener endProgressCallBackListener) {
        this.baseActivityReference = new WeakReference<>(activity);
        this.url = url;
        this.extension = extension;
        this.endProgressCallBackListener = endProgressCallBackListener;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        BaseActivity baseActivity = baseActivityReference.get();
        if (baseActivity != null) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(baseActivity);
                progressDialog.setMessage(ConfigHelper.localize("retrieving_information_message"));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The maximum of 100 matches the percentage values passed to progressUpdate,
                // including the 100 sent for file-provider hits.
                progressDialog.setMax(100);
                progressDialog.setCancelable(false);
                if (progressDialog.getWindow() != null)
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
            }

            if (progressDialog != null)
                progressDialog.show();
        }
    }

    protected void onPostExecute(Object result) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the dialog is no longer attached to a window
            }
        }

        // Called whether or not a path was obtained; the result is not inspected here.
        if (endProgressCallBackListener != null)
            endProgressCallBackListener.onProgressEnd();
    }

    @Override
    protected Object doInBackground(Void... params) {
        String pathToDownloadedFile = null;
        if (url.startsWith("cache://") || url.startsWith("support://")) {
            String documentsPath = IOHelper.getInternalDirectory();
            String fileName = url;
            fileName = fileName.replace("cache://", "");
            fileName = fileName.replace("support://", "");
            if (fileName != null && fileName.contains("?"))
                fileName = fileName.substring(0, fileName.indexOf("?"));
            pathToDownloadedFile = documentsPath + "/" + fileName;
        } else {
            BaseActivity baseActivity = baseActivityReference.get();
            if (baseActivity != null) {
                pathToDownloadedFile = downloadFile(baseActivity, url, new ProgressListener() {
                    @Override
                    public void progressUpdate(int progress) {
                        // Called from the download with percentage values and sets them on the
                        // dialog created in onPreExecute.
                        progressDialog.setProgress(progress);
                    }
                });
            }
        }
        return pathToDownloadedFile;
    }

    /**
     * Uses the extension given to the constructor. A non-null file-provider URI short-circuits the
     * download: progress jumps to 100 and its encoded path is returned. Otherwise
     * IOHelper.saveFile writes to the path ShareHelper derives and returns its result.
     */
    public String downloadFile(Context context, String url, ProgressListener progressListener) {
        String filePath;
        Uri fileProviderUri = ShareHelper.getFileProviderPath(context, url, extension);
        if (fileProviderUri != null) {
            if (progressListener != null)
                progressListener.progressUpdate(100);
            filePath = fileProviderUri.getEncodedPath();
        } else {
            filePath = IOHelper.saveFile(url, ShareHelper.getDownloadedPath(context, url, extension), progressListener);
        }

        return filePath;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Returns null once the activity has been garbage collected.
     */
    BaseActivity getBaseActivityReference() {
        return baseActivityReference.get();
    }

    public String getUrl() {
        return url;
    }

    public OnEndProgressCallBackListener getEndProgressCallBackListener() {
        return endProgressCallBackListener;
    }

    String getExtension() {
        return extension;
    }
}
