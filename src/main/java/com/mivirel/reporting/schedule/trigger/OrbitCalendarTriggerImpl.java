package com.mivirel.reporting.schedule.trigger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.quartz.Calendar;
import org.quartz.CronTrigger;
import org.quartz.ScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.impl.triggers.CoreTrigger;

/**
 * The {@link OrbitCalendarTrigger} that OrbitCalendarScheduleBuilder builds: it fires on each of
 * its dates (kept in ascending order) that lies between the start and end time and is not
 * excluded by the trigger's Quartz calendar, and never otherwise.
 */
public class OrbitCalendarTriggerImpl extends AbstractTrigger<OrbitCalendarTrigger> implements OrbitCalendarTrigger, CoreTrigger {

	private static final long serialVersionUID = 1L;

	private List<OrbitCalendarDate> dates = new ArrayList<>();
	private TimeZone timeZone;
	private Date startTime;
	private Date endTime;
	private Date nextFireTime;
	private Date previousFireTime;

	public OrbitCalendarTriggerImpl() {
		super();
	}

	@Override
	public List<OrbitCalendarDate> getDates() {
		return dates;
	}

	@Override
	public void setDates(List<OrbitCalendarDate> dates) {
		this.dates = dates;
	}

	/**
	 * The JVM default zone when none is set.
	 */
	@Override
	public TimeZone getTimeZone() {
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		return timeZone;
	}

	@Override
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	public Date getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(Date startTime) {
		if (startTime == null) {
			throw new IllegalArgumentException("Start time cannot be null");
		}
		if (endTime != null && endTime.before(startTime)) {
			throw new IllegalArgumentException("End time cannot be before start time");
		}
		this.startTime = startTime;
	}

	@Override
	public Date getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(Date endTime) {
		if (endTime != null && startTime != null && endTime.before(startTime)) {
			throw new IllegalArgumentException("End time cannot be before start time");
		}
		this.endTime = endTime;
	}

	@Override
	public Date getNextFireTime() {
		return nextFireTime;
	}

	@Override
	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	@Override
	public Date getPreviousFireTime() {
		return previousFireTime;
	}

	@Override
	public void setPreviousFireTime(Date previousFireTime) {
		this.previousFireTime = previousFireTime;
	}

	/**
	 * The first date strictly after the given time (now when null) that is not before the start
	 * time and not after the end time, or null when there is none.
	 */
	@Override
	public Date getFireTimeAfter(Date afterTime) {
		if (afterTime == null) {
			afterTime = new Date();
		}
		if (startTime != null && startTime.after(afterTime)) {
			afterTime = new Date(startTime.getTime() - 1L);
		}
		if (endTime != null && afterTime.compareTo(endTime) >= 0) {
			return null;
		}
		Date fireTime = OrbitCalendarTriggerUtils.getDateAfter(dates, afterTime);
		if (fireTime != null && endTime != null && fireTime.after(endTime)) {
			return null;
		}
		return fireTime;
	}

	/**
	 * The last date not after the end time, or null when that date is before the start time.
	 */
	@Override
	public Date getFinalFireTime() {
		if (dates.isEmpty()) {
			return null;
		}
		Date finalTime = OrbitCalendarTriggerUtils.getLastItem(dates);
		if (endTime != null && finalTime.after(endTime)) {
			finalTime = OrbitCalendarTriggerUtils.getDateBefore(dates, endTime);
		}
		if (finalTime != null && startTime != null && finalTime.before(startTime)) {
			return null;
		}
		return finalTime;
	}

	@Override
	public boolean mayFireAgain() {
		return getNextFireTime() != null;
	}

	@Override
	public Date computeFirstFireTime(Calendar calendar) {
		nextFireTime = getFireTimeAfter(new Date(getStartTime().getTime() - 1L));
		nextFireTime = skipExcluded(nextFireTime, calendar);
		return nextFireTime;
	}

	@Override
	public void triggered(Calendar calendar) {
		previousFireTime = nextFireTime;
		nextFireTime = skipExcluded(getFireTimeAfter(nextFireTime), calendar);
	}

	@Override
	public void updateAfterMisfire(Calendar cal) {
		int instr = getMisfireInstruction();
		if (instr == Trigger.MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY) {
			return;
		}
		if (instr == MISFIRE_INSTRUCTION_SMART_POLICY) {
			instr = MISFIRE_INSTRUCTION_FIRE_ONCE_NOW;
		}
		if (instr == MISFIRE_INSTRUCTION_DO_NOTHING) {
			setNextFireTime(skipExcluded(getFireTimeAfter(new Date()), cal));
		} else if (instr == MISFIRE_INSTRUCTION_FIRE_ONCE_NOW) {
			setNextFireTime(new Date());
		}
	}

	/**
	 * The dates are a finite list, so skipping the excluded ones always ends.
	 */
	@Override
	public void updateWithNewCalendar(Calendar calendar, long misfireThreshold) {
		nextFireTime = skipExcluded(getFireTimeAfter(previousFireTime), calendar);
	}

	@Override
	protected boolean validateMisfireInstruction(int misfireInstruction) {
		return misfireInstruction >= Trigger.MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY
				&& misfireInstruction <= MISFIRE_INSTRUCTION_DO_NOTHING;
	}

	/**
	 * Rebuilds this trigger's schedule: its dates, time zone and misfire instruction.
	 */
	@Override
	public ScheduleBuilder<OrbitCalendarTrigger> getScheduleBuilder() {
		OrbitCalendarScheduleBuilder builder = OrbitCalendarScheduleBuilder.withdates(new ArrayList<>(dates)).inTimeZone(getTimeZone());
		switch (getMisfireInstruction()) {
		case Trigger.MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY:
			builder.withMisfireHandlingInstructionIgnoreMisfires();
			break;
		case CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING:
			builder.withMisfireHandlingInstructionDoNothing();
			break;
		case CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW:
			builder.withMisfireHandlingInstructionFireAndProceed();
			break;
		default:
			break;
		}
		return builder;
	}

	@Override
	public boolean hasAdditionalProperties() {
		return false;
	}

	@Override
	public Object clone() {
		OrbitCalendarTriggerImpl copy = (OrbitCalendarTriggerImpl) super.clone();
		copy.dates = new ArrayList<>(dates);
		return copy;
	}

	/**
	 * Moves past the fire times that the calendar excludes.
	 */
	private Date skipExcluded(Date fireTime, Calendar calendar) {
		while (fireTime != null && calendar != null && !calendar.isTimeIncluded(fireTime.getTime())) {
			fireTime = getFireTimeAfter(fireTime);
		}
		return fireTime;
	}
}
