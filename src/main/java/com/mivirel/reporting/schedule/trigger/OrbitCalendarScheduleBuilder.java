package com.mivirel.reporting.schedule.trigger;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.quartz.CronTrigger;
import org.quartz.ScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.spi.MutableTrigger;

/**
 * Builds an OrbitCalendarTrigger that fires at a fixed list of dates.
 */
public class OrbitCalendarScheduleBuilder extends ScheduleBuilder<OrbitCalendarTrigger> {
    
	private List<OrbitCalendarDate> dates;
    
	private TimeZone timeZone = null;

    private int misfireInstruction = Trigger.MISFIRE_INSTRUCTION_SMART_POLICY;
	
	protected OrbitCalendarScheduleBuilder(List<OrbitCalendarDate> dates) {
		super();
		if(dates == null) throw new NullPointerException("dates cannot be null");
        // The caller's list is kept, not copied. addDate, the zone assignment and the sort in
        // build all change that list, so it must be mutable.
        this.dates = dates;
    }

	@Override
	protected MutableTrigger build() {
		if(dates == null || dates.isEmpty()) throw new IllegalStateException("Dates cannot be empty!");
		OrbitCalendarTriggerImpl orbCalTrigger =  new OrbitCalendarTriggerImpl();
		// dates without their own time zone take the schedule's time zone
		for (OrbitCalendarDate orbitCalendarDate : dates) {
			// This changes the date objects themselves.
			if(orbitCalendarDate.getTimezoneID() == null)
				orbitCalendarDate.setTimeZone(timeZone);
		}
		// Sorting by instant must come after the zones are assigned, because a date's instant
		// depends on its zone. OrbitCalendarTriggerUtils relies on this ascending order.
		Collections.sort(dates);
		orbCalTrigger.setDates(dates);
		orbCalTrigger.setTimeZone(this.timeZone);
		orbCalTrigger.setMisfireInstruction(this.misfireInstruction);
		return orbCalTrigger;
	}
	
	/**
	 * <p>
	 * Set the time zone of the schedule. It is also given to every date
	 * that has no time zone of its own.
	 * </p>
	 *
	 * @param timeZone
	 *            the time zone of the schedule
	 */
	public OrbitCalendarScheduleBuilder inTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
		return this;
	}
	
	/**
	 * Create a OrbitCalendarScheduleBuilder for the given dates.
	 */
    public static OrbitCalendarScheduleBuilder withdates(List<OrbitCalendarDate> dates){
        if(dates == null) throw new NullPointerException("dates cannot be null");
        return new OrbitCalendarScheduleBuilder(dates);
    }
    
    public OrbitCalendarScheduleBuilder addDate(OrbitCalendarDate date){
        if(date == null) throw new NullPointerException("date cannot be null");
        dates.add(date);
        return this;
    }
	
	public OrbitCalendarScheduleBuilder withMisfireHandlingInstructionIgnoreMisfires() {
        misfireInstruction = Trigger.MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY;
        return this;
    }
    
    public OrbitCalendarScheduleBuilder withMisfireHandlingInstructionDoNothing() {
        // The CronTrigger constants DO_NOTHING (2) and FIRE_ONCE_NOW (1) have the same values as
        // the constants in OrbitCalendarTrigger.
        misfireInstruction = CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING;
        return this;
    }

    public OrbitCalendarScheduleBuilder withMisfireHandlingInstructionFireAndProceed() {
        misfireInstruction = CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW;
        return this;
    }

}
