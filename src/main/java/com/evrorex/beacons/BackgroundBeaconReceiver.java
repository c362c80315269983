package com.evrorex.beacons;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts BackgroundBeaconService for any broadcast received; the intent's action is never checked.
 */
public class BackgroundBeaconReceiver extends BroadcastReceiver

{

    /**
     * Starts the background beacon service whenever a broadcast is received.
     *
     * @param context The Context in which the receiver is running
     * @param intent  The Intent being received
     */
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {

        // IllegalStateException, which startService can throw when the app may not start a service
        // from the background, and other runtime exceptions are logged as well as checked ones.
        try {
            // Init everything with the context
            Intent backgroundI = new Intent(context, BackgroundBeaconService.class);
            context.startService(backgroundI);
        } catch(IllegalStateException ise) {
            Log.e("BackgroundBeaconReceiver", "Could not start background beacon service", ise);
        }

        // Handle the exception
        catch (RuntimeException e) {
            Log.e("BackgroundBeaconReceiver", "Could not start background beacon service", e);
        }

        catch (Exception e) {
            // Major issue has happened
            Log.e("BackgroundBeaconReceiver", "Expirenced a terrible error " + e.getMessage());
        }

    }


}
