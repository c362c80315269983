package com.evrorex.service.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the app's analytics to Flurry. Flurry measures the device, location, IP address and
 * user agent itself, so those setters have nothing to pass on.
 */
public class FlurryProvider implements AnalyticsProvider {

    private final String apiKey;
    private final Context context;

    /**
     * Initializes the Flurry agent for the given key.
     * @param apiKey - the Flurry API key of the app
     * @param context - the application context
     */
    public FlurryProvider(String apiKey, Context context) {
        this.apiKey = apiKey;
        this.context = context;
        new FlurryAgent.Builder().build(context, apiKey);
    }

    public String getApiKey() {
        return apiKey;
    }

    @Override
    public void startSession(Context context) {
        FlurryAgent.onStartSession(context != null ? context : this.context);
    }

    @Override
    public void endSession(Context context) {
        FlurryAgent.onEndSession(context != null ? context : this.context);
    }

    @Override
    public void logEvent(Context context, String category, String action, Map<String, String> data) {
        logEvent(context, category, action, null, null, data);
    }

    @Override
    public void logEvent(Context context, String category, String action, String name, Map<String, String> data) {
        logEvent(context, category, action, name, null, data);
    }

    /**
     * The event is named "category:action", e.g. "Share:Initiated"; name and value travel as the
     * parameters "Name" and "Value" beside the data.
     */
    @Override
    public void logEvent(Context context, String category, String action, String name, Integer value, Map<String, String> data) {
        Map<String, String> params = copy(data);
        if (name != null) {
            params.put("Name", name);
        }
        if (value != null) {
            params.put("Value", value.toString());
        }
        FlurryAgent.logEvent(category + ":" + action, params);
    }

    @Override
    public void logDownload(Context context, String url, Map<String, String> data) {
        Map<String, String> params = copy(data);
        params.put("Url", url);
        FlurryAgent.logEvent("Download", params);
    }

    @Override
    public void logModuleViewEvent(Context context, String moduleName, Map<String, String> data) {
        FlurryAgent.logEvent(moduleName, copy(data));
    }

    @Override
    public void logDetailViewEvent(Context context, String detailName, Map<String, String> data) {
        FlurryAgent.logEvent(detailName, copy(data));
    }

    /**
     * Flurry counts screens itself; nothing to send.
     */
    @Override
    public void logPageViewedEvent() {
    }

    @Override
    public void setDeviceMetrics(int screenWidth, int screenHeight) {
    }

    @Override
    public void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    @Override
    public void setIpAddress(String ipAddress) {
    }

    @Override
    public void setUserAgent(String userAgent) {
    }

    @Override
    public void setUserCoordinates(String latitude, String longitude) {
    }

    @Override
    public void setUserCountry(String country) {
        FlurryAgent.addSessionProperty("Country", country);
    }

    @Override
    public void setUserCity(String city) {
        FlurryAgent.addSessionProperty("City", city);
    }

    private static Map<String, String> copy(Map<String, String> data) {
        return data != null ? new HashMap<String, String>(data) : new HashMap<String, String>();
    }
}
