/*
 * Holds one consent purpose read from JSON by Jackson: its id, name and description. It has
 * read-only getters and no logic.
 */
package com.evrorex.consent;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConsentModel {

    @JsonProperty("consentPurposeId")
    private String consentPurposeId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    public String getConsentPurposeId() {
        return consentPurposeId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

}
