/*
 * Reads and rewrites the Quartz JDBC job-store tables directly through the injected DataSource,
 * moving rows from one scheduler name to another and deleting what is left behind. Each public
 * method takes its own connection and closes it before returning, while the private helpers and
 * clearData run on a connection handed in by the caller so several statements share one
 * connection. SQL text is built from the string constants plus the configured table prefix, and
 * every value is bound as a statement parameter. No commit or rollback is issued, so whether a
 * multi-statement method applies as one unit depends on the connection's auto-commit mode.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.schedule.vo.QuartzSchedulerInstance;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SchedulerAPIExtensionService {
    /**
     * Keyword fragments carry their own surrounding spaces so plain concatenation yields valid
     * SQL; the two PARAM fragments end in a placeholder that a later setString call fills by
     * position.
     */
    private static final String SET = " set ";
    private static final String UPDATE = "update ";
    private static final String DELETE_FROM = "delete from ";
    private static final String WHERE = " where ";
    private static final String FROM = " from ";
    private static final String SELECT = "select ";
    private static final String EQUALS_PARAM = " = ?";
    private static final String NOT_EQUALS_PARAM = " != ?";
    private static final String AND_CLAUSE = " AND ";

    /**
     * Unprefixed table names, joined to tablePrefix when each statement is built, e.g. QRTZ_ +
     * TRIGGERS gives QRTZ_TRIGGERS.
     */
    private static final String TABLE_TRIGGERS = "TRIGGERS";
    private static final String TABLE_SIMPLE_TRIGGERS = "SIMPLE_TRIGGERS";
    private static final String TABLE_SIMPROP_TRIGGERS = "SIMPROP_TRIGGERS";
    private static final String TABLE_CRON_TRIGGERS = "CRON_TRIGGERS";
    private static final String TABLE_BLOB_TRIGGERS = "BLOB_TRIGGERS";
    private static final String TABLE_ORB_CAL_TRIGGERS = "ORB_CAL_TRIGGERS";
    private static final String TABLE_FIRED_TRIGGERS = "FIRED_TRIGGERS";
    private static final String TABLE_CALENDARS = "CALENDARS";
    private static final String TABLE_JOB_DETAILS = "JOB_DETAILS";
    private static final String TABLE_PAUSED_TRIGGER_GROUPS = "PAUSED_TRIGGER_GRPS";
    private static final String TABLE_SCHEDULER_STATE = "SCHEDULER_STATE";
    private static final String TABLE_LOCKS = "LOCKS";

    /**
     * Column names, used both in the SQL text and as the labels for reading ResultSet columns.
     */
    private static final String SCHED_NAME = "SCHED_NAME";
    private static final String TRIGGER_NAME = "TRIGGER_NAME";
    private static final String TRIGGER_GROUP = "TRIGGER_GROUP";
    private static final String CALENDAR_NAME = "CALENDAR_NAME";
    private static final String JOB_NAME = "JOB_NAME";
    private static final String INSTANCE_NAME = "INSTANCE_NAME";
    private static final String LAST_CHECKIN_TIME = "LAST_CHECKIN_TIME";
    private static final String CHECKIN_INTERVAL = "CHECKIN_INTERVAL";

    private static final Logger logger = LoggerFactory.getLogger(SchedulerAPIExtensionService.class);

    /**
     * Falls back to QRTZ_ when the property is unset; it is concatenated into the SQL text rather
     * than bound, so it must match the real table names exactly.
     */
    @Value("${spring.quartz.properties.org.quartz.jobStore.tablePrefix:QRTZ_}")
    private String tablePrefix;

    @Autowired
    private DataSource dataSource;

    /**
     * The argument is matched against SCHED_NAME, not INSTANCE_NAME. Each row becomes group + "."
     * + name, e.g. group reports and name daily give reports.daily; an unknown name yields an
     * empty list.
     */
    public List<String> getTriggersOfInstance(String instanceName) throws SQLException {
        logger.info("getting all trigers from instance :{}", instanceName);
        List<String> triggers = new ArrayList<>();
        try (var conn = this.dataSource.getConnection();
             var statement = conn.prepareStatement(
                     SELECT + TRIGGER_GROUP + ", " + TRIGGER_NAME
                             + FROM + tablePrefix + TABLE_TRIGGERS
                             + WHERE + SCHED_NAME + EQUALS_PARAM)) {
            statement.setString(1, instanceName);
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    triggers.add(result.getString(TRIGGER_GROUP) + "." + result.getString(TRIGGER_NAME));
                }
            }
        }
        return triggers;
    }

    /**
     * Only deletes: rows for triggerName under any scheduler name other than newInstanceName are
     * removed, and the copy under newInstanceName is left in place.
     */
    public void migrateAndClearTrigger(String triggerName, String newInstanceName) throws SQLException {
        logger.info("clearing trigger {} not from instance {}", triggerName, newInstanceName);
        try (var conn = this.dataSource.getConnection()) {
            deleteTriggers(triggerName, newInstanceName, conn);
        }
    }

    /**
     * Matches on TRIGGER_NAME alone, so same-named triggers in different groups are all removed.
     * The detail tables are cleared before TRIGGERS because in the standard Quartz schema they
     * hold foreign keys to TRIGGERS rows; deleting the parent first could fail on that constraint.
     */
    private void deleteTriggers(String triggerName, String newInstanceName, Connection conn) throws SQLException {
        try (var deleteSimpleTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_SIMPLE_TRIGGERS
                        + WHERE + SCHED_NAME
                        + NOT_EQUALS_PARAM + AND_CLAUSE
                        + TRIGGER_NAME + EQUALS_PARAM)) {
            // Placeholder 1 is the scheduler name to keep (the != test), placeholder 2 the trigger
            // name to remove.
            deleteSimpleTriggersStatement.setString(1, newInstanceName);
            deleteSimpleTriggersStatement.setString(2, triggerName);
            logger.info("clearing SIMPLE_TRIGGERS...");
            deleteSimpleTriggersStatement.executeUpdate();
        }

        try (var deleteSimpropTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_SIMPROP_TRIGGERS
                        + WHERE + SCHED_NAME
                        + NOT_EQUALS_PARAM
                        + AND_CLAUSE + TRIGGER_NAME + EQUALS_PARAM)) {
            deleteSimpropTriggersStatement.setString(1, newInstanceName);
            deleteSimpropTriggersStatement.setString(2, triggerName);
            logger.info("clearing SIMPROP_TRIGGERS...");
            deleteSimpropTriggersStatement.executeUpdate();
        }

        try (var deleteCronTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_CRON_TRIGGERS
                        + WHERE + SCHED_NAME
                        + NOT_EQUALS_PARAM
                        + AND_CLAUSE + TRIGGER_NAME + EQUALS_PARAM)) {
            deleteCronTriggersStatement.setString(1, newInstanceName);
            deleteCronTriggersStatement.setString(2, triggerName);
            logger.info("clearing CRON_TRIGGERS...");
            deleteCronTriggersStatement.executeUpdate();
        }

        try (var deleteBlobTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_BLOB_TRIGGERS
                        + WHERE + SCHED_NAME
                        + NOT_EQUALS_PARAM + AND_CLAUSE
                        + TRIGGER_NAME + EQUALS_PARAM)) {
            deleteBlobTriggersStatement.setString(1, newInstanceName);
            deleteBlobTriggersStatement.setString(2, triggerName);
            logger.info("clearing BLOB_TRIGGERS...");
            deleteBlobTriggersStatement.executeUpdate();
        }

        try (var deleteCalTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_ORB_CAL_TRIGGERS
                        + WHERE + SCHED_NAME
                        + NOT_EQUALS_PARAM + AND_CLAUSE
                        + TRIGGER_NAME + EQUALS_PARAM)) {
            deleteCalTriggersStatement.setString(1, newInstanceName);
            deleteCalTriggersStatement.setString(2, triggerName);
            logger.info("clearing CAL_TRIGGERS...");
            deleteCalTriggersStatement.executeUpdate();
        }

        // Parent table last, once no detail row still points at the trigger.
        try (var deleteTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_TRIGGERS
                        + WHERE + SCHED_NAME
                        + NOT_EQUALS_PARAM + AND_CLAUSE
                        + TRIGGER_NAME + EQUALS_PARAM)) {
            deleteTriggersStatement.setString(1, newInstanceName);
            deleteTriggersStatement.setString(2, triggerName);
            logger.info("clearing TRIGGERS...");
            deleteTriggersStatement.executeUpdate();
        }
    }

    /**
     * Placeholders follow their order in the text: the SET value (new name) first, then the WHERE
     * values (old name, calendar name). Only the one calendar under the old scheduler name is
     * moved.
     */
    public void migrateCalendar(String oldInstanceName, String newInstanceName, String calendarName) throws SQLException {
        logger.info("updating calendar {} to new instance {}", calendarName, newInstanceName);
        try (var conn = this.dataSource.getConnection();
             var updateCalendarsStatement = conn.prepareStatement(
                     UPDATE + tablePrefix + TABLE_CALENDARS
                             + SET + SCHED_NAME + EQUALS_PARAM
                             + WHERE + SCHED_NAME + EQUALS_PARAM
                             + AND_CLAUSE + CALENDAR_NAME + EQUALS_PARAM)) {
            updateCalendarsStatement.setString(1, newInstanceName);
            updateCalendarsStatement.setString(2, oldInstanceName);
            updateCalendarsStatement.setString(3, calendarName);
            updateCalendarsStatement.executeUpdate();
        }
    }

    /**
     * The three updates must run before clearData: it deletes by the old name, so anything not
     * re-pointed first is lost. Triggers, job details, scheduler state and locks of the old name
     * are not moved and end up deleted.
     */
    public void migrateAndClearQuartzObjects(String oldInstanceName, String currentInstanceName) throws SQLException {
        logger.info("Migrating and clearing objects form {} to {}", oldInstanceName, currentInstanceName);
        try (var conn = this.dataSource.getConnection()) {
            updateCalendars(oldInstanceName, currentInstanceName, conn);
            updatePausedTriggers(oldInstanceName, currentInstanceName, conn);
            updateFiredTriggers(oldInstanceName, currentInstanceName, conn);
            clearData(oldInstanceName, conn);
        }
    }

    /**
     * Public but does not open or close a connection; the caller owns conn. Removes every row
     * carrying the scheduler name, detail trigger tables before TRIGGERS and TRIGGERS before
     * JOB_DETAILS, which triggers reference. If one statement throws, the later deletes do not
     * run, and under auto-commit the earlier ones stay applied.
     */
    public void clearData(String oldInstanceName, Connection conn) throws SQLException {
        logger.info("started clearing objects in {}", oldInstanceName);
        try (var deleteSimpleTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_SIMPLE_TRIGGERS + WHERE + SCHED_NAME + EQUALS_PARAM)) {
            deleteSimpleTriggersStatement.setString(1, oldInstanceName);
            logger.info("clearing SIMPLE_TRIGGERS...");
            deleteSimpleTriggersStatement.executeUpdate();
        }

        try (var deleteSimpropTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_SIMPROP_TRIGGERS + WHERE + SCHED_NAME
                        + EQUALS_PARAM)) {
            deleteSimpropTriggersStatement.setString(1, oldInstanceName);
            logger.info("clearing SIMPROP_TRIGGERS...");
            deleteSimpropTriggersStatement.executeUpdate();
        }

        try (var deleteCronTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_CRON_TRIGGERS + WHERE + SCHED_NAME
                        + EQUALS_PARAM)) {
            deleteCronTriggersStatement.setString(1, oldInstanceName);
            logger.info("clearing CRON_TRIGGERS...");
            deleteCronTriggersStatement.executeUpdate();
        }

        try (var deleteBlobTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_BLOB_TRIGGERS + WHERE + SCHED_NAME
                        + EQUALS_PARAM)) {
            deleteBlobTriggersStatement.setString(1, oldInstanceName);
            logger.info("clearing BLOB_TRIGGERS...");
            deleteBlobTriggersStatement.executeUpdate();
        }

        // When reached from migrateAndClearQuartzObjects, fired triggers were already re-pointed
        // to the current name and no longer match here.
        try (var deleteFiredTriggersStatement = conn.prepareStatement(
                DELETE_FROM + " " + tablePrefix + TABLE_FIRED_TRIGGERS + WHERE + SCHED_NAME
                        + EQUALS_PARAM)) {
            deleteFiredTriggersStatement.setString(1, oldInstanceName);
            logger.info("clearing FiredTriggers...");
            deleteFiredTriggersStatement.executeUpdate();
        }

        try (var deleteCalTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_ORB_CAL_TRIGGERS + WHERE + SCHED_NAME + EQUALS_PARAM)) {
            deleteCalTriggersStatement.setString(1, oldInstanceName);
            logger.info("clearing CAL_TRIGGERS...");
            deleteCalTriggersStatement.executeUpdate();
        }

        try (var deleteTriggersStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_TRIGGERS + WHERE + SCHED_NAME + EQUALS_PARAM)) {
            deleteTriggersStatement.setString(1, oldInstanceName);
            logger.info("clearing TRIGGERS...");
            deleteTriggersStatement.executeUpdate();
        }

        try (var deleteJobDetailsStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_JOB_DETAILS + WHERE + SCHED_NAME + EQUALS_PARAM)) {
            deleteJobDetailsStatement.setString(1, oldInstanceName);
            logger.info("clearing JOB_DETAILS...");
            deleteJobDetailsStatement.executeUpdate();
        }

        // Same as above for calendars and paused groups: rows moved by the update helpers now
        // carry the current name and survive these deletes.
        try (var deleteCalendarStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_CALENDARS + WHERE + SCHED_NAME + EQUALS_PARAM)) {
            deleteCalendarStatement.setString(1, oldInstanceName);
            logger.info("clearing CALENDARS...");
            deleteCalendarStatement.executeUpdate();
        }

        try (var deletePausedTriggerGroupsStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_PAUSED_TRIGGER_GROUPS + WHERE + SCHED_NAME + EQUALS_PARAM)) {
            deletePausedTriggerGroupsStatement.setString(1, oldInstanceName);
            logger.info("clearing PAUSED_TRIGGER_GRPS...");
            deletePausedTriggerGroupsStatement.executeUpdate();
        }

        // Removing the state and lock rows means the old name no longer shows up in
        // getSchedulerState.
        try (var deleteSchedulerStateStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_SCHEDULER_STATE + WHERE + SCHED_NAME + EQUALS_PARAM)) {
            deleteSchedulerStateStatement.setString(1, oldInstanceName);
            logger.info("clearing SCHEDULER_STATE...");
            deleteSchedulerStateStatement.executeUpdate();
        }

        try (var deleteLockStatement = conn.prepareStatement(
                DELETE_FROM + tablePrefix + TABLE_LOCKS + WHERE + SCHED_NAME + EQUALS_PARAM)) {
            deleteLockStatement.setString(1, oldInstanceName);
            logger.info("clearing LOCKS...");
            deleteLockStatement.executeUpdate();
        }
    }

    /**
     * No WHERE clause: empties the table for every scheduler name, not just one.
     */
    public void clearCustomTriggerExtensions() throws SQLException {
        logger.info("Clearing custom extensions...");
        try (var conn = this.dataSource.getConnection();
             var deleteCustomExtensionStatement = conn.prepareStatement(DELETE_FROM
                     + tablePrefix
                     + TABLE_ORB_CAL_TRIGGERS)) {
            deleteCustomExtensionStatement.executeUpdate();
        }
    }

    /**
     * Lists every SCHEDULER_STATE row across all scheduler names. LAST_CHECKIN_TIME is read as
     * epoch milliseconds; getLong returns 0 for SQL NULL, which would give a Date at the epoch.
     */
    public List<QuartzSchedulerInstance> getSchedulerState() throws SQLException {
        logger.info("getting quartz cluster instances info...");
        List<QuartzSchedulerInstance> instances = new ArrayList<>();
        try (var conn = this.dataSource.getConnection();
             var statement = conn.prepareStatement(
                     SELECT + SCHED_NAME + ", " + INSTANCE_NAME + ", " + LAST_CHECKIN_TIME + ", " + CHECKIN_INTERVAL
                             + FROM + tablePrefix + TABLE_SCHEDULER_STATE);
             var result = statement.executeQuery()) {
            while (result.next()) {
                QuartzSchedulerInstance instance = new QuartzSchedulerInstance(
                        result.getString(SCHED_NAME),
                        result.getString(INSTANCE_NAME),
                        new Date(result.getLong(LAST_CHECKIN_TIME)),
                        result.getLong(CHECKIN_INTERVAL)
                );
                instances.add(instance);
            }
        }
        return instances;
    }

    /**
     * Moves all calendars of the old scheduler name; unlike migrateCalendar there is no
     * calendar-name filter.
     */
    private void updateCalendars(String oldInstanceName, String currentInstanceName, Connection conn) throws SQLException {
        try (var updateCalendarsStatement = conn.prepareStatement(
                UPDATE + tablePrefix + TABLE_CALENDARS
                        + SET + SCHED_NAME + EQUALS_PARAM
                        + WHERE + SCHED_NAME
                        + EQUALS_PARAM
        )) {
            updateCalendarsStatement.setString(1, currentInstanceName);
            updateCalendarsStatement.setString(2, oldInstanceName);
            logger.info("updating TABLE_CALENDARS...");
            updateCalendarsStatement.executeUpdate();
        }
    }

    /**
     * Moves paused trigger-group markers so groups paused under the old name stay paused under the
     * current one.
     */
    private void updatePausedTriggers(String oldInstanceName, String currentInstanceName, Connection conn) throws SQLException {
        try (var updatePausedTriggersStatement = conn.prepareStatement(
                UPDATE + tablePrefix + TABLE_PAUSED_TRIGGER_GROUPS
                        + SET + SCHED_NAME + EQUALS_PARAM
                        + WHERE + SCHED_NAME
                        + EQUALS_PARAM
        )) {
            updatePausedTriggersStatement.setString(1, currentInstanceName);
            updatePausedTriggersStatement.setString(2, oldInstanceName);
            logger.info("updating TABLE_PAUSED_TRIGGERS...");
            updatePausedTriggersStatement.executeUpdate();
        }
    }

    /**
     * Moves in-flight fired-trigger records to the current scheduler name; if this were skipped,
     * clearData would delete them.
     */
    private void updateFiredTriggers(String oldInstanceName, String currentInstanceName, Connection conn) throws SQLException {
        try (var updateFiredTriggersStatement = conn.prepareStatement(
                UPDATE + tablePrefix + TABLE_FIRED_TRIGGERS
                        + SET + SCHED_NAME + EQUALS_PARAM
                        + WHERE + SCHED_NAME
                        + EQUALS_PARAM
        )) {
            updateFiredTriggersStatement.setString(1, currentInstanceName);
            updateFiredTriggersStatement.setString(2, oldInstanceName);
            logger.info("updating TABLE_FIRED_TRIGGERS...");
            updateFiredTriggersStatement.executeUpdate();
        }
    }

    /**
     * The subquery compares JOB_NAME only, ignoring job group and scheduler name, so a job is kept
     * if a trigger in any group or scheduler shares its name.
     */
    public void clearJobDetails() throws SQLException {
        //this is required to remove jobs which are not referenced by any trigger
        logger.info("Clearing JobDetails table...");
        try (var conn = this.dataSource.getConnection();
             var jobDetailsStatement = conn.prepareStatement(
                     DELETE_FROM + tablePrefix + TABLE_JOB_DETAILS + WHERE + JOB_NAME
                             + " not in (select " + JOB_NAME + FROM + tablePrefix + TABLE_TRIGGERS + ")")) {
            jobDetailsStatement.executeUpdate();
        }
    }
}
