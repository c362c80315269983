/*
 * Listener given an access token and a boxed lifetime in seconds, which may be null.
 */
package com.evrorex.auth.callbacks;

public interface OnOAuth2GotAccessToken
{
    void callback(String accessToken, Double expiresInSeconds);
}
