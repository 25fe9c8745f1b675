/*
 * Copies meta objects from orb_meta_object into two flat tables, ORB_PROPERTIES_FLAT for key/value
 * properties and ORB_LOCALIZEDSTRING_FLAT for per-locale names and descriptions, either for all
 * rows, only for rows changed since the last run, or for one object by id. The private
 * flatifyMetaData drives the run: it prepares both insert statements into shared fields, decides
 * whether to truncate or refresh incrementally, then reads each object and loads its serialized
 * property map through getProperties. Each object then goes through processMetaObject, which
 * routes every property to insertFlat or insertLocaleStringFlat. Those two methods batch rows
 * through the shared statements, and the counters that track pending rows are flushed at the end
 * of the run.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.QuerySettings;
import com.mivirel.reporting.dto.MetaObjectFlatDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ConstraintGroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection point its own instance, so the shared statements, batch
 * counters and progress counts in the fields below belong to that one instance.
 */
@Service
@Scope("prototype")
public class MetaFlatService
{
    private final Logger log = LoggerFactory.getLogger(MetaFlatService.class);
    @Autowired
    private DataSource datasource;
    private String insertStringSQL = "INSERT INTO ORB_LOCALIZEDSTRING_FLAT(META_OBJECT_ID,"
                                   + " PROPERTY_KEY, Locale, PROPERTY_VALUE) VALUES(?,?,?,?)";
    private String insertPropertySQL = "INSERT INTO ORB_PROPERTIES_FLAT(META_OBJECT_ID,"
                                   + " PROPERTY_GROUP, PROPERTY_KEY, PROPERTY_VALUE, last_modified)"
                                   + " VALUES(?,?,?,?,?)";
    /**
     * Both statements are created at the start of each flatifyMetaData run and closed at its end,
     * so the insert methods work only while a run is in progress.
     */
    private PreparedStatement propertyPreparedStatement = null;
    private PreparedStatement stringPreparedStatement = null;
    /**
     * These count down from 1000 as rows are added to a batch; the batch is sent and the counter
     * reset to 1000 when it reaches 0.
     */
    private int propertyBatchLimit = 1000;
    private int stringBatchLimit = 1000;
    /**
     * Set from the connection's metadata on each run; when false, each insert is executed
     * immediately instead of being queued.
     */
    private boolean isBatchEnabled = false;
    /**
     * moCount is the number of objects processed so far in this run and moTotalCount is the
     * expected number; both feed only the progress log lines.
     */
    private long moCount = 0;
    private long moTotalCount = 0;
    private static final String CLIENTQUERYMODEL = "ClientQueryModel";
    private static final String QUERYSETTINGS = "querySettings";
    private static final String SCHEDULEQUERYSETTINGS = "scheduleQuerySettings";
    private static final String DESCRIPTION = "description";
    private static final String INHERITED_META_OBJ_ID = "inherited_meta_obj_id";

    /**
     * Processes every meta object; with reload true the flat tables are truncated first, otherwise
     * only objects changed since the last run are refreshed.
     */
    public void flatifyMetaData(boolean reload) throws ClassNotFoundException, SQLException, IOException
    {
        flatifyMetaData(null, reload);
    }

    /**
     * Refreshes a single meta object without truncating, after removing its old flat rows.
     */
    public void flatifyMetaData(String id) throws ClassNotFoundException, SQLException, IOException
    {
        flatifyMetaData(id, false);
    }

    /**
     * The connection is closed by try-with-resources, while the statements and result set are
     * closed in the finally block, including the shared prepared statements that the insert
     * methods reuse.
     */
    private void flatifyMetaData(String id, boolean reload) throws SQLException, ClassNotFoundException, IOException
    {
        log.debug("flatifying metadata started...");
        moCount = 0;
        Statement stmt = null;
        ResultSet rs = null;
        try (Connection con = datasource.getConnection())
        {
            // Both statements must exist before any object is processed, because insertFlat and
            // insertLocaleStringFlat write through these fields.
            stringPreparedStatement = con.prepareStatement(insertStringSQL);
            propertyPreparedStatement = con.prepareStatement(insertPropertySQL);
            isBatchEnabled = con.getMetaData().supportsBatchUpdates();
            if (isBatchEnabled)
                log.debug("Database supports batch processing, Inserting records in batches...");
            else log.debug("Database dosenot support batch processing, Inserting records individually...");
            Set<String> unknownClasses = new HashSet<>();
            String query = "select id, obj_type, TENANT_ID, created_by, created_date, "
                    + "last_modified_by, last_modified_date, obj_version, obj_key, "
                    + "parent_id, inherited_meta_obj_id, parent_meta_obj_id, physical_meta_obj_id from orb_meta_object";
            String countQuery = "select count(*) from orb_meta_object";
            // A full reload empties both flat tables so every object is written from scratch and
            // no per-object delete is needed in the loop.
            if (reload)
            {
                log.debug("Reload is checked..");
                truncateTables(con);
            }
            else
            {
             //   Refresh incrementally only if the flat tables already hold data
                log.debug("Reload is un-checked..");
                // If the flat tables hold no dated row, or the date cannot be read, an incremental
                // refresh has nothing to compare against, so the tables are rebuilt completely.
                if(checkLastRefresh(con)) 
                {
                    // Rows for objects that no longer exist in orb_meta_object are removed first,
                    // since the changed-since query below would never select them.
                    clearDeletedMOs(con);
                    // last_modified is stamped with the current date on every insert, so this
                    // selects objects changed since the newest flat row was written.
                    // A single object is selected by its id alone below, as its flat rows are
                    // deleted there whatever its last modified date.
                    if (id == null || id.isEmpty())
                    {
                        String clause = " where last_modified_date > (select max(last_modified) from ORB_PROPERTIES_FLAT)";
                        query += clause;
                        countQuery += clause;
                    }
                }
                else 
                {
                    log.debug("lastRefresh cannot be obtained, so truncating old data and re-populating...");
                    truncateTables(con);
                }
                
            }
            stmt = con.createStatement();
            
            if (id != null && !id.isEmpty())
            {
                // The id is parsed to a long and rendered again, for example " 42" becomes "42",
                // before it is appended to the SQL; text that is not a number stops the run with
                // an SQLException.
                String numericId = toNumericId(id);
                deleteMO(con, numericId);
                String clause = " where id="+numericId;
                query += clause;
                countQuery += clause;
            }
            // The count is taken with the same where clause as the main query so the progress
            // percentage refers to the same set of rows.
            moTotalCount = getTotalCount(con,countQuery);
            rs = stmt.executeQuery(query);
            while (rs.next())
            {
                // In incremental mode an object's old flat rows are deleted before they are
                // rewritten, so a rerun does not leave duplicate rows.
                if (!reload)
                    deleteMO(con, String.valueOf(rs.getLong("ID")));
                MetaObjectFlatDTO flatObj = new MetaObjectFlatDTO(rs.getLong("id"), 
                        rs.getInt("obj_type"), rs.getLong("TENANT_ID"),
                        rs.getLong("created_by"), rs.getDate("created_date"), 
                        rs.getLong("last_modified_by"), rs.getDate("last_modified_date"), 
                        rs.getInt("obj_version"), rs.getString("obj_key"), rs.getLong("parent_id"),
                      rs.getLong(INHERITED_META_OBJ_ID), 
                        rs.getLong("parent_meta_obj_id"), rs.getLong("physical_meta_obj_id"));
                // Properties include those of the inherited object chain, with the object's own
                // values overriding inherited ones.
                flatObj.setProperties(getProperties(con, flatObj.getId()));
                if (flatObj.getProperties().containsKey("name") && !flatObj.getProperties().containsKey(DESCRIPTION))
                    flatObj.getProperties().put(DESCRIPTION, null);
                processMetaObject(unknownClasses, flatObj);
                moCount++;              
            }
            
            // A counter below 1000 means rows were queued since the last send, so this final
            // executeBatch writes the remainder; for example 2,350 queued rows go out as two full
            // batches and this last batch of 350.
            if (isBatchEnabled)
            {
                if (stringBatchLimit < 1000)
                {
                    stringPreparedStatement.executeBatch();
                    stringPreparedStatement.clearBatch();
                }

                if (propertyBatchLimit < 1000)
                {
                    propertyPreparedStatement.executeBatch();
                    propertyPreparedStatement.clearBatch();
                }
            }
            log.debug("Unknown Objects imported as strings: {}", unknownClasses);
            log.debug("Database Connectio autocommit: {}", con.getAutoCommit());
            log.debug("flatifying metadata completed... count: {}", moCount);
        } 
        finally
        {
            // The shared prepared statements are closed here, so the insert methods cannot be used
            // again until the next run prepares new ones.
            DbUtils.closeQuietly(propertyPreparedStatement);
            DbUtils.closeQuietly(stringPreparedStatement);
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
        }
    }

    // Only a plain number may be put into the SQL text
    private String toNumericId(String id) throws SQLException
    {
        try
        {
            // Long.parseLong rejects signs other than a leading minus, decimals and letters, so
            // only a whole number reaches the SQL text.
            return String.valueOf(Long.parseLong(id.trim()));
        }
        catch (NumberFormatException e)
        {
            throw new SQLException("Invalid meta object id: " + id, e);
        }
    }
    
    /**
     * Returns the first column of the last row of the count query, or 0 when the query fails; the
     * error is logged rather than thrown.
     */
    private long getTotalCount(Connection con,String query) {
        log.debug("getting total mo count...");
        try (final Statement refreshStmt = con.createStatement();
             final ResultSet refreshResult = refreshStmt.executeQuery(query);)
        {
            
            long total = 0;
            while (refreshResult.next())
                total = refreshResult.getLong(1);
            return total;
            }
        catch (SQLException e)
            {
                log.error("Error while getting total count...", e);
            }
        return 0;
    }
    /**
     * Answers whether ORB_PROPERTIES_FLAT has at least one row with a last_modified date, which
     * decides between an incremental refresh and a rebuild.
     */
    private boolean checkLastRefresh(Connection con) 
    {
        try (final Statement refreshStmt = con.createStatement();
             final ResultSet refreshResult = refreshStmt.executeQuery("select max(last_modified) from ORB_PROPERTIES_FLAT");)
                
        {
            boolean lastrefresh = false;
            // max() yields one row, and its value is null when the table is empty, so an empty
            // table returns false.
            while (refreshResult.next())
                if (refreshResult.getDate(1)!=null)
                    lastrefresh = true;
            return lastrefresh;
        }
        catch (SQLException e)
        {
            log.error("Error while getting last_modified column...", e);
        }
        return false;
    }

    /**
     * Dispatches each non-null property by key first and then by the value's class name; the order
     * of the branches matters, because the first branch that matches decides how the value is
     * stored.
     */
    @SuppressWarnings("unchecked")
    private void processMetaObject(Set<String> unknownClasses, MetaObjectFlatDTO flatObj) throws IOException, SQLException
    {
        for (Map.Entry<String, Object> property : flatObj.getProperties().entrySet())
        {
            if (property.getValue() != null)
            {
                // querySettings is additionally stored below as a single value
                if (property.getKey().equals(QUERYSETTINGS))
                {
                    QuerySettings qSettings = (QuerySettings) property.getValue();
                    insertFlat(flatObj.getId(), QUERYSETTINGS, "autoQuery", qSettings.getAutoQuery().toString());
                    insertFlat(flatObj.getId(), QUERYSETTINGS, "doQueryLog", qSettings.getDoQueryLog().toString());
                    insertFlat(flatObj.getId(), QUERYSETTINGS, "maxRows", qSettings.getMaxRows().toString());
                    insertFlat(flatObj.getId(), QUERYSETTINGS, "queryTimeout", qSettings.getQueryTimeout().toString());
                }
                // This check starts a new if/else chain, so a querySettings value, after its four
                // fields are written above, continues into the class-name tests below.
                if (property.getKey().equals(SCHEDULEQUERYSETTINGS))
                {
                    QuerySettings qSettings = (QuerySettings) property.getValue();
                    insertFlat(flatObj.getId(), SCHEDULEQUERYSETTINGS, "autoQuery", qSettings.getAutoQuery().toString());
                    insertFlat(flatObj.getId(), SCHEDULEQUERYSETTINGS, "doQueryLog", qSettings.getDoQueryLog().toString());
                    insertFlat(flatObj.getId(), SCHEDULEQUERYSETTINGS, "maxRows", qSettings.getMaxRows().toString());
                    insertFlat(flatObj.getId(), SCHEDULEQUERYSETTINGS, "queryTimeout", qSettings.getQueryTimeout().toString());
                }
                else if (property.getKey().equals("name"))
                {
                    // A name produces one localized row per locale entry of the LocalizedString
                    // rather than a row in the properties table.
                    for (Map.Entry<String, String> localeString : ((LocalizedString) property.getValue()).getLocaleStringMap().entrySet())
                        insertLocaleStringFlat(flatObj.getId(), property.getKey(), localeString.getKey(), localeString.getValue());
                }
                else if (property.getKey().equals(DESCRIPTION))
                {
                    if (property.getValue() != null)
                        for (Map.Entry<String, String> localeString : ((LocalizedString) property.getValue()).getLocaleStringMap().entrySet())
                            insertLocaleStringFlat(flatObj.getId(), property.getKey(), localeString.getKey(), localeString.getValue());
                    else insertLocaleStringFlat(flatObj.getId(), property.getKey(), "en", "");
                }
                else if (property.getValue().getClass().getName().startsWith("com.mivirel.reporting.dto.query.ClientQueryModel"))
                {
                    // Matched by class name prefix, so subclasses whose names extend that prefix
                    // also take this branch.
                    insertClientQueryModel(flatObj, (ClientQueryModel) property.getValue());
                }
                else if (property.getValue().getClass().getName().startsWith("java.lang")
                        || (property.getValue().getClass().getName().startsWith("com.mivirel.reporting.domain.metaobjects.business.types"))
                        || (property.getValue().getClass().getName().startsWith("com.mivirel.reporting.domain.metaobjects.report.ReportColumn$SortType")))
                    insertFlat(flatObj.getId(), null, property.getKey(), property.getValue().toString());
                else if ("font".equals(property.getKey()))
                {
                    // A font map becomes one row per entry in the "font" group, and entries with
                    // null values are skipped.
                    for (Map.Entry<String, Object> fontf : ((Map<String, Object>) property.getValue()).entrySet())
                    {
                        if (fontf.getValue() != null)
                            insertFlat(flatObj.getId(), "font", fontf.getKey(), fontf.getValue().toString());
                    }
                }
                else
                {
                    // Any other type is stored through its toString, and its key and class name
                    // are recorded so the run can log which types had no dedicated handling.
                    insertFlat(flatObj.getId(), null, property.getKey(), property.getValue().toString());
                    unknownClasses.add(property.getKey() + "-----" + property.getValue().getClass().getName());
                }
            }
        }
    }

    /**
     * Both deletes target flat rows whose META_OBJECT_ID is absent from orb_meta_object; a failure
     * is logged and the run continues.
     */
    private void clearDeletedMOs(Connection con)
    {
        log.debug("Clearing deleted metaobjects...");
        Statement stmt = null;
        try
        {
            stmt = con.createStatement();
            stmt.executeUpdate("DELETE FROM ORB_LOCALIZEDSTRING_FLAT WHERE META_OBJECT_ID in "
                                + "(select META_OBJECT_ID from ORB_LOCALIZEDSTRING_FLAT where META_OBJECT_ID"
                                + " not in (select id from orb_meta_object))");
            stmt.executeUpdate("DELETE FROM ORB_PROPERTIES_FLAT WHERE META_OBJECT_ID in "
                                + "(select META_OBJECT_ID from ORB_PROPERTIES_FLAT where META_OBJECT_ID"
                                + " not in (select id from orb_meta_object))");
        } 
        catch (SQLException e)
        {
            log.error("SQLException occurred during clear deleted metaobjects", e);
        } 
        finally
        {
            DbUtils.closeQuietly(stmt);
        }
    }

    /**
     * Errors are logged and not rethrown, so a failed truncate lets the run continue and insert on
     * top of existing rows.
     */
    private void truncateTables(Connection con)
    {
        log.debug("Truncating tables...");
        Statement stmt = null;
        try
        {
            stmt = con.createStatement();
            stmt.executeUpdate("TRUNCATE TABLE ORB_LOCALIZEDSTRING_FLAT");
            stmt.executeUpdate("TRUNCATE TABLE ORB_PROPERTIES_FLAT");
        } 
        catch (SQLException e)
        {
            log.error("SQLException while truncating tables", e);
        } 
        finally
        {
            DbUtils.closeQuietly(stmt);
        }
    }

    /**
     * Callers pass an id that is already numeric, either from toNumericId or from a long read from
     * the result set; errors are logged rather than thrown.
     */
    private void deleteMO(Connection con, String id) throws SQLException
    {
        Statement stmt = null;
        try
        {
            stmt = con.createStatement();
            stmt.executeUpdate("DELETE FROM ORB_LOCALIZEDSTRING_FLAT WHERE META_OBJECT_ID="+id);
            stmt.executeUpdate("DELETE FROM ORB_PROPERTIES_FLAT WHERE META_OBJECT_ID="+id);
        } 
        catch (SQLException e)
        {
            log.error("SQLException while deleting meta object", e);
        } 
        finally
        {
            DbUtils.closeQuietly(stmt);
        }
    }

    /**
     * Flattens a ClientQueryModel into rows of the ClientQueryModel group, one row per non-null
     * field; nested values are written through their toString.
     */
    private void insertClientQueryModel(MetaObjectFlatDTO flatObj, ClientQueryModel value) throws IOException, SQLException
    {
        if (value.getMode() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "Mode", value.getMode());
        if (value.getOutputType() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "OutputType", value.getOutputType());
        if (value.getQueryGenerator() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "QueryGenerator", value.getQueryGenerator());
        if (value.getReportName() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ReportName", value.getReportName());
        if (value.getReportType() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ReportType", value.getReportType());
        if (value.getBusinessObjectId() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "BusinessObjectId", value.getBusinessObjectId().toString());
        if (value.getProcessId() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ProcessId", value.getProcessId().toString());
        if (value.getReportId() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ReportId", value.getReportId().toString());
        if (value.getDomainId() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "DomainId", value.getDomainId().toString());
        if (value.getLogicalModelId() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "LogicalModelId", value.getLogicalModelId().toString());
        // Only the top constraint group and its direct children are read; every child writes under
        // the same ConstraintGroup.Children keys, so two children produce two rows with the same
        // key.
        if (value.getConstraintGroup() != null)
        {
            if (value.getConstraintGroup().getConjunction() != null)
                insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ConstraintGroup.Conjunction", value.getConstraintGroup().getConjunction());
            if (value.getConstraintGroup().getKey() != null)
                insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ConstraintGroup.Key", value.getConstraintGroup().getKey());
            if (value.getConstraintGroup().getLabel() != null)
                insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ConstraintGroup.Label", value.getConstraintGroup().getLabel());
            if (value.getConstraintGroup().getType() != null)
                insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ConstraintGroup.Type", value.getConstraintGroup().getType());
            if (value.getConstraintGroup().getChildren() != null)
                for (ConstraintGroup iterable_element : value.getConstraintGroup().getChildren())
                {
                    if (iterable_element.getConjunction() != null)
                        insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ConstraintGroup.Children.Conjunction", iterable_element.getConjunction());
                    if (iterable_element.getKey() != null)
                        insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ConstraintGroup.Children.Key", iterable_element.getKey());
                    if (iterable_element.getLabel() != null)
                        insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ConstraintGroup.Children.Label", iterable_element.getLabel());
                    if (iterable_element.getType() != null)
                        insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ConstraintGroup.Children.Type", iterable_element.getType());
                }
        }
        if (value.getExtraParams() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ExtraParams", value.getExtraParams().toString());
        if (value.getOrders() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "Orders", value.getOrders().toString());
        if (value.getParameters() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "Parameters", value.getParameters().toString());
        if (value.getParameterValues() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ParameterValues", value.getParameterValues().toString());
        if (value.getProperties() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "Properties", value.getProperties().toString());
        if (value.getPublisherBand() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "PublisherBand", value.getPublisherBand().toString());
        if (value.getQuerySettings() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, QUERYSETTINGS, value.getQuerySettings().toString());
        if (value.getScriptBean() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "ScriptBean", value.getScriptBean().toString());
        if (value.getSelections() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "Selections", value.getSelections().toString());
        if (value.getStartRow() != null)
            insertFlat(flatObj.getId(), CLIENTQUERYMODEL, "StartRow", value.getStartRow().toString());
    }

    /**
     * Writes one localized row; a null value writes nothing, and the value is trimmed to at most
     * 3999 UTF-8 bytes.
     */
    public void insertLocaleStringFlat(Long metaObjId, String key, String locale, String value) throws IOException, SQLException
    {
        if (value != null)
        {
            stringPreparedStatement.clearParameters();
            stringPreparedStatement.setLong(1, metaObjId);
            stringPreparedStatement.setString(2, key);
            stringPreparedStatement.setString(3, locale);
            stringPreparedStatement.setString(4,getTrimmedString(value));
            // With batching, the row is queued and the counter decides when to send; without it,
            // the row is written at once.
            if (isBatchEnabled)
            {
                stringPreparedStatement.addBatch();
                stringBatchLimit--;
                if (stringBatchLimit == 0)
                {
                    // remaining is total minus done, so total minus remaining equals done; with
                    // 500 objects and 125 processed, (500 - 375) / 500 * 100 logs 25.00.
                    long remaining = moTotalCount-moCount;
                    double percentRemaining = ((double) (moTotalCount-remaining)/moTotalCount)*100;
                    
                    String format = new DecimalFormat("#0.00").format(percentRemaining);
                    
                    log.info("Executing properties batch... {} of {} ({}%)",moCount, moTotalCount,format);
                    stringPreparedStatement.executeBatch();
                    stringPreparedStatement.clearBatch();
                    stringBatchLimit = 1000;
                }
            }
            else stringPreparedStatement.executeUpdate();
        }
    }

    /**
     * Writes one property row stamped with today's date; a null value writes nothing, and the
     * batching follows the same countdown as insertLocaleStringFlat with its own counter.
     */
    public void insertFlat(Long metaObjId, String propertyGroup, String propertyKey, String propertyValue) throws IOException, SQLException
    {
        if (propertyValue != null)
        {
            propertyPreparedStatement.clearParameters();
            propertyPreparedStatement.setLong(1, metaObjId);
            propertyPreparedStatement.setString(2, propertyGroup);
            propertyPreparedStatement.setString(3, propertyKey);
            propertyPreparedStatement.setString(4, getTrimmedString(propertyValue));
            // This date is what checkLastRefresh and the incremental query compare against, so
            // every row written in a run carries the day of that run.
            propertyPreparedStatement.setDate(5, new Date((new java.util.Date()).getTime()));
            
            if (isBatchEnabled)
            {
                propertyPreparedStatement.addBatch();
                propertyBatchLimit--;
                if (propertyBatchLimit == 0)
                {
                    long remaining = moTotalCount-moCount;
                    double percentRemaining = ((double) (moTotalCount-remaining)/moTotalCount)*100;
                    
                    String format = new DecimalFormat("#0.00").format(percentRemaining);
                    
                    log.info("Executing properties batch... {} of {} ({}%)",moCount, moTotalCount,format);
                    propertyPreparedStatement.executeBatch();
                    propertyPreparedStatement.clearBatch();
                    propertyBatchLimit = 1000;
                }
            }
            else propertyPreparedStatement.executeUpdate();
        }
    }

    /**
     * Keeps a value within 3999 UTF-8 bytes without splitting a multibyte character; shorter
     * values are returned unchanged.
     */
    private String getTrimmedString(String propertyValue)
    {
        byte[] bytes = propertyValue.getBytes(StandardCharsets.UTF_8); 
        String string = "";
        if (bytes.length > 3999)
        {
            int end = 3999;
            // Bytes of the form 10xxxxxx continue a character, so the cut moves back to the first
            // byte of a character; if a three-byte character starts at index 3998, end becomes
            // 3998 and that character is dropped.
            while (end > 0 && (bytes[end] & 0xC0) == 0x80)
                end--;
            // Decoding bytes 0 up to end, excluding end, therefore always ends on a whole
            // character.
            string = new String(bytes, 0, end, StandardCharsets.UTF_8);
        }
       else string = propertyValue;
        return string;
    }

    /**
     * Reads the object's serialized property map from its blob, loading the inherited object's
     * properties first through recursion so the object's own entries override them.
     */
    @SuppressWarnings({ "unchecked" })
    private Map<String, Object> getProperties(Connection con, Long id) throws IOException, ClassNotFoundException
    {
        Map<String, Object> properties = new HashMap<String, Object>();
        ResultSet rs = null;
        Statement stmt = null;
        try
        {
            stmt = con.createStatement();
            rs = stmt.executeQuery("select obj_properties, inherited_meta_obj_id from orb_meta_object where id = " + id);
            while (rs.next())
            {
                // A positive inherited id triggers the recursive load before this row's own blob
                // is applied, so inherited values come first and are then overwritten.
                if(rs.getLong(INHERITED_META_OBJ_ID)>0) 
                {
                    properties.putAll(getProperties(con, rs.getLong(INHERITED_META_OBJ_ID)));
                }
                // A null blob adds nothing, leaving only the inherited properties if any.
                Blob blob = rs.getBlob("obj_properties");
                if (blob != null)
                    try (ObjectInputStream ois = new ObjectInputStream(blob.getBinaryStream()))
                    {
                        // The blob holds a Java-serialized HashMap; a class that cannot be found
                        // raises ClassNotFoundException, which stops the whole run.
                        properties.putAll((HashMap<String, Object>) ois.readObject());
                    }
            }
        } 
        catch (SQLException e)
        {
            // An SQL error is logged and the properties collected so far are returned, so the
            // object is still written with a partial or empty map.
            log.error("SQLException message", e);
        } 
        finally
        {
            DbUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(rs);
        }
        return properties;
    }
}
