package com.mivirel.reporting.remote.services;

/**
 * Keys of the run parameters that OrbitRestServerService.getRunId stores for a publisher run and
 * generatePublisherReport reads back.
 */
public enum PublisherReportActionAttributeType {
	CLIENT_QUERY_MODEL("clientQueryModel"),
	TEMPLATE_ID("templateId"),
	OUTPUT_TYPE("outputType"),
	PROCESS_ID("processId"),
	OUTPUTFILE_PATH("outputFilePath");

	private final String value;

	PublisherReportActionAttributeType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
