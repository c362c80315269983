// Stand-in for Google Play services' Api: play-services-base is not usable here (it brings
// androidx). An API that a GoogleApiClient is built with; the client refuses calls of the others.
package com.google.android.gms.common.api;

public final class Api {
}
