// Stand-in for Google Maps' Marker: play-services-maps brings androidx and needs the Play services
// host program, neither usable here. A marker GoogleMap.addMarker placed; the code uses it as a
// map key, so it keeps identity equality.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
