package com.mivirel.reporting.domain;

public class ScheduleCalendar extends AbstractAuditingEntity {
}
