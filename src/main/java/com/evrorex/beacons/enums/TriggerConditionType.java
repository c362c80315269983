/*
 * Maps integer condition type codes to enum constants used when evaluating triggers.
 */
package com.evrorex.beacons.enums;

/**
 * An enumeration of possible trigger condition types.
 * */
public enum TriggerConditionType {

    Unknown(0),
    BetweenDateTime(100),
    BetweenTime(101),
    BeaconProximity(200),
    TriggerHappened(300);


    private final int code;

    TriggerConditionType(int code) {
        this.code = code;
    }

    /**
     * Linear scan over values; a code like 102 that matches no constant returns Unknown, not null.
     */
    public static TriggerConditionType cast(int code) {
        for(TriggerConditionType type : TriggerConditionType.values()) {
            if(type.code == code) {
                return type;
            }
        }
        return Unknown;
    }

}
