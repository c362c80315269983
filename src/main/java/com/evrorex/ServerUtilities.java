package com.evrorex;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.UUIDGenerator;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;

import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to communicate with the push server.
 */
public final class ServerUtilities {

    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random RANDOM = new Random();

    // Whether the device registration reached the server
    private static boolean serverNotified = false;

    /**
     * Register this account/device pair within the server.
     */
    @TargetApi(9)
    public static boolean register(final Context context, String senderId, String regId, String platform) {

        // A null or blank id returns false before any message or network call.
        if (regId == null || regId.trim().length() == 0) return false;
        Log.i(CommonUtilities.TAG, "registering device");

        String serverUrl = ConfigHelper.getApiUrl(Session.getInstance().getApplicationContext()) + "/push/register";
        String pushAppId = Session.getInstance().getApplicationContext().getString(R.string.server_app_id);

        // Waits start between 2000 and 2999 ms and double after each failed attempt. Example with
        // 2500: 2500, 5000, 10000 and 20000 ms between five attempts, about 37.5 s in all.
        long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);

        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple
        // times.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            // Each attempt rebuilds the payload and shows "attempt i of MAX_ATTEMPTS".
            Log.d(CommonUtilities.TAG, "Attempt #" + i + " to register");
            try {
                CommonUtilities.displayMessage(context, context.getString(
                        R.string.server_registering, i, MAX_ATTEMPTS), "");
                // Post registration values to web server

                DeviceRegistration device = new DeviceRegistration();
                device.setAppCode(pushAppId);
                device.setAppID(ConfigService.getPackageAppId());
                device.setDeviceName(android.os.Build.MODEL);
                device.setDeviceOS(android.os.Build.VERSION.RELEASE);
                device.setDeviceType(android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT);
                device.setEnabled(true);
                // Register sends an installation id, unregister does not.
                device.setInstallationId(UUIDGenerator.getInstallationId());
                device.setPackage(Session.getInstance().getApplicationContext().getPackageName());
                device.setPlatform(platform);
                device.setRegistrationID(regId);
                device.setSenderID(senderId);
                // Register always sends sandbox false. Unregister derives it from the package
                // name.
                device.setSandbox(false);

                try {
                    // A failed locale lookup is only logged. Registration continues with the empty
                    // default locale.
                    Localization l = ConfigService.getInstance().getLocalization(
                            false, null, null);

                    if (l != null && l.getCulture() != null && l.getCulture().length() > 0) {
                        device.setLocale(l.getCulture());
                    }
                } catch (Exception ex) {
                    Log.d(CommonUtilities.TAG, "Failed to register device locale");
                }

                // post throws IOException when the request fails.
                String response = post(serverUrl, device);

                //Parse response
                if (response != null && !response.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(response);

                        // The session push id is replaced only by a present, non-empty
                        // publicDeviceId. Malformed JSON leaves it as it was.
                        if (json.has("publicDeviceId")) {
                            String publicDeviceId = json.getString("publicDeviceId");

                            if (publicDeviceId != null && !publicDeviceId.isEmpty()) {
                                Session.getInstance().setPushRegId(publicDeviceId);
                            }
                        }
                    } catch (JSONException e) {
                        //We eat the exception on purpose
                    }
                }
                //End response parsing

                serverNotified = true;
                // Reached whenever post returns, whatever the body contained.
                String message = context.getString(R.string.server_registered);
                CommonUtilities.displayMessage(context, message, "");
                return true;
            } catch (IOException e) {
                // Here we are simplifying and retrying on any error; in a real
                // application, it should retry only on unrecoverable errors
                // (like HTTP error code 503).
                Log.e(CommonUtilities.TAG, "Failed to register on attempt " + i, e);
                // No sleep follows the final attempt.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(CommonUtilities.TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - stop retrying.
                    Log.d(CommonUtilities.TAG, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag for the caller and returns without showing the
                    // failure message.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        // Shown after every attempt has failed, with the attempt count.
        String message = context.getString(R.string.server_register_error,
                MAX_ATTEMPTS);
        CommonUtilities.displayMessage(context, message, "");
        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    static void unregister(final Context context, String senderId, String regId, String platform) {
        // One attempt only, with no retry. serverNotified is left unchanged.
        Log.i(CommonUtilities.TAG, "unregistering device");

        String serverUrl = ConfigHelper.getApiUrl(Session.getInstance().getApplicationContext()) + "/push/unregister";
        String pushAppId = Session.getInstance().getApplicationContext().getString(R.string.server_app_id);

        try {
            DeviceRegistration device = new DeviceRegistration();
            device.setAppCode(pushAppId);
            device.setAppID(ConfigService.getPackageAppId());
            device.setDeviceName(android.os.Build.MODEL);
            device.setDeviceOS(android.os.Build.VERSION.RELEASE);
            device.setDeviceType(android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT);
            device.setEnabled(false);
            device.setPackage(Session.getInstance().getApplicationContext().getPackageName());
            device.setPlatform(platform);
            device.setRegistrationID(regId);
            device.setSenderID(senderId);
            // Sandbox is true only when the package name equals "com.evrorex", ignoring case.
            device.setSandbox("com.evrorex".equalsIgnoreCase(Session.getInstance().getApplicationContext()
                    .getPackageName()));

            post(serverUrl, device);

            String message = context.getString(R.string.server_unregistered);
            CommonUtilities.displayMessage(context, message, "");
        } catch (IOException e) {
            String message = context.getString(R.string.server_unregister_error,
                    e.getMessage());
            CommonUtilities.displayMessage(context, message, "");
        }
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @return the server's response.
     */
    private static String post(String endpoint, DeviceRegistration o)
            throws IOException {
        // Failures are logged and rethrown here as IOException, so callers can retry or report.
        Log.v(CommonUtilities.TAG, "Calling " + endpoint);

        String response = "";

        try {
            response = HttpClientHelper.getInstance().getDataAsStringPost(endpoint, o.toCompactMap());

            Log.d("register", response);
        } catch (Exception ex) {
            Log.e("register", ex.getMessage(), ex);
            throw new IOException(ex.getMessage(), ex);
        }

        // getDataAsStringPost answers "" when the request fails.
        if (response == null || response.isEmpty()) {
            throw new IOException("No response from " + endpoint);
        }

        return response;
    }

    /**
     * Returns whether the server is notified.
     *
     * @return True if the server was notified. False otherwise
     */
    public static boolean isServerNotified() {
        // A static field, so the flag lasts only for the process and starts as false after a
        // restart.
        return serverNotified;
    }

    /**
     * Sets the server notified.
     *
     * @param serverNotified True if the server was notified. False otherwise
     */
    public static void setServerNotified(boolean serverNotified) {
        ServerUtilities.serverNotified = serverNotified;
    }
}
