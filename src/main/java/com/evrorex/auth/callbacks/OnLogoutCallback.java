/*
 * Argument-free listener that AuthProvider.doLogoutCallback invokes when one is set.
 */
package com.evrorex.auth.callbacks;

public interface OnLogoutCallback {
    void callback();
}
