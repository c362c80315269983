/*
 * Base for background tasks that produce a FeedInfo and tie progress display to a weakly held
 * activity. A task shows an indeterminate, non-cancelable progress dialog before running, but only
 * when no completion listener was supplied. If a listener was supplied, it is told when progress
 * ends instead. Every UI step first checks that the activity is still alive. Subclasses supply the
 * status message, and onPostExecute() or dismissProgress() ends the progress.
 */
package com.evrorex.service.config;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.helpers.ConfigHelper;

import java.lang.ref.WeakReference;

public abstract class BaseAsyncTask extends AsyncTask<Object, Integer, FeedInfo> {

    /**
     * Held weakly so that the running task does not keep the activity from being garbage
     * collected; get() may return null at any time.
     */
    protected WeakReference<BaseActivity> baseActivityWeakReference;
    /**
     * When non-null, this replaces the dialog: onPreExecute shows nothing, and dismissProgress
     * notifies this listener instead.
     */
    private OnEndProgressCallBackListener endProgressCallBackListener;
    /**
     * Created lazily on the first qualifying onPreExecute and reused after that; stays null when
     * no dialog was wanted.
     */
    private ProgressDialog progressDialog;

    public BaseAsyncTask(WeakReference<BaseActivity> baseActivity, OnEndProgressCallBackListener endProgressCallBackListener) {
        baseActivityWeakReference = baseActivity;
        this.endProgressCallBackListener = endProgressCallBackListener;
    }

    @Override
    protected void onPreExecute() {
        BaseActivity baseActivity = baseActivityWeakReference.get();
        // A dialog appears only when the activity is still alive, getStatusMessage() is non-empty
        // and no listener was given; otherwise nothing is shown.
        if (baseActivity != null && !ConvertHelper.isEmpty(getStatusMessage()) && endProgressCallBackListener == null) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(baseActivity);
                progressDialog.setTitle(ConfigHelper.localize("working_prompt_message"));
                progressDialog.setMessage(getStatusMessage());
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                if (progressDialog.getWindow() != null) {
                    progressDialog
                            .getWindow()
                            .setGravity(Gravity.CENTER);
                }

                // Cancelling the dialog cancels the task with interruption, so doInBackground may
                // stop partway through.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }

                });
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * This is a no-argument overload, so it never sees the FeedInfo result; it only ends progress.
     */
    public void onPostExecute() {
        dismissProgress();
    }

    protected void dismissProgress() {
        BaseActivity baseActivity = baseActivityWeakReference.get();
        if (baseActivity != null) {
            // Dismissal is skipped while the activity is finishing, but the listener below is
            // still notified. If the activity has already been collected, neither step runs.
            if (progressDialog != null && progressDialog.isShowing() && !baseActivity.isFinishing()) {
                progressDialog.dismiss();
            }
            if (endProgressCallBackListener != null) {
                endProgressCallBackListener.onProgressEnd();
            }
        }
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public abstract String getStatusMessage();
}
