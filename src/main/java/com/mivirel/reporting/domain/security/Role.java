package com.mivirel.reporting.domain.security;

public class Role extends com.mivirel.reporting.domain.AbstractAuditingEntity {
}
