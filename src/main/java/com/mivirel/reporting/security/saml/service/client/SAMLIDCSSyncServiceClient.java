/*
 * Declares the Retrofit calls used to sync users from a SAML IdP: a form-encoded POST that trades
 * client credentials for an access token, and a GET that pages through the admin user list under a
 * filter.
 */
package com.mivirel.reporting.security.saml.service.client;

import com.mivirel.reporting.service.rest.client.AccessTokenResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * the client to sync saml idps
 */
public interface SAMLIDCSSyncServiceClient {
  /**
   * get access token
   * @param authorization
   * @param grantType
   * @param scope
   * @return
   */
  @FormUrlEncoded
  @POST("oauth2/v1/token")
  Call<AccessTokenResponse> getAccessToken(@Header("Authorization") String authorization, @Field("grant_type") String grantType,
      @Field("scope") String scope);

  /**
   * Requests one page of users, at most count entries from the startIndex offset, narrowed by the
   * filter expression and limited to the comma-joined attributes.
   */
  @GET("admin/v1/Users")
  Call<IdPUsersListDto> getIdPUsersList(@Header("Authorization") String authorization, @Query("attributes") String attributes,
      @Query("count") int count, @Query("startIndex") int startIndex, @Query("filter") String filter);
}
