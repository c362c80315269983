/*
 * Argument-free listener interface with a single callback method.
 */
package com.evrorex.auth.callbacks;

public interface OnAffinityAuthGotAccessToken
{
    void callback();
}
