package com.mivirel.reporting.domain.security;

public class Group extends com.mivirel.reporting.domain.AbstractAuditingEntity {
}
