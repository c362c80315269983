package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

/**
 * One login provider from the config's "authProviders" list: its id, its type (which provider
 * class handles it) and its provider settings.
 */
public class AuthProviderModel {

    private String providerId;
    private String type;
    private CompactMap<String, Object> settings;

    public AuthProviderModel() {
    }

    public String getProviderId() {
        return providerId;
    }

    public String getType() {
        return type;
    }

    public CompactMap<String, Object> getSettings() {
        return settings;
    }
}
