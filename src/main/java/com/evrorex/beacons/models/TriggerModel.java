/*
 * Holds one trigger read from JSON by Jackson: its id, title, frequency, action URL and the list
 * of conditions attached to it. It is read-only through its getters and does no checks or
 * conversion of its own.
 */
package com.evrorex.beacons.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class TriggerModel {

    @JsonProperty("triggerId")
    private String triggerId;

    @JsonProperty("title")
    private String title;

    @JsonProperty("frequency")
    private long frequency;

    /**
     * Jackson leaves this null if the JSON has no conditions key. Callers should expect either
     * null or a list.
     */
    @JsonProperty("conditions")
    private ArrayList<ConditionModel> conditions;

    @JsonProperty("actionUrl")
    private String actionUrl;

    public String getTriggerId() {
        return triggerId;
    }

    public String getTitle() {
        return title;
    }

    public long getFrequency() {
        return frequency;
    }

    /**
     * Returns the stored list itself, so anything a caller adds or removes changes this model.
     */
    public ArrayList<ConditionModel> getConditions() {
        return conditions;
    }

    public String getActionUrl() {
        return actionUrl;
    }

}
