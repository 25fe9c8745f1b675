package com.mivirel.reporting.domain;

public class JdbcDriverInfo extends AbstractAuditingEntity {
}
