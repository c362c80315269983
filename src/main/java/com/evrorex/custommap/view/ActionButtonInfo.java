package com.evrorex.custommap.view;

import android.content.Context;

import com.evrorex.custommap.map.Exhibitor;

/**
 * One choice of the booth popover on the floor map: its label and the action code MapActivity
 * runs for the booth (1 cancel, 2 details, 3/4 add/remove bookmark, 5/6 add/remove visited).
 */
public class ActionButtonInfo {

    private Exhibitor exhibitor;
    private String label;
    private int action;

    public ActionButtonInfo(Context context, Exhibitor exhibitor, String label, int action) {
        this.exhibitor = exhibitor;
        this.label = label;
        this.action = action;
    }

    public Exhibitor getExhibitor() {
        return exhibitor;
    }

    public int getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }
}
