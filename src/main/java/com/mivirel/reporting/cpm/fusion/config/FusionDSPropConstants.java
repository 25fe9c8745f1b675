/*
 * Declares four string constants: two service endpoint keys plus a web-content server name and
 * security group key.
 */
package com.mivirel.reporting.cpm.fusion.config;

public interface FusionDSPropConstants {

	String REPORT_SERVICE_ENDPOINT = "fusion-report-service-endpoint";
    String SCHEDULE_SERVICE_ENDPOINT = "fusion-schedule-service-endpoint";
    String WEBCONTENT_SERVER_NAME = "fusion-webcontent-server-name";
    String WEBCONTENT_SECURITY_GROUP = "fusion-webcontent-security-group";

}
