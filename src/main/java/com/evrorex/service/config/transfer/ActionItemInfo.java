package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * One choice of a prompt: the label shown, its icon name and the action run when it is picked.
 * Items come from a button's "items" in the config or from a promptoptions action.
 */
public class ActionItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private String icon;
    private String action;

    public ActionItemInfo() {
    }

    public ActionItemInfo(String label, String icon, String action) {
        this.label = label;
        this.icon = icon;
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public String getAction() {
        return action;
    }
}
