/*
 * Builds Retrofit proxies for a service interface and base URL, with Jackson handling bodies. Each
 * createService call makes a new OkHttp client. Its first interceptor is the injected
 * OrbitRetrofitInterceptor, followed by one that sets the User-Agent header.
 */
package com.mivirel.reporting.service.rest.client;

import com.mivirel.reporting.OrbitApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.springframework.beans.factory.annotation.Autowired;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public abstract class AbstractRestServiceGenerator implements RestServiceGenerator{
	
	 @Autowired
	 private OrbitRetrofitInterceptor orbitRetrofitInterceptor;
	
	@Override
	   public <S> S createService(Class<S> serviceClass, final String url) {
			// Application interceptors run in the order they are added, so the logging interceptor
			// sees the request before the User-Agent header is set.
			OkHttpClient httpClient = new OkHttpClient.Builder()
	                .addInterceptor(orbitRetrofitInterceptor)
	                .addInterceptor(chain -> {
	                        Request original = chain.request();

	                        Request request = original.newBuilder()
	                                .header("User-Agent", OrbitApplication.class.getSimpleName())
	                                .build();

	                        return chain.proceed(request);
	                    })
	                .build();
			
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(url + "/")
					.client(httpClient)
					.addConverterFactory(JacksonConverterFactory.create())
					.build();
			return retrofit.create(serviceClass);
	    }

}
