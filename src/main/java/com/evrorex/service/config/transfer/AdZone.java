package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * A place in the app where ads show (e.g. "bottomBanner", "navBox"), with its ad units. The
 * current tier and last refresh time are kept while the app runs.
 */
public class AdZone {

    private String zoneKey;
    private String creativeType;
    private List<AdUnit> units = new ArrayList<AdUnit>();
    private boolean enabled;
    private int currentTier;
    private double refreshRate;
    private long lastRefreshMillis;

    public AdZone() {
    }

    public String getZoneKey() {
        return zoneKey;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public List<AdUnit> getUnits() {
        return units;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCurrentTier() {
        return currentTier;
    }

    public void setCurrentTier(int currentTier) {
        this.currentTier = currentTier;
    }

    public double getRefreshRate() {
        return refreshRate;
    }

    public long getLastRefreshMillis() {
        return lastRefreshMillis;
    }

    public void setLastRefreshMillis(long lastRefreshMillis) {
        this.lastRefreshMillis = lastRefreshMillis;
    }
}
