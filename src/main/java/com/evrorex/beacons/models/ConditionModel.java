/*
 * Holds one trigger condition read from JSON: a numeric type code and up to four string
 * parameters. The type and the first two parameters can also be read in converted form. Each of
 * these three converted values is worked out on first use and then kept in an unannotated field,
 * so the raw values are parsed only once.
 */
package com.evrorex.beacons.models;

import com.evrorex.beacons.enums.TriggerConditionType;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ConditionModel {

    @JsonProperty("conditionId")
    private String conditionId;

    @JsonProperty("title")
    private String title;

    @JsonProperty("type")
    private int type;

    @JsonProperty("parameter1")
    private String parameter1;

    @JsonProperty("parameter2")
    private String parameter2;

    @JsonProperty("parameter3")
    private String parameter3;

    @JsonProperty("parameter4")
    private String parameter4;

    /**
     * These three are caches, not JSON properties. Each stays null until its getter fills it.
     */
    private Long param1;
    private Long param2;
    private TriggerConditionType conditionType;

    public String getConditionId() {
        return conditionId;
    }

    public String getTitle() {
        return title;
    }

    public TriggerConditionType getType() {
        if(conditionType == null) {
            // A null result from the cast is not kept, so the cast is tried again on the next
            // call.
            conditionType = TriggerConditionType.cast(type);
        }

        return conditionType;
    }

    public Long getParameter1Long() {
        if(param1 == null) {
            // Long.parseLong throws NumberFormatException if the string is null or not a whole
            // number. For example "300" gives 300L, while "3.5" throws. The cache is assigned only
            // when parsing succeeds, so a failed parse is retried on the next call.
            param1 = Long.parseLong(getParameter1());
        }

        return param1;
    }

    public Long getParameter2Long() {
        if(param2 == null) {

            param2 = Long.parseLong(getParameter2());
        }

        return param2;
    }

    /**
     * Parameters three and four have no numeric form here, so callers get them only as strings.
     */
    public String getParameter1() {
        return parameter1;
    }

    public String getParameter2() {
        return parameter2;
    }

    public String getParameter3() {
        return parameter3;
    }

    public String getParameter4() {
        return parameter4;
    }
}
