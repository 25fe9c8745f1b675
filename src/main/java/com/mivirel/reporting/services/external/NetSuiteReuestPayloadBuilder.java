package com.mivirel.reporting.services.external;

public class NetSuiteReuestPayloadBuilder {
	private static NetSuiteReuestPayload netSuiteReuestPayload;

	public static NetSuiteReuestPayload newInstance(final String nsServerUrl) {
		netSuiteReuestPayload = new NetSuiteReuestPayload(nsServerUrl);
		return netSuiteReuestPayload;
	}

	/**
	 * Returns the instance from the latest newInstance call by any caller, or null before the
	 * first one.
	 */
	public static NetSuiteReuestPayload build() {
		return netSuiteReuestPayload;
	}
}
