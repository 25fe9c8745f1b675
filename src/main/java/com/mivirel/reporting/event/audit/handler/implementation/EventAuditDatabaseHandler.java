/*
 * Writes audit entities to three tables over plain JDBC, and is the handler the factory falls back
 * to when no type matches. saveAudit inserts the main row first, then at most one details row and
 * one row for each extended detail, all on the same connection and all pointing at the main row's
 * id. Each new id is one more than the current maximum, which getNextId reads on a separate
 * connection, and a result of 0 from it aborts the save. Any SQLException leaves as an
 * IllegalStateException.
 */
package com.mivirel.reporting.event.audit.handler.implementation;

import static com.mivirel.reporting.event.audit.handler.implementation.EventAuditDatabaseConstants.GET_MAX_AUDIT_DETAILS_ID;
import static com.mivirel.reporting.event.audit.handler.implementation.EventAuditDatabaseConstants.GET_MAX_AUDIT_EXTDETAILS_ID;
import static com.mivirel.reporting.event.audit.handler.implementation.EventAuditDatabaseConstants.GET_MAX_AUDIT_ID;
import static com.mivirel.reporting.event.audit.handler.implementation.EventAuditDatabaseConstants.INSERT_ORB_AUDIT;
import static com.mivirel.reporting.event.audit.handler.implementation.EventAuditDatabaseConstants.INSERT_ORB_AUDIT_DETAIL;
import static com.mivirel.reporting.event.audit.handler.implementation.EventAuditDatabaseConstants.INSERT_ORB_AUDIT_EXTDETAIL;

import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.handler.AuditHandlingType;
import com.mivirel.reporting.event.audit.handler.EventAuditHandler;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.Audit;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.AuditDetails;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.AuditDetailsExt;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles creation of EventAudit entity and persist it to the database.
 */
@Component(value="auditDatabaseHandler")
public class EventAuditDatabaseHandler extends AbstractAuditHandler implements EventAuditHandler<AuditEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventAuditDatabaseHandler.class);

    @Autowired
    private DataSource dataSource;

    /**
     * Synchronized on this instance so that two threads using this handler do not read the same
     * maximum id and insert with it. It persists whatever it is given, because the audit level has
     * already been applied by handle.
     */
    @Override
    public synchronized void saveAudit(Audit event) {

        // This connection is shared with the detail inserts below and is closed together with the
        // statement when the try block ends.
        try (Connection con = dataSource.getConnection();
                PreparedStatement ps = con.prepareStatement(INSERT_ORB_AUDIT)) {

            // get new id
            long nextId = getNextId(GET_MAX_AUDIT_ID);
            // getNextId signals failure with 0, and because a real next id is at least 1, the
            // value cannot be mistaken for a valid id.
            if (nextId == 0) {
                throw new SQLException("Could not obtain next audit id");
            }
            LOGGER.debug("Persisting event to database, with id {}", nextId);

            // The indexes follow the column order of INSERT_ORB_AUDIT: id, date_time, actor,
            // action, process_id, object_id, change_type, object_info, thread_name, actor_ip,
            // actor_agent, message.
            ps.setLong(1, nextId);
            ps.setTimestamp(2, new Timestamp(event.getDateTime().getTime()));
            ps.setString(3, event.getActor());
            ps.setString(4, event.getAction().toString());
            
            // Nullable Long ids are bound with setNull and the BIGINT type, because setLong takes
            // a primitive and a null would fail on unboxing.
            Long processId = event.getProcessId();
            if (processId != null) {
                ps.setLong(5, processId);
            } else {
                ps.setNull(5, Types.BIGINT);
            }
            
            Long objectId = event.getObjectId();
            if (objectId != null) {
                ps.setLong(6, objectId);
            } else {
                ps.setNull(6, Types.BIGINT);
            }
            
            String changeType = event.getChangeType().toString();
            if (StringUtils.isNotEmpty(changeType)) {
                ps.setString(7, changeType);
            } else {
                ps.setNull(7, Types.VARCHAR);
            }
            
            // isNotEmpty treats null and an empty string alike, so either one is stored as NULL.
            String objectInfo = event.getObjectInfo();
            if (StringUtils.isNotEmpty(objectInfo)) {
                ps.setString(8, objectInfo);
            } else {
                ps.setNull(8, Types.VARCHAR);
            }
            
            String threadName = event.getThreadName();
            if (StringUtils.isNotEmpty(threadName)) {
                ps.setString(9, threadName);
            } else {
                ps.setNull(9, Types.VARCHAR);
            }

            String actorIp = event.getActorIp();
            if (StringUtils.isNotEmpty(actorIp)) {
                ps.setString(10, actorIp);
            } else {
                ps.setNull(10, Types.VARCHAR);
            }

            String actorAgent = event.getActorAgent();
            if (StringUtils.isNotEmpty(actorAgent)) {
                ps.setString(11, actorAgent);
            } else {
                ps.setNull(11, Types.VARCHAR);
            }

            String message = event.getMessage();
            if (StringUtils.isNotEmpty(message)) {
                ps.setString(12, message);
            } else {
                ps.setNull(12, Types.VARCHAR);
            }

            // The main row goes in first because the detail rows store nextId as their audit_id.
            ps.executeUpdate();

            if (event.getAuditDetails() != null) {
                handleAuditDetails(con, nextId, event.getAuditDetails());
            }

            // A null or empty list writes nothing. handle clears this list before calling
            // saveAudit at every level but ALL.
            List<AuditDetailsExt> auditExtDetails = event.getAuditDetailsExt();
            if (auditExtDetails != null && !auditExtDetails.isEmpty()) {
                handleAuditExtDetails(con, nextId, auditExtDetails);
            }
        } catch (SQLException sqlException) {
            // Rethrown unchecked, as the JPA handler's repository failures propagate out of handle.
            LOGGER.debug("Error handling audit event", sqlException);
            // The cause is kept, so callers of handle find the SQL error inside the unchecked
            // exception.
            throw new IllegalStateException("Error handling audit event", sqlException);
        }
    }

    /**
     * Inserts one extended row for each list element and reads a fresh id just before each insert,
     * so n elements cost n max queries and n inserts. An id of 0 or an SQL error on any element
     * stops the loop.
     */
    private void handleAuditExtDetails(Connection con, long auditId, List<AuditDetailsExt> auditExtDetails) throws SQLException {
        for (AuditDetailsExt auditExtDetail : auditExtDetails) {
            try (PreparedStatement ps = con.prepareStatement(INSERT_ORB_AUDIT_EXTDETAIL)) {

                // get new id
                long nextId = getNextId(GET_MAX_AUDIT_EXTDETAILS_ID);
                if (nextId == 0) {
                    throw new SQLException("Could not obtain next audit extra details id");
                }
                LOGGER.debug("Persisting event extra details to database, with id {}", nextId);

                ps.setLong(1, nextId);
                ps.setLong(2, auditId);
                ps.setString(3, auditExtDetail.getKey());
                ps.setString(4, auditExtDetail.getOldValue());
                ps.setString(5, auditExtDetail.getNewValue());

                ps.executeUpdate();
            }
        }
    }

    /**
     * Writes the single details row for the audit and binds parameters in the order of
     * INSERT_ORB_AUDIT_DETAIL, in which the new values come before the old ones.
     */
    private void handleAuditDetails(Connection con, long auditId, AuditDetails auditDetails) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(INSERT_ORB_AUDIT_DETAIL)) {
            // get new id
            long nextId = getNextId(GET_MAX_AUDIT_DETAILS_ID);
            if (nextId == 0) {
                throw new SQLException("Could not obtain next audit details id");
            }
            LOGGER.debug("Persisting event details to database, with id {}", nextId);

            ps.setLong(1, nextId);
            ps.setLong(2, auditId);

            // key1 is bound as given, while the other eight value columns go through the check
            // that turns an empty value into NULL.
            ps.setString(3, auditDetails.getKey1());
            
            String key2 = auditDetails.getKey2();
            if (StringUtils.isNotEmpty(key2)) {
                ps.setString(4, key2);
            } else {
                ps.setNull(4, Types.VARCHAR);
            }
            
            String key3 = auditDetails.getKey3();
            if (StringUtils.isNotEmpty(key3)) {
                ps.setString(5, key3);
            } else {
                ps.setNull(5, Types.VARCHAR);
            }
            
            String newValue1 = auditDetails.getNewValue1();
            if (StringUtils.isNotEmpty(newValue1)) {
                ps.setString(6, newValue1);
            } else {
                ps.setNull(6, Types.VARCHAR);
            }
            
            String newValue2 = auditDetails.getNewValue2();
            if (StringUtils.isNotEmpty(newValue2)) {
                ps.setString(7, newValue2);
            } else {
                ps.setNull(7, Types.VARCHAR);
            }
            
            String newValue3 = auditDetails.getNewValue3();
            if (StringUtils.isNotEmpty(newValue3)) {
                ps.setString(8, newValue3);
            } else {
                ps.setNull(8, Types.VARCHAR);
            }
            
            String oldValue1 = auditDetails.getOldValue1();
            if (StringUtils.isNotEmpty(oldValue1)) {
                ps.setString(9, oldValue1);
            } else {
                ps.setNull(9, Types.VARCHAR);
            }
            
            String oldValue2 = auditDetails.getOldValue2();
            if (StringUtils.isNotEmpty(oldValue2)) {
                ps.setString(10, oldValue2);
            } else {
                ps.setNull(10, Types.VARCHAR);
            }
            
            String oldValue3 = auditDetails.getOldValue3();
            if (StringUtils.isNotEmpty(oldValue3)) {
                ps.setString(11, oldValue3);
            } else {
                ps.setNull(11, Types.VARCHAR);
            }

            ps.executeUpdate();
        }
    }

    /**
     * Runs one max(id) query on its own connection and returns that value plus one, or 0 when the
     * query fails or returns no row. For example, a largest id of 41 gives 42, and an empty table
     * gives 1, because its max is NULL and getLong reads it as 0.
     */
    private long getNextId(String query) {
        try (Connection con = dataSource.getConnection();
                Statement stmt = con.createStatement()) {

            try (ResultSet rs = stmt.executeQuery(query)) {
                if (rs.next()) {
                    long maxId = rs.getLong(1);
                    return maxId + 1;
                }
            }
        } catch (SQLException sqlException) {
            // The error is only logged here; the caller sees 0 and throws its own SQLException.
            LOGGER.debug("Error getting max id from audit event table", sqlException);
        }
        return 0;
    }

    /**
     * AuditHandlerFactory compares this value with the requested type, so a request for JDBC
     * selects this handler.
     */
    @Override
    public AuditHandlingType getType() {
        return AuditHandlingType.JDBC;
    }

}
