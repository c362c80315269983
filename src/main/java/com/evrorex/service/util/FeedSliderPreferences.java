package com.evrorex.service.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed slider choices the user saved: the route ids of the modules switched on.
 */
public class FeedSliderPreferences {

    private List<String> list = new ArrayList<String>();

    public FeedSliderPreferences() {
    }

    public List<String> getList() {
        return list;
    }
}
