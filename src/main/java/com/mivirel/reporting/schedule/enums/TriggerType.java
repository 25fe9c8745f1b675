package com.mivirel.reporting.schedule.enums;

/**
 * The kind of Quartz trigger a schedule builds. Stored by constant name (Schedule.trigger_type).
 * OTHER stands for a trigger of a class none of the builders makes.
 */
public enum TriggerType {
	RUN_NOW,
	CRON,
	SIMPLE,
	CALENDAR,
	CALENDAR_INTERVAL,
	OTHER
}
