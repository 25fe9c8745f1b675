/*
 * Holds the table names, column names and SQL text that the JDBC audit handler uses to write one
 * main audit row, one optional details row and any number of extended detail rows, and to find the
 * highest id in each table. The column order in each INSERT string fixes the placeholder
 * positions, so the setter indexes in the handler must change with any edit here.
 */
package com.mivirel.reporting.event.audit.handler.implementation;

public class EventAuditDatabaseConstants {

    /**
     * Name of the table in the database that holds audit details.
     */
    public static final String AUDIT_TABLE_NAME = "orb_audit";

    /**
     * Name of the table in the database that holds details for a particular audit event.
     */
    public static final String AUDIT_DETAILS_TABLE_NAME = "orb_audit_details";

    /**
     * Name of the table in the database that holds extended details for a particular audit event.
     */
    public static final String AUDIT_EXTDETAILS_TABLE_NAME = "orb_audit_extdetails";

    // COLUMNS

    public static final String COL_ID = "id";
    /**
     * Columns of the main audit table; change_type, declared below with the details columns, is
     * also written to this table by INSERT_ORB_AUDIT.
     */
    public static final String COL_DATE_TIME = "date_time";
    public static final String COL_ACTOR = "actor";
    public static final String COL_ACTION = "action";
    public static final String COL_PROCESS_ID = "process_id";
    public static final String COL_OBJECT_ID = "object_id";
    public static final String COL_OBJECT_INFO = "object_info";
    public static final String COL_THREAD_NAME = "thread_name";
    public static final String COL_ACTOR_IP = "actor_ip";
    public static final String COL_ACTOR_AGENT = "actor_agent";
    public static final String COL_MESSAGE = "message";

    /**
     * Columns of the details table, which has fixed slots for up to three keys, each with an old
     * and a new value, linked to its main row through audit_id.
     */
    public static final String COL_AUDIT_ID = "audit_id";
    public static final String COL_CHANGE_TYPE = "change_type";
    public static final String COL_KEY1 = "key1";
    public static final String COL_KEY2 = "key2";
    public static final String COL_KEY3 = "key3";
    public static final String COL_OLD_VALUE1 = "old_value1";
    public static final String COL_OLD_VALUE2 = "old_value2";
    public static final String COL_OLD_VALUE3 = "old_value3";
    public static final String COL_NEW_VALUE1 = "new_value1";
    public static final String COL_NEW_VALUE2 = "new_value2";
    public static final String COL_NEW_VALUE3 = "new_value3";

    /**
     * Columns of the extended details table, which holds one key with one old and one new value
     * per row, so a single audit can have any number of these rows.
     */
    public static final String COL_KEY = "change_key";
    public static final String COL_OLD_VALUE = "old_value";
    public static final String COL_NEW_VALUE = "new_value";

    //Insert into tables
    public static final String INSERT_ORB_AUDIT = "INSERT INTO " + AUDIT_TABLE_NAME + " (" + COL_ID + ", " + COL_DATE_TIME + ", " + COL_ACTOR + ", " + COL_ACTION + ", " + COL_PROCESS_ID + ", " + COL_OBJECT_ID + ", " + COL_CHANGE_TYPE + ", " + COL_OBJECT_INFO + ", "
            + COL_THREAD_NAME + ", " + COL_ACTOR_IP + ", " + COL_ACTOR_AGENT + ", " + COL_MESSAGE + ") "
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Eleven placeholders: id, audit_id, the three keys, then the three new values and after them
     * the three old values, which is the order handleAuditDetails binds them in.
     */
    public static final String INSERT_ORB_AUDIT_DETAIL = "INSERT INTO " + AUDIT_DETAILS_TABLE_NAME + " (" + COL_ID + ", " + COL_AUDIT_ID + ", " + COL_KEY1 + ", " + COL_KEY2 + ", " + COL_KEY3 + ", " + COL_NEW_VALUE1 + ", " + COL_NEW_VALUE2 + ", " + COL_NEW_VALUE3 + ", " + COL_OLD_VALUE1
            + ", " + COL_OLD_VALUE2 + ", " + COL_OLD_VALUE3 + ") "
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Five placeholders, in the order id, audit_id, change_key, old_value, new_value.
     */
    public static final String INSERT_ORB_AUDIT_EXTDETAIL = "INSERT INTO " + AUDIT_EXTDETAILS_TABLE_NAME + " (" + COL_ID + ", " + COL_AUDIT_ID + ", " + COL_KEY + ", " + COL_OLD_VALUE + ", " + COL_NEW_VALUE + ") "
            + " VALUES(?, ?, ?, ?, ?)";

    //Queries to get the highest id in each table
    public static final String GET_MAX_AUDIT_ID = "select max(" + COL_ID + ") from " + AUDIT_TABLE_NAME;
    /**
     * Each max query returns one row; on an empty table its value is SQL NULL, which the handler
     * reads as 0 and turns into a next id of 1.
     */
    public static final String GET_MAX_AUDIT_DETAILS_ID = "select max(" + COL_ID + ") from " + AUDIT_DETAILS_TABLE_NAME;
    public static final String GET_MAX_AUDIT_EXTDETAILS_ID = "select max(" + COL_ID + ") from " + AUDIT_EXTDETAILS_TABLE_NAME;

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private EventAuditDatabaseConstants() {
        throw new IllegalStateException("Constants class");
    }

}
