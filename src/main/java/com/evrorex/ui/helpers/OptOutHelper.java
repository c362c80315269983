/*
 * Asks the user once whether to take updates and reports the stored choice to a callback. The
 * question appears only when the configuration's settings enable "allowUpdateOptOut" and no answer
 * is yet stored under "updateOptOut". Otherwise the action runs at once. Once an answer is saved,
 * later calls skip the dialog.
 */
package com.evrorex.ui.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.framework.Session;

public class OptOutHelper {

    private static final String UPDATE_OPT_OUT = "updateOptOut";

    public static void verifyOptOut(Context context, final OptOutAction action) {

        String updateOptOut = IOHelper.getSharedPreferences(UPDATE_OPT_OUT, "");
        boolean allowUpdateOptOut = false;

        if(Session.getInstance().getConfig() != null &&
                Session.getInstance().getConfig().getSettings() != null &&
                Session.getInstance().getConfig().getSettings().getGenericDictionary() != null &&
                ConvertHelper.stringToBoolean("" + Session.getInstance().getConfig().getSettings().getGenericDictionary().get("allowUpdateOptOut"), false)){

            allowUpdateOptOut = true;
        }

        if(allowUpdateOptOut){
            if(updateOptOut.trim().length() == 0){
                AlertDialog ad = new AlertDialog.Builder(context).create();
                // With the dialog not cancelable, the action runs only after a button press, which
                // happens after verifyOptOut has already returned.
                ad.setCancelable(false);
                ad.setMessage(ConfigHelper.localize("updates_are_available_would_message"));
                ad.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // OK stores "false", so accepting updates means not opted out.
                        IOHelper.writeSharedPreferences(UPDATE_OPT_OUT, "false");
                        if(action != null)
                            action.execute(isOptOut());
                    }
                });
                ad.setButton(DialogInterface.BUTTON_NEGATIVE, ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel stores "true", which isOptOut reads as opted out.
                        IOHelper.writeSharedPreferences(UPDATE_OPT_OUT, "true");
                        if(action != null)
                            action.execute(isOptOut());
                    }
                });
                ad.show();
            }
            else{
                if(action != null)
                    action.execute(isOptOut());
            }
        }
        else{
            if(action != null)
                action.execute(isOptOut());
        }
    }

    public static boolean isOptOut(){
        // Returns true only when the stored text is "true" in any letter case. An unset or empty
        // value gives false.
        return "true".equalsIgnoreCase(IOHelper.getSharedPreferences(UPDATE_OPT_OUT, ""));
    }
}
