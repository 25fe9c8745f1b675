package com.mivirel.reporting.domain;

public class TranslatedLabel extends AbstractAuditingEntity {
}
