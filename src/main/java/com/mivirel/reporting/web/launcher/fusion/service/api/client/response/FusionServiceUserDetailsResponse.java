/*
 * Holds one user entry read by Jackson, keeping only its GUID and Username and skipping any other
 * keys the JSON carries.
 */
package com.mivirel.reporting.web.launcher.fusion.service.api.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One item of the Fusion HCM userAccounts answer; its GUID leads to the SCIM user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FusionServiceUserDetailsResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The JSON keys are capitalised, so each field needs its name given explicitly; a missing key
     * leaves the field null.
     */
    @JsonProperty("GUID")
    private String guid;

    @JsonProperty("Username")
    private String username;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return "FusionServiceUserDetailsResponse [guid=" + guid + ", username=" + username + "]";
    }
}
