/*
 * Contract each analytics back end implements: session start and end, several event-logging forms,
 * and setters for user and device details. An implementation may pass these details on or ignore
 * them, as FlurryProvider does with coordinates and IP address.
 */
package com.evrorex.service.util;

import android.content.Context;

import java.util.Map;

/**
 * An analytics service the app reports to. AnalyticsHelper keeps one per configured service and
 * hands every call to all of them.
 */
public interface AnalyticsProvider {

    void startSession(Context context);

    void endSession(Context context);

    void logEvent(Context context, String category, String action, Map<String, String> data);

    void logEvent(Context context, String category, String action, String name, Map<String, String> data);

    /**
     * The fullest logEvent form; FlurryProvider routes both shorter ones here with null name and
     * value.
     */
    void logEvent(Context context, String category, String action, String name, Integer value, Map<String, String> data);

    void logDownload(Context context, String url, Map<String, String> data);

    void logModuleViewEvent(Context context, String moduleName, Map<String, String> data);

    void logDetailViewEvent(Context context, String detailName, Map<String, String> data);

    /**
     * Unlike the other logging calls, it takes no context, name or data.
     */
    void logPageViewedEvent();

    void setDeviceMetrics(int screenWidth, int screenHeight);

    void setUserId(String userId);

    void setIpAddress(String ipAddress);

    void setUserAgent(String userAgent);

    void setUserCoordinates(String latitude, String longitude);

    void setUserCountry(String country);

    void setUserCity(String city);
}
