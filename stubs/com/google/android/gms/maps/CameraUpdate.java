// Stand-in for Google Maps' CameraUpdate: play-services-maps brings androidx and needs the Play
// services host program, neither usable here. Holds the target and zoom the map moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
