/*
 * Contract for web-service handlers: untyped request in, untyped result out;
 * GenerateReportSecurityToken casts to its own request type.
 */
package com.mivirel.reporting.services;

public interface IOrbitWebServiceFactory {

	public Object getWebService(Object request);
	
}
