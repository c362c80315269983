/*
 * Holds one beacon's settings, read from JSON through the Jackson field annotations and exposed
 * only through getters. The stored numeric type becomes a BeaconType on each getType call.
 * getBeaconRegion builds an AltBeacon Region from the proximity UUID, major and minor, and keeps
 * it in the region field.
 */
package com.evrorex.beacons.models;

import com.evrorex.beacons.enums.BeaconType;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class BeaconModel {

    /**
     * Has no JSON annotation, so it is not filled from JSON. It stays null until getBeaconRegion
     * first runs, and from then on it holds the Region built from the field values at that moment.
     */
    private Region region;

    @JsonProperty("uuid")
    private UUID uuid;

    @JsonProperty("beaconId")
    private String beaconId;

    @JsonProperty("title")
    private String title;

    /**
     * Raw numeric code. Read it through getType, which converts it with BeaconType.cast on every
     * call and does not cache the result.
     */
    @JsonProperty("type")
    private int type;

    @JsonProperty("proximityUuid")
    private UUID proximityUuid;

    @JsonProperty("major")
    private int major;

    @JsonProperty("minor")
    private int minor;

    @JsonProperty("latitude")
    private double latitude;

    @JsonProperty("longitude")
    private double longitude;

    @JsonProperty("altitude")
    private double altitude;

    @JsonProperty("txPower")
    private int txPower;

    @JsonProperty("powerLevel")
    private int powerLevel;

    public String getBeaconId() {
        return beaconId;
    }

    public String getTitle() {
        return title;
    }


    /**
     * Unlike ConditionModel.getType, nothing is stored here, so each call runs the cast again.
     */
    public BeaconType getType() {
        return BeaconType.cast(type);
    }

    public UUID getUuid() {
        return uuid;
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * Built on first call and cached. It uses proximityUuid, not uuid, with beaconId as the
     * region's unique id and major/minor as the second and third identifiers.
     */
    public Region getBeaconRegion() {

        // Only the first call builds the Region. Later calls return that same instance, so changes
        // made to proximityUuid, major, minor or beaconId after that call never reach it.
        if(region == null) {

            Identifier id = Identifier.fromUuid(proximityUuid);
            Identifier major = Identifier.fromInt(getMajor());
            Identifier minor = Identifier.fromInt(getMinor());

            region = new Region(
                    beaconId,
                    id,
                    major,
                    minor);

        }

        return region;

    }

    public int getTxPower() {
        return txPower;
    }

    public int getPowerLevel() {
        return powerLevel;
    }


}
