package com.evrorex.service.config.transfer;

import java.util.List;

/**
 * A named set of bar buttons from the settings' "buttonSettings".
 */
public class ButtonSet {

    private String name;
    private List<ButtonInfo> buttonConfiguration;

    public ButtonSet() {
    }

    public String getName() {
        return name;
    }

    public List<ButtonInfo> getButtonConfiguration() {
        return buttonConfiguration;
    }
}
