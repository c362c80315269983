/*
 * Base for background HTTP tasks that return a String and show an indeterminate progress dialog on
 * the given activity while running, provided getStatusMessage() is non-empty. The activity is held
 * strongly. An optional CompletionHandler is stored here for subclasses to deliver the response
 * to.
 */
package com.evrorex.service.config;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;

import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.helpers.ConfigHelper;

public abstract class BaseHttpAsyncTask extends AsyncTask<Object, Integer, String> {

    /**
     * Callback that receives the response string; this class only stores it, and subclasses fetch
     * it through getCompletionHandler().
     */
    public interface CompletionHandler {
        void completed(String response);
    }

    /**
     * Used directly as the dialog's context, so it must be non-null whenever a status message
     * causes a dialog to be built.
     */
    private BaseActivity baseActivity;
    private ProgressDialog progressDialog;
    private CompletionHandler completionHandler;

    public BaseHttpAsyncTask(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    @Override
    protected void onPreExecute() {
        // An empty status message means no dialog at all; otherwise the dialog is built once and
        // shown again only when it is hidden.
        if (!ConvertHelper.isEmpty(getStatusMessage())) {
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

                // Cancelling the dialog cancels the task with interruption of its worker thread.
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
     * Only a dialog that exists and is showing gets dismissed, so calling this when no dialog was
     * created does nothing.
     */
    protected void onPostExecute() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    protected CompletionHandler getCompletionHandler() {
        return completionHandler;
    }

    /**
     * May be set to null; getCompletionHandler() returns whatever was last set here.
     */
    public void setCompletionHandler(CompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
    }

    public abstract String getStatusMessage();
}
