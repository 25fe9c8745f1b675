/*
 * Enum distinguishing simple from advanced schedules, each with a string value equal to its name.
 */
package com.mivirel.reporting.schedule.enums;

public enum ScheduleType {
	SIMPLE("SIMPLE"),
    ADVANCED("ADVANCED");

    private final String value;

    public String getValue() {
        return this.value;
    }

    ScheduleType(String value) {
        this.value = value;
    }

}
