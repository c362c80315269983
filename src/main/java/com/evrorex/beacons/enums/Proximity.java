/*
 * Classifies a beacon distance into a proximity category with an integer code.
 */
package com.evrorex.beacons.enums;

/**
 * An enumeration of proximity categories, each covering
 * a range of beacon distances.
 * */
public enum Proximity {

    CLProximityUnknown(-1, -1, 0),
    CLProximityImmediate(0, 1, 1),
    CLProximityNear(1, 3, 2),
    CLProximityFar(3, 1000000, 3);

    private final double min_distance;
    private final double max_distance;
    public final int code;


    Proximity(double min_distance, double max_distance, int code) {
        this.min_distance = min_distance;
        this.max_distance = max_distance;
        this.code = code;
    }

    /**
     * Checks constants in declaration order with inclusive bounds, so shared edges go to the
     * nearer category: 1.0 gives Immediate, 3.0 Near; unmatched distances like 2000000 give
     * Unknown.
     */
    public static Proximity cast(double distance) {
        for(Proximity type : Proximity.values()) {
            if(type.min_distance <= distance && type.max_distance >= distance)  {
                return type;
            }
        }
        return CLProximityUnknown;
    }
}
