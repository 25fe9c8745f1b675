package com.mivirel.reporting.schedule.trigger;

import java.util.Date;
import java.util.List;

/**
 * Utilities for working with lists of {@link OrbitCalendarDate}.
 */
public class OrbitCalendarTriggerUtils {
	private OrbitCalendarTriggerUtils() {
			// Throwing stops instantiation even through reflection.
			throw new IllegalAccessError("Utility class");
	}
    /**
     * @param dates the dates, in ascending order
     * @param afterTime the time to compare with
     * @return the first date in the list that is after the given time, or
     * <code>null</code> if there is none
     */
    public static Date getDateAfter(List<OrbitCalendarDate> dates, Date afterTime) {
        // Expects ascending dates. A date equal to afterTime does not count as after it.
        for (OrbitCalendarDate date : dates) {
        	if(date.getDate().after(afterTime)){
        		return date.getDate();
        	}
		}
        return null;
    }
    
    /**
     * @param eTime
     * @return the date preceding the first date after the given time, or
     * <code>null</code> if the first date is already after it or no date is after it
     */
    public static Date getDateBefore(List<OrbitCalendarDate> dates, Date eTime) {
    	// With 10:00, 11:00 and 12:00: eTime 11:30 gives 11:00, eTime 09:00 gives null, and eTime
    	// 13:00 also gives null.
    	Date previousDate = null;
    	for (OrbitCalendarDate date : dates) {
        	if(date.getDate().after(eTime)){
        		return previousDate;
        	}else{
        		previousDate = date.getDate();
        	}
		}
    	return null;
    }
    
    /**
     * @return the last date in the list
     */
    public static Date getLastItem(List<OrbitCalendarDate> dates){
    	// An empty list throws IndexOutOfBoundsException. The result is the latest date only when
    	// the list is sorted.
    	return dates.get(dates.size()-1).getDate();
    }
    
    
}
