package com.mivirel.reporting.services.external;

public class NetSuiteReuestPayloadBuilder {
	private static final ThreadLocal<NetSuiteReuestPayload> netSuiteReuestPayload = new ThreadLocal<>();

	public static NetSuiteReuestPayload newInstance(final String nsServerUrl) {
		netSuiteReuestPayload.set(new NetSuiteReuestPayload(nsServerUrl));
		return netSuiteReuestPayload.get();
	}

	/**
	 * Returns the instance from the latest newInstance call on the calling thread, or null before
	 * its first one.
	 */
	public static NetSuiteReuestPayload build() {
		return netSuiteReuestPayload.get();
	}
}
