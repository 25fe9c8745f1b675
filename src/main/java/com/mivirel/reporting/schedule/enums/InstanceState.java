/*
 * Two-state enum marking an instance as active or inactive.
 */
package com.mivirel.reporting.schedule.enums;

public enum InstanceState {
    ACTIVE,INACTIVE;
}
