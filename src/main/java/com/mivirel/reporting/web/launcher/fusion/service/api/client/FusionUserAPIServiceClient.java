/*
 * Retrofit interface for the two user lookups. The token argument is sent verbatim as the
 * Authorization header, so callers must include the scheme prefix.
 */
package com.mivirel.reporting.web.launcher.fusion.service.api.client;

import com.mivirel.reporting.web.launcher.fusion.service.api.client.response.FusionServiceUserDetailsInfoResponse;
import com.mivirel.reporting.web.launcher.fusion.service.api.client.response.FusionServiceUserDetailsListResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface FusionUserAPIServiceClient {
    /**
     * The leading slash makes Retrofit resolve this path from the host root, discarding any path
     * part of the base URL.
     */
    @GET("/hcmRestApi/resources/11.13.18.05/userAccounts")
    Call<FusionServiceUserDetailsListResponse> getFusionUserByUsername(@Header("Authorization") String token, @Query("onlyData") boolean onlyData, @Query("q") String query);

    @GET("/hcmRestApi/scim/Users/{guid}")
    Call<FusionServiceUserDetailsInfoResponse> getFusionUserByGUID(@Header("Authorization") String token, @Path("guid") String guid);
}
