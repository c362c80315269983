package com.evrorex.consent;

/**
 * Consent purposes the app asks for before a feature runs. The name is the consent key.
 */
public enum ConsentScope {
    LOCATION,
    CHAT
}
