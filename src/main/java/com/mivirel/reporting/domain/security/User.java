package com.mivirel.reporting.domain.security;

public class User extends com.mivirel.reporting.domain.AbstractAuditingEntity {
}
