/*
 * Looks up a user on the remote Fusion API in two HTTP calls through a Retrofit client. A search
 * on user accounts by username yields a GUID, and a second call fetches the SCIM user record for
 * that GUID. Subclasses call getFusionUserByUsername with a base URL and a complete Authorization
 * header value; the GUID lookup is private and reached only from there. Both calls turn IO
 * failures and non-success status codes into RestConnectionException.
 */
package com.mivirel.reporting.web.launcher.fusion.service;

import com.mivirel.reporting.service.rest.client.AbstractRestServiceGenerator;
import com.mivirel.reporting.service.rest.client.RestConnectionException;
import com.mivirel.reporting.web.launcher.fusion.service.api.client.FusionUserAPIServiceClient;
import com.mivirel.reporting.web.launcher.fusion.service.api.client.response.FusionServiceUserDetailsInfoResponse;
import com.mivirel.reporting.web.launcher.fusion.service.api.client.response.FusionServiceUserDetailsListResponse;
import com.mivirel.reporting.web.launcher.fusion.service.api.client.response.FusionServiceUserDetailsResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public abstract class AbstractFusionService extends AbstractRestServiceGenerator  {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFusionService.class);

    private FusionUserAPIServiceClient getFusionUserServiceClient(final String url) {
        // createService comes from AbstractRestServiceGenerator and is called for every request,
        // with the given base URL.
        return createService(FusionUserAPIServiceClient.class, url);
    }

    protected FusionServiceUserDetailsInfoResponse getFusionUserByUsername(final String url, final String token, final String username) throws RestConnectionException, IOException {

        FusionServiceUserDetailsInfoResponse detailsInfoResponse = null;

        // The q filter is the literal text Username= followed by the username exactly as given.
        String query = "Username=" + username;

        //Retrieve the Fusion user data
        Call<FusionServiceUserDetailsListResponse> call = getFusionUserServiceClient(url).getFusionUserByUsername(token,true, query);

        Response<FusionServiceUserDetailsListResponse> responseData = null;

        try {
            // execute runs the request synchronously on the calling thread.
            responseData = call.execute();
        } catch (IOException e) {
            LOGGER.error("IO exception raised while getting user deatils response", e);
            throw new RestConnectionException("IO failed");
        }

        if (!responseData.isSuccessful()) {
            LOGGER.warn("User details response failed");
            // A non-2xx reply uses the error body text as the message. Reading that body can
            // itself throw IOException, which the method declares.
            throw new RestConnectionException(responseData.errorBody()!=null ? responseData.errorBody().string() : "Unknown error");
        }

        FusionServiceUserDetailsListResponse detailsListResponse = responseData.body();
        if (detailsListResponse != null) {
            List<FusionServiceUserDetailsResponse> fusionServiceUserDetailsResponses = detailsListResponse.getItems();
            if (CollectionUtils.isNotEmpty(fusionServiceUserDetailsResponses)) {
                // Only the first matching account is used and any further items are ignored. The
                // result stays null when the body is absent, the item list is null or empty, or
                // the first item is null.
                FusionServiceUserDetailsResponse detailsResponse = fusionServiceUserDetailsResponses.get(0);
                if(detailsResponse != null) {
                    //Retrieve the Fusion user data using GUID and Bearer token
                    detailsInfoResponse = getFusionUserByGUID(url, token, detailsResponse.getGuid());
                }
            }
        }

        // This logs the search body, not the GUID record being returned.
        LOGGER.info("Recieved fusion user details response : [{}]", responseData.body());
        return detailsInfoResponse;
    }

    private FusionServiceUserDetailsInfoResponse getFusionUserByGUID(final String url, final String token, final String guid) throws RestConnectionException, IOException {

        // The error handling matches the username search. The parsed body is returned as is and
        // can be null on a success reply with no content.
        Call<FusionServiceUserDetailsInfoResponse> call = getFusionUserServiceClient(url).getFusionUserByGUID(token, guid);

        Response<FusionServiceUserDetailsInfoResponse> responseData = null;

        try {
            responseData = call.execute();
        } catch (IOException e) {
            LOGGER.error("IO exception raised while getting user deatils response", e);
            throw new RestConnectionException("IO failed");
        }

        if (!responseData.isSuccessful()) {
            LOGGER.warn("User details response failed");
            throw new RestConnectionException(responseData.errorBody() != null ? responseData.errorBody().string() : "Unknown error");
        }

        LOGGER.info("Recieved fusion user details response : [{}]", responseData.body());
        return responseData.body();
    }
}
