// Stand-in for Google Maps' OnMapReadyCallback: play-services-maps brings androidx and needs the
// Play services host program, neither usable here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
