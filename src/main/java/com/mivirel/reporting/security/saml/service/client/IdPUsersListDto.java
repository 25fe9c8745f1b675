package com.mivirel.reporting.security.saml.service.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of the IdP's SCIM user list response; the users are in "Resources".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdPUsersListDto {

  @JsonProperty("Resources")
  private List<IdPUser> resources;

  public List<IdPUser> getResources() {
    return resources;
  }

  public void setResources(List<IdPUser> resources) {
    this.resources = resources;
  }
}
