package com.mivirel.reporting.domain.security;

public class MetaObjectSecurity extends com.mivirel.reporting.domain.AbstractAuditingEntity {
}
