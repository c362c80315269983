package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;

/**
 * The auth actions of the settings, keyed by action name (e.g. "login").
 */
public class AuthActionSettings {

    private CompactMap<String, AuthAction> authActions = new CompactMap<String, AuthAction>();

    public AuthActionSettings() {
    }

    public CompactMap<String, AuthAction> getAuthActions() {
        return authActions;
    }
}
