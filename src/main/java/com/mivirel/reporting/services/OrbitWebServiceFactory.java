/*
 * Maps a web-service type name to the handler that serves it.
 */
package com.mivirel.reporting.services;

public interface OrbitWebServiceFactory {

	IOrbitWebServiceFactory getWebService(String wsType);

}
