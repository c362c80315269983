// Stand-in for Google Play services' Scope: play-services-base is not usable here (it brings
// androidx). The OAuth scope a client asks for; there is no Google sign-in here to grant it.
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
