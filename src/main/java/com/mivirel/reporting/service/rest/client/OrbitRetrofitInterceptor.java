/*
 * An OkHttp interceptor that logs each request's encoded URL path and the response that follows.
 * It turns a failed call's IOException into the unchecked RestConnectionException, keeping the
 * original as the cause. AbstractRestServiceGenerator adds it to every client it builds.
 */
package com.mivirel.reporting.service.rest.client;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OrbitRetrofitInterceptor implements Interceptor {
	private static final Logger LOGGER = LoggerFactory.getLogger(OrbitRetrofitInterceptor.class);

	@Override
	public Response intercept(final Chain chain) throws IOException {
		Response resp = null;
		Request request = chain.request();
		String path = request.url().encodedPath();
        LOGGER.info("Request URL path : [{}]", path);

        // The wrapping lets callers catch a runtime exception instead of a checked one.
        try{
			resp = chain.proceed(request);
        }catch(IOException ex){
        	throw new RestConnectionException("Rest connection failure.", ex);
        }

		LOGGER.info("Returning response : [{}]", resp);
		return resp;
	}
	
}
