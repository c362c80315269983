package com.evrorex.service.util;

import com.evrorex.service.config.transfer.Settings;
import com.evrorex.ui.framework.Session;

import java.util.Map;

/**
 * Stores values into the global generic dictionary of the loaded config, where templates
 * (feed URLs, actions, filters) read them.
 */
public class PresetHelper {

    private static PresetHelper instance = new PresetHelper();

    private PresetHelper() {
    }

    public static PresetHelper getInstance() {
        return instance;
    }

    /**
     * Adds or replaces one value. Nothing is stored while no config is loaded.
     */
    public void addPreset(String key, String value) {
        if (key == null || Session.getInstance().getConfig() == null) {
            return;
        }
        Settings settings = Session.getInstance().getConfig().getSettings();
        if (settings != null && settings.getGenericDictionary() != null) {
            settings.getGenericDictionary().put(key, value);
        }
    }

    /**
     * Copies every entry, so the caller may clear its map afterwards.
     */
    public void addPresetMap(Map<String, String> presets) {
        if (presets == null) {
            return;
        }
        for (Map.Entry<String, String> entry : presets.entrySet()) {
            addPreset(entry.getKey(), entry.getValue());
        }
    }
}
