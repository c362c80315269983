/*
 * Listener receiving a token url and an authorization code as strings.
 */
package com.evrorex.auth.callbacks;

public interface OnLoginStartCallback {
    void callback(String token_url, String authorization_code);
}
