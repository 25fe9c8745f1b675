package com.mivirel.reporting.security;

import java.util.HashMap;
import java.util.Map;

/**
 * A role as an outside authority reports it. authRoleKey identifies it within the authorization
 * (authId) and is what the synced Orbit role is matched on.
 */
public class AuthorityRole {

    private String name;
    private String description;
    private String authRoleKey;
    /** Id of the AuthorityDetail (authorization) the role came from. */
    private Long authId;
    private Map<String, Object> additionalInfo = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthRoleKey() {
        return authRoleKey;
    }

    public void setAuthRoleKey(String authRoleKey) {
        this.authRoleKey = authRoleKey;
    }

    public Long getAuthId() {
        return authId;
    }

    public void setAuthId(Long authId) {
        this.authId = authId;
    }

    public Map<String, Object> getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(Map<String, Object> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public String toString() {
        return "AuthorityRole [name=" + name + ", authRoleKey=" + authRoleKey + ", authId=" + authId + "]";
    }
}
