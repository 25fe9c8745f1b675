package com.mivirel.reporting.domain.security;

public class MenuItem extends com.mivirel.reporting.domain.AbstractAuditingEntity {
}
