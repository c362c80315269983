// Stand-in for Google Play services' ConnectionResult: Play services (an on-device host program)
// is not here, so only the status code the code compares against is kept.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
