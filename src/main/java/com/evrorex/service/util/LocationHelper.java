package com.evrorex.service.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evrorex.ui.framework.Session;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.geojson.LngLatAlt;

public class LocationHelper {

    private static LocationHelper instance = new LocationHelper();

    protected LocationHelper() {
    }

    /**
     * Singleton method for usage.
     */
    public static LocationHelper getInstance() {
        return instance;
    }

    /**
     * Get the last known location of the user, taken from the first provider
     * that has one.
     */
    public Location getLocation() {
        Context c = Session.getInstance().getApplicationContext();
        LocationManager service = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        Location loc = null;
        List<String> providers = service.getAllProviders();
        for (String prov : providers) {
            try {
                loc = service.getLastKnownLocation(prov);
            }catch (SecurityException ex) {
                ex.printStackTrace();
                // No access granted to gps or network based location
            }
            if (loc != null) {
                break;
            }
        }
        return loc;
    }

    /**
     * Coordinates returned from render map is thrown into a generic LngLatAlt. In order to use it
     * for polygons in google maps it needs to be converted into a LatLng.
     */
    public List<LatLng> convertCoords(List<LngLatAlt> coords) {
        List<LatLng> latLngs = new ArrayList<>();
        for (LngLatAlt c : coords) {
            latLngs.add(new LatLng(c.getLatitude(), c.getLongitude()));
        }
        return latLngs;
    }

    /**
     * Returns true if <code>location</code> is contained inside the polygon defined by
     * <code>list</code>, false otherwise.
     * The polygon vertices are linearly connected in the order they are passed in.
     * The polygon will be automatically "closed".
     */
    public boolean containsCoord(List<LngLatAlt> list, Location location) {
        // Strategy here is to get the slope of all the edges and if they intersect.
        boolean res = false;
        if (location == null) {
            return res;
        }
        LngLatAlt the_last = list.get(list.size() - 1);
        double testX = location.getLongitude();
        double testY = location.getLatitude();
        for (LngLatAlt the : list) {
            double X1 = the_last.getLongitude();
            double X2 = the.getLongitude();
            double delta = X2 - X1;
            if (Math.abs(delta) > 180.0) {
                if (testX > 0) {
                    while (X1 < 0) X1 += 360;
                    while (X2 < 0) X2 += 360;
                } else {
                    while (X1 > 0) X1 -= 360;
                    while (X2 > 0) X2 -= 360;
                }
                delta = X2 - X1;
            }
            if ((X1 <= testX && X2 > testX) || (X1 >= testX && X2 < testX)) {
                double grad = (the.getLatitude() - the_last.getLatitude()) / delta;
                double intersectAtLat = the_last.getLatitude() + ((testX - X1) * grad);
                if (intersectAtLat > testY) {
                    res = !res;
                }
            }
            the_last = the;
        }
        return res;
    }

    public static int getBoundsZoomLevel(LatLngBounds bounds, int mapWidthPx, int mapHeightPx) {
        return getBoundsZoomLevel(bounds.northeast, bounds.southwest, mapWidthPx, mapHeightPx);
    }

    public static int getBoundsZoomLevel(LatLng latLngTopLeft, LatLng latLngBottomRight, int mapWidthPx, int mapHeightPx) {

        double latFraction = (latRad(latLngTopLeft.latitude) - latRad(latLngBottomRight.latitude)) / Math.PI;
        double tempLng = latLngTopLeft.longitude - latLngBottomRight.longitude;
        if (tempLng < 0) {
            tempLng = tempLng + 360;
        }

        double lngFraction = tempLng / 360;
        double latZoom = zoom(mapHeightPx, WORLD_DIM_PX, latFraction);
        double lngZoom = zoom(mapWidthPx, WORLD_DIM_PX, lngFraction);
        double zoom = Math.min(Math.min(latZoom, lngZoom), ZOOM_MAX);

        return (int) zoom;
    }

    private static double latRad(double lat) {
        double sinRes = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1.0 + sinRes) / (1.0 - sinRes)) / 2.0;
        double yRet = Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2.0;
        return yRet;
    }

    private static double zoom(double mapPx, double worldPx, double fraction) {
        return Math.log(mapPx / worldPx / fraction) / Math.log(2);
    }

    private static final int ZOOM_MAX = 21;

    // Width and height of the world map in pixels at zoom level 0
    private static final double WORLD_DIM_PX = 256;


}
