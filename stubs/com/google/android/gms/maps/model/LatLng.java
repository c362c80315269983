// Stand-in for Google Maps' LatLng: play-services-maps brings androidx and needs the Play services
// host program, neither usable here. A point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
