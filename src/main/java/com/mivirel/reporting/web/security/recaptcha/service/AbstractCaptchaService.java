/*
 * Base class that verifies a captcha token over HTTP. It builds a CaptchaAPIServiceClient for a
 * given base URL through the inherited createService, runs the call synchronously, and turns
 * network failures and non-success statuses into RestConnectionException.
 */
package com.mivirel.reporting.web.security.recaptcha.service;

import com.mivirel.reporting.service.rest.client.AbstractRestServiceGenerator;
import com.mivirel.reporting.service.rest.client.RestConnectionException;
import com.mivirel.reporting.web.security.recaptcha.api.CaptchaAPIServiceClient;
import com.mivirel.reporting.web.security.recaptcha.api.response.CaptchaServiceResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public abstract class AbstractCaptchaService extends AbstractRestServiceGenerator
{

    private static final Logger log = LoggerFactory.getLogger(AbstractCaptchaService.class);

    /**
     * A client is requested from createService on every validation.
     */
    private CaptchaAPIServiceClient getCaptchaServiceClient(final String url)
    {
        return createService(CaptchaAPIServiceClient.class, url);
    }

    protected CaptchaServiceResponse getCaptchaValidationResponse(final String url, final String secret, final String response, final String remoteip) throws RestConnectionException, IOException
    {
        Call<CaptchaServiceResponse> call = getCaptchaServiceClient(url).validateCaptchaResponse(secret, response, remoteip);

        Response<CaptchaServiceResponse> responseData = null;
        try
        {
            // execute() blocks the calling thread until the server answers or the connection
            // fails.
            responseData = call.execute();
        }
        catch (IOException e)
        {
            log.warn("IO exception raised for validating captcha token response");
            throw new RestConnectionException("IO failed");
        }

        // A non-2xx status is reported with the error body text, or with Unknown error when there
        // is no body; reading that body can itself throw IOException, which is why the method
        // declares it.
        if (!responseData.isSuccessful())
        {
            log.warn("Validating captcha token response failed");
            throw new RestConnectionException(responseData.errorBody() != null ? responseData.errorBody().string() : "Unknown error");
        }
        log.info("Recieved captcha token validation response : [{}]", responseData.body());
        return responseData.body();
    }
}
