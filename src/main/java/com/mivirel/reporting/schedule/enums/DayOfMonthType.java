/*
 * Enum of day-of-month positions mapped to integer codes, where FIFTH carries 7, after LAST at 5
 * and EVERY at 6.
 */
package com.mivirel.reporting.schedule.enums;

public enum DayOfMonthType {
    FIRST(1),
    SECOND(2),
    THIRD(3),
    FOURTH(4),
    LAST(5),
    EVERY(6),
    FIFTH(7);

    private final int value;

    public int getValue() {
        return value;
    }

    DayOfMonthType(int value) {
        this.value = value;
    }
}
