package com.mivirel.reporting.security.saml.service.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One user resource of the IdP's SCIM user list (admin/v1/Users).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdPUser {

  private String userName;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }
}
