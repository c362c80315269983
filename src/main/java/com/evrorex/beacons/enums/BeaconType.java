/*
 * Maps integer beacon type codes to enum constants, e.g. code 1 gives iBeacon.
 */
package com.evrorex.beacons.enums;

/**
 * An enumeration of supported beacon types.
 * */
public enum BeaconType {

    Unknown(0),
    iBeacon(1);

    private final int code;

    BeaconType(int code) {
        this.code = code;
    }

    public static BeaconType cast(int code) {
        for(BeaconType type : BeaconType.values()) {
            if(type.code == code) {
                return type;
            }
        }
        // Any unmatched code, such as 7, yields Unknown rather than null.
        return Unknown;
    }

}
