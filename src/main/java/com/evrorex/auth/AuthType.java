package com.evrorex.auth;

/**
 * Kinds of login a provider uses. OAuth2Model turns the two OAuth2 kinds into its token flow.
 */
public enum AuthType {
    OAuth2ImplicitGrant,
    OAuth2AuthorizationCode
}
