/*
 * Enum of recurrence kinds, from repeating or one-off to calendar and interval based, mapped to
 * integer codes 1 to 5.
 */
package com.mivirel.reporting.schedule.enums;

public enum RecurenceType {

        REPEAT (1),
        NEVER_REPEAT(2),
        CALENDAR(3),
        SIMPLE_REPEAT(4),
        INTERVAL_REPEAT(5);

        private final int value;

        public int getValue() {
            return value;
        }

    RecurenceType(int value) {
            this.value = value;
        }
}
