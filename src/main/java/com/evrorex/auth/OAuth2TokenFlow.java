package com.evrorex.auth;

/**
 * OAuth2 token flows: the token comes with the redirect (ImplicitGrant) or is exchanged for the
 * returned code (AuthorizationCode).
 */
public enum OAuth2TokenFlow {
    Unknown,
    ImplicitGrant,
    AuthorizationCode
}
