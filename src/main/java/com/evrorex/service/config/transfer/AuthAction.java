package com.evrorex.service.config.transfer;

/**
 * Settings of one auth action (e.g. "login"): the auth type, the session timeout in minutes and
 * the response key that holds the user name.
 */
public class AuthAction {

    private String authType;
    private int timeout;
    private String usernameParameter;

    public AuthAction() {
    }

    public String getAuthType() {
        return authType;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUsernameParameter() {
        return usernameParameter;
    }
}
