/*
 * A Spring-managed Retrofit callback for AccessTokenResponse calls that logs a fixed message on
 * success and on failure, reading neither the response nor the error.
 */
package com.mivirel.reporting.service.rest.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Service
public class AccessTokenResponseCallBack implements Callback<AccessTokenResponse>{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AccessTokenResponseCallBack.class);
	
	@Override
	public void onResponse(Call<AccessTokenResponse> call, Response<AccessTokenResponse> response) {
		// Retrofit calls this for every HTTP response, including error statuses.
		LOGGER.info("Response recieved");
	}

	@Override
	public void onFailure(Call<AccessTokenResponse> call, Throwable t) {
		LOGGER.info("Request failed");
	}

}
