/*
 * Plain enum of the lifecycle states a schedule can be recorded in.
 */
package com.mivirel.reporting.schedule.enums;

public enum ScheduleState {
FINISHED,CREATED,PAUSED,WAITING,ERROR, EXECUTING, UNSCHEDULED, MISSFIRED, EDITED;
}
