package com.mivirel.reporting.domain;

public class ExcelRun extends AbstractAuditingEntity {
}
