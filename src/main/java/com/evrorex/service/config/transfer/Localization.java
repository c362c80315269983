package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

/**
 * The localized texts of the app: the culture name and the texts keyed by name.
 */
public class Localization {

    private String culture;
    /**
     * Kept as a raw map: callers read it as a map of strings and also hand it to templates as
     * template data.
     */
    @SuppressWarnings("rawtypes")
    private CompactMap values = new CompactMap();

    public Localization() {
    }

    public String getCulture() {
        return culture;
    }

    @SuppressWarnings("rawtypes")
    public CompactMap getValues() {
        return values;
    }
}
