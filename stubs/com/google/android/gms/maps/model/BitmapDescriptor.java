// Stand-in for Google Maps' BitmapDescriptor: play-services-maps brings androidx and needs the
// Play services host program, neither usable here. Holds the marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
