/*
 * Retrofit client for the captcha verification endpoint.
 */
package com.mivirel.reporting.web.security.recaptcha.api;

import com.mivirel.reporting.web.security.recaptcha.api.response.CaptchaServiceResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CaptchaAPIServiceClient
{
    /**
     * Sends secret, response and remoteip as a form-encoded POST body; the returned Call does
     * nothing until it is executed.
     */
    @FormUrlEncoded
    @POST("/recaptcha/api/siteverify")
    Call<CaptchaServiceResponse> validateCaptchaResponse(@Field("secret") String secret,
            @Field("response") String response,
            @Field("remoteip") String remoteip);
}
