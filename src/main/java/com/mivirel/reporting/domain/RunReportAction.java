package com.mivirel.reporting.domain;

public class RunReportAction extends AbstractAuditingEntity {
}
