package com.evrorex.service.config.transfer;

/**
 * One ad of an ad zone: which provider serves it, its size, how often it is picked (frequency)
 * within its tier, and whether it failed since the zone was last refreshed.
 */
public class AdUnit {

    private String provider;
    private String providerId;
    private String type;
    private String title;
    private String unitId;
    private String width;
    private String height;
    private String actionUrl;
    private double frequency;
    private int tier;
    private boolean enabled;
    private boolean failed;

    public AdUnit() {
    }

    public String getProvider() {
        return provider;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public double getFrequency() {
        return frequency;
    }

    public int getTier() {
        return tier;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
