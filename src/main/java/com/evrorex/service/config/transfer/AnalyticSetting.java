package com.evrorex.service.config.transfer;

/**
 * One analytics service from the config's "analytics" list: its type ("piwik" or "flurry") and
 * access values. The apiKey is stored encrypted.
 */
public class AnalyticSetting {

    private String type;
    private String apiKey;
    private String apiSiteId;
    private String apiUrl;

    public AnalyticSetting() {
    }

    public String getType() {
        return type;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSiteId() {
        return apiSiteId;
    }

    public String getApiUrl() {
        return apiUrl;
    }
}
