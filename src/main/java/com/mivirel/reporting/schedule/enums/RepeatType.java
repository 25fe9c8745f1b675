/*
 * Enum of repeat units from minutes to years with integer codes 1 to 6, where WEEKS is 5, after
 * MONTHS.
 */
package com.mivirel.reporting.schedule.enums;

public enum RepeatType {

    MINUTES (1),
    HOURS (2),
    DAYS  (3),
    MONTHS (4),
    WEEKS (5),
    YEARS (6);

    private final int value;

    public int getValue() {
        return value;
    }

    RepeatType(int value) {
        this.value = value;
    }
}
