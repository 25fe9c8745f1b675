package com.mivirel.reporting.schedule.trigger;

import java.util.List;
import java.util.TimeZone;

import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.jdbcjobstore.StdJDBCConstants;

/**
 * Similar to Quartz' CronTrigger which uses Cron expressions, this class implements
 * an application-specific scheduling expression which triggers a job at specific dates.
 * 
 * <p>Similar to CronTrigger, it makes use of custom persistence: the dates are
 * stored in their own table.</p>
 *
 */
public interface OrbitCalendarTrigger extends Trigger {
	String WHERE = " WHERE ";
	/**
	 * Discriminator that Quartz stores to pick OrbitCalendarTriggerPersistenceDelegate for this
	 * trigger type.
	 */
	public static final String TYPE = "ORB_CAL";
	public static final String TABLE_ORB_CAL_TRIGGERS = "ORB_CAL_TRIGGERS";

	public static final String COL_YEAR = "CAL_YEAR";
	public static final String COL_MONTH = "CAL_MONTH";
	public static final String COL_DAY = "CAL_DAY";
	public static final String COL_HOUR = "CAL_HOUR";
	public static final String COL_MINUTE = "CAL_MINUTE";
	public static final String COL_SECOND = "CAL_SECOND";
	public static final String COL_TIME_ZONE_ID = "CAL_TIME_ZONE_ID";

	/**
	 * {0} is the table prefix and {1} the quoted scheduler name. Both are substituted by Util.rtp
	 * before the statement is prepared.
	 */
	public final static String DELETE_ALL_CAL_TRIGGERS = "DELETE FROM {0}" + TABLE_ORB_CAL_TRIGGERS + WHERE + StdJDBCConstants.COL_SCHEDULER_NAME + " = {1}";
	/**
	 * One row per date. The trigger key repeats on every row. CAL_TIME_ZONE_ID holds the date's
	 * own zone, and Quartz's TIME_ZONE_ID holds the trigger zone. Parameters 1 to 10 follow the
	 * column order after the scheduler name.
	 */
	public final static String INSERT_ORB_CAL_TRIGGER = "INSERT INTO {0}" + TABLE_ORB_CAL_TRIGGERS + " (" 
			+ StdJDBCConstants.COL_SCHEDULER_NAME + ", "
			+ StdJDBCConstants.COL_TRIGGER_NAME + ", "
			+ StdJDBCConstants.COL_TRIGGER_GROUP + ", "
			+ COL_YEAR + ", "
			+ COL_MONTH + ", "
			+ COL_DAY + ", "
			+ COL_HOUR + ", "
			+ COL_MINUTE + ", "
			+ COL_SECOND + ", "
			+ COL_TIME_ZONE_ID + ","
			+ StdJDBCConstants.COL_TIME_ZONE_ID
			+ ")  VALUES({1}, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	public static final String DELETE_ORB_CAL_TRIGGER = "DELETE FROM {0}" + TABLE_ORB_CAL_TRIGGERS + WHERE
			+ StdJDBCConstants.COL_SCHEDULER_NAME + " = {1}"
			+ " AND " + StdJDBCConstants.COL_TRIGGER_NAME + " = ?"
			+ " AND " + StdJDBCConstants.COL_TRIGGER_GROUP + " = ?";

	/**
	 * There is no ORDER BY, so rows come back in any order.
	 */
	public static final String SELECT_ORB_CAL_TRIGGER = "SELECT * FROM {0}" + TABLE_ORB_CAL_TRIGGERS + WHERE
			+ StdJDBCConstants.COL_SCHEDULER_NAME + " = {1}"
			+ " AND " + StdJDBCConstants.COL_TRIGGER_NAME + " = ?"
			+ " AND " + StdJDBCConstants.COL_TRIGGER_GROUP + " = ?";

	/**
	 * <p>
	 * Misfire instruction: fire the trigger once, immediately.
	 * </p>
	 */
	public static final int MISFIRE_INSTRUCTION_FIRE_ONCE_NOW = 1;

	/**
	 * <p>
	 * This instruction indicates that the trigger wants to remain in its
	 * current state.
	 * </p>
	 */
	public static final int MISFIRE_INSTRUCTION_DO_NOTHING = 2;
	
	public TriggerBuilder<OrbitCalendarTrigger> getTriggerBuilder();

	public void setDates(List<OrbitCalendarDate> dates);

	public List<OrbitCalendarDate> getDates();

	public TimeZone getTimeZone();

	public void setTimeZone(TimeZone timeZone);

}
