/*
 * Gives subclasses two steps against a SAML IdP's REST service, and both read the base URL from
 * the "url" property. getAccessToken builds a Basic header from the client id and secret and
 * trades it for a token. getIdPUsersList calls it first, then sends that token as a Bearer header
 * to fetch users page by page. Each request builds its client through createService from the
 * parent class. An I/O failure or a non-2xx reply is turned into a RestConnectionException.
 */
package com.mivirel.reporting.security.saml.service.impl;

import com.mivirel.reporting.security.saml.service.client.IdPUser;
import com.mivirel.reporting.security.saml.service.client.IdPUsersListDto;
import com.mivirel.reporting.security.saml.service.client.SAMLIDCSSyncServiceClient;
import com.mivirel.reporting.service.rest.client.AbstractRestServiceGenerator;
import com.mivirel.reporting.service.rest.client.AccessTokenRequest;
import com.mivirel.reporting.service.rest.client.AccessTokenResponse;
import com.mivirel.reporting.service.rest.client.RestConnectionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * base service to get an access token and the user list from the SAML IdP
 */
public abstract class AbstractSAMLSyncService extends AbstractRestServiceGenerator {
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSAMLSyncService.class);

  /**
   * creates the sync service client for the given base url
   */
  private SAMLIDCSSyncServiceClient getClient(final String url) {
    return createService(SAMLIDCSSyncServiceClient.class, url);
  }

  /**
   * Reads grantType, scope, clientId, clientSecret and url from the properties map; a blank id or
   * secret fails before any request is sent.
   */
  protected AccessTokenResponse getAccessToken(Map<String, Object> properties) throws RestConnectionException, IOException {
    LOGGER.info("Invoking access token retrieval rest service client");
    AccessTokenRequest accessTokenRequest = new AccessTokenRequest();
    accessTokenRequest.setGrantType((String)properties.get("grantType"));
    accessTokenRequest.setScope((String)properties.get("scope"));
    accessTokenRequest.setClientId((String)properties.get("clientId"));
    accessTokenRequest.setClientSecret((String)properties.get("clientSecret"));

    if (StringUtils.isBlank(accessTokenRequest.getClientSecret()) || StringUtils.isBlank(accessTokenRequest.getClientId())) {
      LOGGER.warn("Client id or client secret is required for access token call");
      throw new RestConnectionException("Invalid client credentials");
    }
    // Example: client id "id" and secret "s" give "id:s", which is sent as "Basic aWQ6cw==".
    String credentials = accessTokenRequest.getClientId() + ":" + accessTokenRequest.getClientSecret();
    String basic = "Basic " + Base64.encodeBase64String(credentials.getBytes());
    Call<AccessTokenResponse> response = getClient((String)properties.get("url"))
        .getAccessToken(basic, accessTokenRequest.getGrantType(), accessTokenRequest.getScope());

    Response<AccessTokenResponse> responseData = null;
    try {
      // execute() runs the call synchronously, so this method blocks until the token endpoint
      // answers.
      responseData = response.execute();
    } catch (IOException e) {
      LOGGER.warn("IO exception raised for access token response");
      throw new RestConnectionException("IO failed");
    }
    if (!responseData.isSuccessful()) {
      LOGGER.warn("Getting access token failed");
      // A non-2xx reply uses the error body text as the exception message, or "Unknown error" when
      // there is no body; reading that body can itself throw IOException.
      throw new RestConnectionException(responseData.errorBody() != null ? responseData.errorBody().string() : "Unknown error");
    }
    LOGGER.info("Recieved access token");
    return responseData.body();
  }

  /**
   * fetches the IdP users of the configured service provider
   * @param properties
   * @param attributes
   * @param active
   * @param authorityId
   * @return
   * @throws RestConnectionException
   * @throws IOException
   */
  protected List<IdPUser> getIdPUsersList(Map<String, Object> properties, List<String> attributes, boolean active, Long authorityId)
      throws RestConnectionException, IOException {
    List<IdPUser> idPUsers = null;
    String serviceProviderId = null;

    // With no attributes given, only "active" is requested; a supplied list is joined with commas,
    // so ["a","b"] becomes "a,b".
    if (CollectionUtils.isEmpty(attributes)) {
      attributes = Arrays.asList("active");
    }
    if (properties != null) {
      serviceProviderId = (String)properties.get("serviceProviderId");
      LOGGER.debug("Service provider id : [{}] configured in SAML authority properties for auth id : [{}]", serviceProviderId, authorityId);
    }

    // The token is fetched once and reused for every page request in the loop below.
    String bearerToken = "Bearer " + getAccessToken(properties).getAccess_token();
    // Example: service provider "sp1" with active true gives the filter groups.value eq "sp1" and
    // active eq true.
    String filter = "groups.value eq \"" + serviceProviderId + "\" and active eq " + active;
    LOGGER.debug("Prepared filter for SAML sync service is : [{}] of auth id : [{}]", filter, authorityId);
    // Pages of at most 1000 users are requested, starting at index 1, until an empty or a short
    // page is returned.
    int startIndex = 1;
    // Trace: with 2500 matching users, requests start at 1, 1001 and 2001 and return 1000, 1000
    // and 500 users; the short third page ends the loop with 2500 collected. With exactly 1000
    // users, the second request at 1001 comes back empty and ends it.
    while (true) {
      Call<IdPUsersListDto> usersData = getClient((String)properties.get("url")).getIdPUsersList(bearerToken, String.join(",", attributes),
          1000, startIndex, filter);
      Response<IdPUsersListDto> users = null;
      try {
        users = usersData.execute();
        LOGGER.debug("User list from SAML sync service executed of auth id : [{}]", authorityId);
      } catch (IOException e) {
        LOGGER.warn("IO exception raised for user list response");
        throw new RestConnectionException("IO failed");
      }

      if (!users.isSuccessful()) {
        LOGGER.warn("User list request call not successful of auth id : [{}]", authorityId);
        throw new RestConnectionException(users.errorBody() != null ? users.errorBody().string() : "Unknown error");
      }
      LOGGER.warn("User list request call is successful of auth id : [{}]", authorityId);
      IdPUsersListDto idPUsersListDto = users.body();
      LOGGER.info("User list response body prepared for data retrieval of auth id : [{}]", authorityId);
      List<IdPUser> page = idPUsersListDto.getResources();
      if (page == null || page.isEmpty()) {
        // When the very first page is null or empty, that page itself is returned, so callers get
        // null or an empty list rather than a new list.
        if (idPUsers == null) {
          idPUsers = page;
        }
        break;
      }
      if (idPUsers == null) {
        idPUsers = new ArrayList<>();
      }
      idPUsers.addAll(page);
      if (page.size() < 1000) {
        break;
      }
      // The next start index moves on by the page size, which here is always 1000 because shorter
      // pages have already left the loop.
      startIndex += page.size();
    }
    LOGGER.info("Users list prepared from SAML sync service for authority id : [{}]", authorityId);
    return idPUsers;
  }
}
