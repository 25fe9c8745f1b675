/*
 * Contract for producing a Retrofit proxy of a service interface bound to a base URL.
 */
package com.mivirel.reporting.service.rest.client;

public interface RestServiceGenerator {
	<S> S createService(Class<S> serviceClass, final String url);
}
