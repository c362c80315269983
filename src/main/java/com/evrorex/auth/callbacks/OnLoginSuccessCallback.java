/*
 * Receives the credential and user data that AuthProvider.doSuccessCallback forwards.
 */
package com.evrorex.auth.callbacks;

import com.evrorex.auth.AuthCredential;
import com.evrorex.service.util.CompactMap;

public interface OnLoginSuccessCallback {
    void callback(AuthCredential authCredential, CompactMap<String,Object> userData);
}
