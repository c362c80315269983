/*
 * Argument-free listener that AuthProvider exposes through getCancelCallback.
 */
package com.evrorex.auth.callbacks;

public interface OnLoginCancelCallback {
    void callback();
}
