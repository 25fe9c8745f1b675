/*
 * Stores and reloads the dates of OrbitCalendarTrigger instances for the Quartz JDBC job store,
 * one row per date in a separate table keyed by scheduler name, trigger name and group. initialize
 * must run before the other methods, since their SQL uses the prefix and scheduler name it sets.
 * Update deletes and reinserts, and loading rebuilds the rows into an
 * OrbitCalendarScheduleBuilder, whose build sorts them and fills in missing time zones.
 */
package com.mivirel.reporting.schedule.trigger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Month;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobDetail;
import org.quartz.TriggerKey;
import org.quartz.impl.jdbcjobstore.StdJDBCConstants;
import org.quartz.impl.jdbcjobstore.TriggerPersistenceDelegate;
import org.quartz.impl.jdbcjobstore.Util;
import org.quartz.spi.OperableTrigger;

/**
 * See {@link OrbitCalendarTrigger}
 *
 */
public class OrbitCalendarTriggerPersistenceDelegate implements TriggerPersistenceDelegate, StdJDBCConstants {
	  
    protected String tablePrefix;
    protected String schedNameLiteral;

	/* (non-Javadoc)
	 * @see org.quartz.impl.jdbcjobstore.TriggerPersistenceDelegate#initialize(java.lang.String, java.lang.String)
	 */
	@Override
	public void initialize(String tablePrefix, String schedName) {
		this.tablePrefix = tablePrefix;
	    // Quoted because Util.rtp inlines this value as an SQL string literal at {1}, while {0}
	    // takes the table prefix.
	    this.schedNameLiteral = "'" + schedName + "'";
	}

	@Override
	public boolean canHandleTriggerType(OperableTrigger trigger) {
		return trigger instanceof OrbitCalendarTrigger;
	}

	@Override
	public String getHandledTriggerTypeDiscriminator() {
		return OrbitCalendarTrigger.TYPE;
	}

	@Override
	public int insertExtendedTriggerProperties(Connection conn, OperableTrigger trigger, String state, JobDetail jobDetail) throws SQLException, IOException {
		OrbitCalendarTrigger orbitCalendarTrigger = (OrbitCalendarTrigger) trigger;
		PreparedStatement ps = null;

		try {
			 ps = conn.prepareStatement(Util.rtp(OrbitCalendarTrigger.INSERT_ORB_CAL_TRIGGER, tablePrefix, schedNameLiteral));
			 
			 List<OrbitCalendarDate> dates = orbitCalendarTrigger.getDates();
			 int result = 0;
			 // One statement is reused, with all ten parameters reset for each date; the result
			 // sums row counts, so three dates give 3 and an empty list gives 0.
			 for (OrbitCalendarDate orbitCalendarDate : dates) {
				ps.setString(1, trigger.getKey().getName());
			    ps.setString(2, trigger.getKey().getGroup());
				 
				ps.setInt(3, orbitCalendarDate.getYear());
				ps.setInt(4, orbitCalendarDate.getMonth()
						.getValue());
				ps.setInt(5, orbitCalendarDate.getDay());
				ps.setInt(6, orbitCalendarDate.getHour());
				ps.setInt(7, orbitCalendarDate.getMinute());
				ps.setInt(8, orbitCalendarDate.getSecond());
				// Both the date's zone and the trigger's zone must be set, since getID is called
				// on each; the trigger zone is repeated on every row.
				ps.setString(9, orbitCalendarDate.getTimeZone().getID());
				ps.setString(10, orbitCalendarTrigger.getTimeZone()
						.getID());
				result += ps.executeUpdate();
			}

			return result;
		} finally {
			Util.closeStatement(ps);
		}
	}

	@Override
	public int updateExtendedTriggerProperties(Connection conn, OperableTrigger trigger, String state, JobDetail jobDetail) throws SQLException, IOException {
		OrbitCalendarTrigger orbitCalendarTrigger = (OrbitCalendarTrigger) trigger;
		// Replacing all rows handles a changed number of dates; the count returned is that of the
		// inserted rows.
		deleteExtendedTriggerProperties(conn, orbitCalendarTrigger.getKey());
		return insertExtendedTriggerProperties(conn, trigger, state, jobDetail);
	}

	@Override
	public int deleteExtendedTriggerProperties(Connection conn, TriggerKey triggerKey) throws SQLException {
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(Util.rtp(OrbitCalendarTrigger.DELETE_ORB_CAL_TRIGGER, tablePrefix, schedNameLiteral));
	        ps.setString(1, triggerKey.getName());
	        ps.setString(2, triggerKey.getGroup());
	        return ps.executeUpdate();
		} finally {
			Util.closeStatement(ps);
		}
	}

	// Quartz 2.3.2's TriggerPersistenceDelegate does not declare this, so Quartz never calls it.
	public int deleteAllExtendedTriggerProperties(Connection conn) throws SQLException {
		PreparedStatement ps = null;
		
		try {
			// Removes the rows of every trigger of this scheduler, with no name or group filter.
			ps = conn.prepareStatement(Util.rtp(OrbitCalendarTrigger.DELETE_ALL_CAL_TRIGGERS, tablePrefix, schedNameLiteral));
	        return ps.executeUpdate();
		} finally {
			Util.closeStatement(ps);
		}
	}

	@Override
	public TriggerPropertyBundle loadExtendedTriggerProperties(Connection conn, TriggerKey triggerKey) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = conn.prepareStatement(Util.rtp(OrbitCalendarTrigger.SELECT_ORB_CAL_TRIGGER, tablePrefix, schedNameLiteral));
	        ps.setString(1, triggerKey.getName());
	        ps.setString(2, triggerKey.getGroup());
	        rs = ps.executeQuery();
	        
		    List<OrbitCalendarDate> dates = new ArrayList<OrbitCalendarDate>();
		    String triggerTimeZoneId = null;
	        // one row per date of the trigger
	        while (rs.next()) {
	        	int year = rs.getInt(OrbitCalendarTrigger.COL_YEAR);
	        	int month = rs.getInt(OrbitCalendarTrigger.COL_MONTH);
	        	int day = rs.getInt(OrbitCalendarTrigger.COL_DAY);
	        	int hour = rs.getInt(OrbitCalendarTrigger.COL_HOUR);
	        	int minute = rs.getInt(OrbitCalendarTrigger.COL_MINUTE);
	        	int second = rs.getInt(OrbitCalendarTrigger.COL_SECOND);
				String timeZoneId = rs.getString(OrbitCalendarTrigger.COL_TIME_ZONE_ID);
				 // Unqualified, COL_TIME_ZONE_ID is the inherited StdJDBCConstants column holding
				 // the trigger's zone, not the per-date column; each row overwrites it, which is
				 // harmless as insert writes the same value on every row.
				 triggerTimeZoneId = rs.getString(COL_TIME_ZONE_ID);

				// Month.of throws DateTimeException for a stored month outside 1 to 12.
				OrbitCalendarDate calDate = new OrbitCalendarDate(year, Month.of(month), day, hour, minute, second, TimeZone.getTimeZone(timeZoneId));
				dates.add(calDate);
	        }
	        
	        if(dates.isEmpty()){
	        	throw new IllegalStateException("Dates are empty!, for selection of Trigger with key: '"+triggerKey+"' and statement: "+Util.rtp(OrbitCalendarTrigger.SELECT_ORB_CAL_TRIGGER, tablePrefix, schedNameLiteral));
	        }
	        
	        // The query has no ORDER BY, so sorting is left to the builder's build; the trigger
	        // zone is applied only when a non-blank ID was read.
	        OrbitCalendarScheduleBuilder cb = OrbitCalendarScheduleBuilder.withdates(dates);
	        if(StringUtils.isNotBlank(triggerTimeZoneId))
	        	cb.inTimeZone(TimeZone.getTimeZone(triggerTimeZoneId));
	        // The bundle carries only the schedule builder, with no state property names or
	        // values.
	        return new TriggerPropertyBundle(cb, null, null);
	     
		} finally {
			Util.closeResultSet(rs);
			Util.closeStatement(ps);
		}
	
	}

}
