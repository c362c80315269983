package com.evrorex.ui.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evrorex.ui.activities.BaseActivity;

/**
 * Simple message dialogs.
 */
public class AlertBuilder {

    private AlertBuilder() {
    }

    /**
     * Shows the message with a single OK button that closes the dialog. Must be called on the UI
     * thread.
     */
    public static void messageBox(BaseActivity baseActivity, String message) {
        AlertDialog ad = new AlertDialog.Builder(baseActivity).create();
        ad.setCancelable(true);
        ad.setMessage(message);
        ad.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.show();
    }
}
