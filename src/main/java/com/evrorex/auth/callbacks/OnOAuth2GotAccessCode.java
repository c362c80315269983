/*
 * Listener handed a single code string.
 */
package com.evrorex.auth.callbacks;

public interface OnOAuth2GotAccessCode
{
    void callback(String code);
}
