/*
 * Holds one feed slider section's settings as a plain bean; the modules list starts empty and is
 * handed out as is, so callers fill it through getModules.
 */
package com.evrorex.service.util.feedslider;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a feed slider: heading, jump index label, item cap, optional sorter and its
 * modules.
 */
public class FeedSliderModuleGroup {

    private String heading;
    private String jumpIndex;
    private int maxItems;
    private String sorter;
    /**
     * Boxed, so it stays null when no order is given, which is distinct from false.
     */
    private Boolean sorterAsc;
    private List<FeedSliderModule> modules = new ArrayList<FeedSliderModule>();

    public FeedSliderModuleGroup() {
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getJumpIndex() {
        return jumpIndex;
    }

    public void setJumpIndex(String jumpIndex) {
        this.jumpIndex = jumpIndex;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public String getSorter() {
        return sorter;
    }

    public Boolean isSorterAsc() {
        return sorterAsc;
    }

    /**
     * Returns the group's own list, not a copy: adding or removing here changes this group.
     */
    public List<FeedSliderModule> getModules() {
        return modules;
    }
}
