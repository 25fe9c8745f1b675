/*
 * Creates throwaway tables in an internal database described by configuration properties and fills
 * them with query results. populateOrbitInternalData picks a random table name and creates the
 * table with one column COL0, COL1, ... per selection of the query model, typed from each
 * selection's "datatype" property. It then optionally indexes a mapping column, batch-inserts rows
 * that are either passed in or fetched through QueryResultService, and returns the name.
 * copyDatatoNewTable and getResultSet run caller SQL against the same database, and dropTable
 * removes a table by name. Every connection comes from UserDataSourceManager's pool for one
 * SqlDataSource that is built lazily and cached in a field.
 */
package com.mivirel.reporting.export;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.metadata.util.FileColumn;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OrbitInternalDataPopulator {

    
    private final Logger logger = LoggerFactory.getLogger(OrbitInternalDataPopulator.class);
    
    private static final String ORBIT_INTERNAL_DB_KEY = "ORBIT_INTERNAL_DB_KEY";

    /**
     * Accepts a letter or underscore followed by letters, digits or underscores, so names such as
     * ORB_INTERNAL_ab12 or COL3 match while anything with spaces, quotes or punctuation does not.
     */
    private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    @Autowired
    private UserDataSourceManager userDataSourceManager;

    @Autowired
    private QueryResultService queryResultService;

    /**
     * Set on the first getSqlDataSource call or through setSqlDataSource; insertTableRecords reads
     * this field directly, so it depends on an earlier getSqlDataSource call, which runDDL makes
     * when the table is created.
     */
    private SqlDataSource sqlDataSource;

    /**
     * These connection properties have no default, so Spring cannot resolve the value if one is
     * missing.
     */
    @Value("${orbit.internal.dialect-type}")
    private String dialectType;

    @Value("${orbit.internal.driver-class-name}")
    private String driverClassName;

    @Value("${orbit.internal.datasource-class-name}")
    private String dataSourceClassName;

    @Value("${orbit.internal.jdbc-url}")
    private String jdbcUrl;

    @Value("${orbit.internal.username}")
    private String userName;

    @Value("${orbit.internal.password}")
    private String password;

    /*
    *   Connection pool properties
    * */
    @Value("${orbit.internal.pool-name:OrbitInternalDataPopulator}")
    private String poolName;

    /**
     * Pool sizes and timeouts stay as strings and go unparsed into the data source's attrs map
     * under orbit-prefixed keys; the text after each colon is the default used when the property
     * is absent.
     */
    @Value("${orbit.internal.maximum-pool-size:50}")
    private String maxPoolSize;

    @Value("${orbit.internal.minimum-idle:15}")
    private String minIdle;

    @Value("${orbit.internal.connection-timeout:30000}")
    private String connectionTimeOut;

    @Value("${orbit.internal.idle-timeout:30000}")
    private String idleTimeOut;
    
    @Value("${orbit.internal.max-lifetime:2000000}")
    private String maxLifeTime;

    @Value("${orbit.internal.test-query:select 1}")
    private String testQuery;

    
    /**
     * Builds the data source on the first call from the injected properties and returns the cached
     * instance on later calls, so property values are read into it only once.
     */
    public SqlDataSource getSqlDataSource() {
        if (sqlDataSource == null) {
            sqlDataSource = new SqlDataSource();
            sqlDataSource.setDialectType(dialectType);
            sqlDataSource.setObjectKey(ORBIT_INTERNAL_DB_KEY);
            sqlDataSource.setDriverClassName(driverClassName);
            sqlDataSource.setDataSourceClassName(dataSourceClassName);
            sqlDataSource.setJdbcUrl(jdbcUrl);
            sqlDataSource.setUsername(userName);
            sqlDataSource.setPassword(password);
            sqlDataSource.setObjVersion(123);
            Map<String, Object> attrs = new HashMap<String, Object>();
            attrs.put("orbit-maximum-pool-size", maxPoolSize);
            attrs.put("orbit-minimum-idle", minIdle);
            attrs.put("orbit-connection-timeout", connectionTimeOut);
            attrs.put("orbit-idle-timeout", idleTimeOut);
            attrs.put("orbit-max-lifetime", maxLifeTime);
            attrs.put("orbit-test-query", testQuery);
            //The pool name replaces the object key set above.
            sqlDataSource.setObjectKey(poolName);
            sqlDataSource.setAttrs(attrs);
        }
        return sqlDataSource;
    }
    
    /**
     * Later connections, including those of insertTableRecords, use the new data source; passing
     * null makes the next getSqlDataSource call rebuild it from the properties.
     */
    public void setSqlDataSource(SqlDataSource inSqlDataSource) {
        this.sqlDataSource = inSqlDataSource;
    }

    /**
     * With no rows supplied, the rows come from running the query model; no index is created and
     * Excel grouping is off.
     */
    public String populateOrbitInternalData(ClientQueryModel clientQueryModel) throws SQLException {
        return populateOrbitInternalData(clientQueryModel, null, null, false);
    }

    /**
     * Excel grouping stores INTEGER selections as DECIMAL columns and binds their values through
     * the DECIMAL path.
     */
    public String populateOrbitInternalData(ClientQueryModel clientQueryModel, boolean excelGrouping) throws SQLException {
        return populateOrbitInternalData(clientQueryModel, null, null, excelGrouping);
    }

    /**
     * A null or empty data list still falls back to running the query model.
     */
    public String populateOrbitInternalData(ClientQueryModel clientQueryModel, String mapFieldName, List<Map<String, Object>> data) throws SQLException {
        return populateOrbitInternalData(clientQueryModel, mapFieldName, data, false);
    }

    /**
     * Both statements are built from the same selections so COLi and placeholder i+1 line up. The
     * table is created first, and the index, if any, is added before any rows. If insertion
     * throws, the created table is not dropped here and the name is not returned.
     */
    public String populateOrbitInternalData(ClientQueryModel clientQueryModel, String mapFieldName, List<Map<String, Object>> data, boolean excelGrouping) throws SQLException {

        String tableName = getUniqueTableName();
        String createTableQuery = getMasterTableQuery(tableName, clientQueryModel, excelGrouping);
        String insertQuery = getMasterInsertQuery(tableName, clientQueryModel);

        logger.debug("tableName=>{}", tableName);
        logger.debug("Create table query=>{}", createTableQuery);
        runDDL(createTableQuery);
        logger.debug("table created");
        // An index failure, including an invalid identifier, is only logged at debug level; the
        // table is still filled without the index.
        if (StringUtils.isNotBlank(mapFieldName)) {
            try {
                createIndexOnMappingField(tableName, mapFieldName);
            } catch (Exception e) {
                logger.debug("Eaten exception while creating index", e);
            }
        }
        logger.debug("InsertQuery :{}", insertQuery);
        insertRecords(clientQueryModel, insertQuery, data, excelGrouping);
        logger.debug("Data inserted successfully.");
        return tableName;
    }

    /**
     * Uses the caller's rows when the list has entries; otherwise runs the query model through
     * QueryResultService and uses its row maps, whose keys must be COL-style names that getColPos
     * can parse. The query path's metadata and execution exceptions are wrapped in SQLException so
     * callers deal with one type.
     */
    private void insertRecords(ClientQueryModel clientQueryModel, String insertQuery, List<Map<String, Object>> data, boolean excelGrouping) throws SQLException {
        try {
            if (CollectionUtils.isEmpty(data)) {
                OrbitQueryResult orbitQueryResult = queryResultService.getQueryResult(clientQueryModel);
                data = orbitQueryResult.getRowMap();
            }
            logger.debug("Total Records before inserting : {}", data.size());
            // With zero rows nothing is inserted and the table stays empty.
            if (data.size() > 0) {
                long startTime = System.nanoTime();
                insertTableRecords(data, clientQueryModel.getSelections().size() - 1, insertQuery, getDataTypes(clientQueryModel, excelGrouping));
                long endTime = System.nanoTime();
                long duration = (endTime - startTime);
                // Nanoseconds divided by 1,000,000 give milliseconds; 2,500,000,000 ns logs as
                // 2500.
                logger.debug("Records inserted in time=>{}(ms)", duration / 1000000);
            }
        } catch (OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException | DataSourceConnectionFailedException e) {
            logger.error("Error when inserting data into orbit internal data loader. Error", e);
            throw new SQLException(e);
        }
    }

    /**
     * Creates a new randomly named table from the result of querySql with CREATE TABLE ... AS, so
     * querySql must be a complete query. Any failure, a pool connection failure included, comes
     * out wrapped in SQLException, and the connection is closed in every case.
     */
    public String copyDatatoNewTable(String querySql, Map<String, Object> paramValues) throws DataSourceConnectionFailedException, SQLException {

        String tableName = getUniqueTableName();
        String sqlquery = "CREATE TABLE " + tableName + " AS (" + querySql + ")";
        logger.debug("SQL Query");
        logger.debug("-----------------------------------------------");
        logger.debug("");
        logger.debug(sqlquery);
        Connection conn = null;
        try {
            conn = userDataSourceManager.getPooledConnection(getSqlDataSource());
            try (PreparedStatement createPreparedStatement = conn.prepareStatement(sqlquery)) {
                logger.debug("Initializing query parameters");
                logger.debug("--------------------------------");
                // With a map iterating a=5, b=null, c="x", parameters 1, 2 and 3 get 5, NULL and
                // "x", so querySql needs one placeholder per entry; a map without a defined order,
                // such as HashMap, gives no predictable binding.
                int row = 1;
                // Unlike getResultSet, a null value is bound as SQL NULL and still uses up its
                // index. Values bind in the map's iteration order.
                for (Map.Entry<String, Object> obj : paramValues.entrySet()) {
                    if (obj.getValue() != null) {
                        createPreparedStatement.setObject(row, obj.getValue());
                    } else {
                        createPreparedStatement.setNull(row, java.sql.Types.NULL);
                    }
                    logger.debug("Index({})=>{}", row, obj.getValue());
                    row++;
                }
                logger.debug("--------------------------------");
                logger.debug("Query parameters are set.");
                createPreparedStatement.executeUpdate();
                logger.info("-> Query Ends");
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        } finally {
            DbUtils.closeQuietly(conn);
        }
        return tableName;
    }

    /**
     * Runs querySql on a fresh pooled connection to the internal database and hands the open
     * ResultSet to rscb. The conn argument is not used for the query: it is overwritten by the
     * pooled connection, which the finally block closes. ResultSet and statement close as soon as
     * processResultSet returns, so the callback must read what it needs inside that call; with a
     * null callback the query still runs and its rows are discarded.
     */
    public void getResultSet(Connection conn, String querySql, Map<String, Object> paramValues, ResultSetCallbackHandler rscb)
            throws DataSourceConnectionFailedException, SQLException {

        logger.debug("SQL Query");
        logger.debug("-----------------------------------------------");
        logger.debug("");
        logger.debug(querySql);
        try {
            conn = userDataSourceManager.getPooledConnection(getSqlDataSource());
            try (PreparedStatement createPreparedStatement = conn.prepareStatement(querySql)) {
                logger.debug("Initializing query parameters");
                logger.debug("--------------------------------");
                int row = 1;
                // Null values are skipped without taking an index: for a=5, b=null, c="x", 5 goes
                // to parameter 1 and "x" to parameter 2, so the SQL must have placeholders only
                // for the non-null values, in iteration order.
                for (Map.Entry<String, Object> obj : paramValues.entrySet()) {
                    if (obj.getValue() != null) {
                        createPreparedStatement.setObject(row, obj.getValue());
                        logger.debug("Index({})=>{}", row, obj.getValue());
                        row++;
                    }
                }
                logger.debug("--------------------------------");
                logger.debug("Query parameters are set.");
                try (ResultSet rs = createPreparedStatement.executeQuery()) {
                    if (rscb != null) {
                        rscb.processResultSet(rs);
                    }
                    logger.info("-> Query Ends");
                }
            }
        } catch (Exception ex) {
            throw new SQLException(ex);
        } finally {
            DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Binds each row map's values to the insert statement by column position, sends them in
     * batches over one connection and commits once. A key such as COL3 maps through getColPos to
     * parameter 4 and to datatypes entry 3, so the order of entries in a map does not matter, but
     * every key must name a column present in the statement and in datatypes.
     */
    private void insertTableRecords(List recordsOfMaps, int colcount, String h2Sql, List<String> datatypes) throws SQLException {
        PreparedStatement h2Stmt = null;
        Connection conn = null;
        logger.info("-> insertTableRecords starts");
        try {
            conn = userDataSourceManager.getPooledConnection(sqlDataSource);
            h2Stmt = conn.prepareStatement(h2Sql);
            int n = 0;
            // One UTC calendar serves every date and timestamp binding, so epoch millisecond
            // values are interpreted in UTC rather than the JVM's zone.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            for (int i = 0; i < recordsOfMaps.size(); i++) {
                Map<String, String> myMap = (Map<String, String>) recordsOfMaps.get(i);
                for (Map.Entry<String, String> entrySet : myMap.entrySet()) {
                    Object value = entrySet.getValue();
                    String dateType = datatypes.get(getColPos(entrySet.getKey()) - 1);
                    // A selection with no data type has a null entry here, which matches none of
                    // the names and falls to the final setObject branch.
                    if ("DATE".equals(dateType) || "DATETIME".equals(dateType)) {
                        if (value == null) {
                            h2Stmt.setNull(getColPos(entrySet.getKey()), java.sql.Types.DATE);
                        } else if ("DATETIME".equals(dateType)) {
                            // DATE and DATETIME values must be Long epoch milliseconds; any other
                            // type throws ClassCastException, which rolls back the whole insert.
                            java.sql.Timestamp sqlDate = new java.sql.Timestamp((Long) value);
                            h2Stmt.setTimestamp(getColPos(entrySet.getKey()), sqlDate, cal);
                        } else {
                            java.sql.Date dateValue = new java.sql.Date((long) value);
                            Long time = null;
                            if (dateValue != null) {
                                time = dateValue.getTime();
                            }
                            h2Stmt.setDate(getColPos(entrySet.getKey()), new java.sql.Date(time), cal);
                        }
                    } else if ("INTEGER".equals(dateType)) {
                        if (value == null) {
                            h2Stmt.setNull(getColPos(entrySet.getKey()), java.sql.Types.INTEGER);
                        } else if (value instanceof Integer) {
                            h2Stmt.setInt(getColPos(entrySet.getKey()), (int) value);
                        } else if (value instanceof Long) {
                            h2Stmt.setLong(getColPos(entrySet.getKey()), (Long) value);
                        } else {
                            h2Stmt.setObject(getColPos(entrySet.getKey()), value);
                        }
                    } else if ("STRING".equals(dateType)) {
                        if (value == null) {
                            h2Stmt.setNull(getColPos(entrySet.getKey()), java.sql.Types.VARCHAR);
                        } else {
                            // Any non-null value is stored as its String.valueOf text, so 42
                            // becomes "42".
                            h2Stmt.setString(getColPos(entrySet.getKey()), String.valueOf(value));
                        }
                    } else if ("DECIMAL".equals(dateType)) {
                        if (value == null) {
                            h2Stmt.setNull(getColPos(entrySet.getKey()), java.sql.Types.DECIMAL);
                        } else if (value instanceof Float) {
                            h2Stmt.setFloat(getColPos(entrySet.getKey()), (float) value);
                        } else if (value instanceof Double) {
                            h2Stmt.setDouble(getColPos(entrySet.getKey()), (double) value);
                        } else {
                            h2Stmt.setObject(getColPos(entrySet.getKey()), value);
                        }
                    } else {
                        if (value == null) {
                            h2Stmt.setNull(getColPos(entrySet.getKey()), java.sql.Types.NULL);
                        } else {
                            h2Stmt.setObject(getColPos(entrySet.getKey()), value);
                        }
                    }
                }
                h2Stmt.addBatch();
                // Flushes when n is 0, 1000, 2000, ... before n is incremented: the first batch
                // sent holds one row and each later one 1000 rows, and the log shows n, e.g. 1000
                // once 1001 rows have been added.
                if (n % 1000 == 0) {
                    h2Stmt.executeBatch();
                    logger.info("Inserted ({}) records.", n);
                }
                n++;
            }
            // Sends what remains since the last flush; with 2500 rows, flushes at row indexes 0,
            // 1000 and 2000 leave indexes 2001 to 2499, 499 rows, for this call.
            h2Stmt.executeBatch();
            conn.commit();
            logger.debug("-> insertTableRecords Ends with n: {}", n);
        } catch (Exception e) {
            // A failed rollback is only logged, so the original cause is the one rethrown.
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException rollbackException) {
                logger.debug("cannot rollback transaction", rollbackException);
            }
            throw new SQLException(e);
        } finally {
            DbUtils.closeQuietly(h2Stmt);
            DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Turns a key like COL12 into parameter index 13: the regex splits where a non-digit is
     * followed by a digit, giving COL and 12, and one is added because JDBC parameters count from
     * 1 while columns start at COL0. A key without digits yields one part and throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getColPos(String str) {
        String[] part = str.split("(?<=\\D)(?=\\d)");
        return Integer.valueOf(part[1]) + 1;
    }

    /**
     * Runs one DDL statement on its own pooled connection, closing statement and connection
     * whatever happens; each failure is logged and rethrown as SQLException.
     */
    private void runDDL(String createQuery) throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        logger.debug("createQuery=>{}", createQuery);
        try {
            conn = userDataSourceManager.getPooledConnection(getSqlDataSource());
            stmt = conn.createStatement();
            stmt.executeUpdate(createQuery);
            logger.info("DB Object created successfully.");
        } catch (Exception e) {
            logger.error("Exception when creating DB object Error", e);
            throw new SQLException(e);
        } finally {
            DbUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Describes the columns that getMasterTableQuery creates: one FileColumn per selection named
     * COL0, COL1, ... in selection order, with a DataType taken as is or parsed by
     * DataType.valueOf, which throws IllegalArgumentException for an unknown name. A selection
     * without a datatype gets a null type, and Excel grouping is not applied, so INTEGER is
     * reported even where the column is DECIMAL.
     */
    public List<FileColumn> getMetaData(String tableName, ClientQueryModel clientQueryModel) {
        List<FileColumn> columnsMetaData = new ArrayList<>();
        int colPos = 0;
        for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
            FileColumn addColumn = new FileColumn();
            DataType dataType = null;
            if (clientSelection.getProperties().containsKey("datatype")) {
                Object type = clientSelection.getProperties().get("datatype");
                if (type instanceof DataType) {
                    dataType = (DataType) type;
                } else {
                    dataType = DataType.valueOf((String) type);
                }
            }
            addColumn.setColumnDataType(dataType);
            addColumn.setColumnName("COL" + colPos);
            columnsMetaData.add(addColumn);
            colPos++;
        }
        return columnsMetaData;
    }

    /**
     * For selections typed INTEGER and STRING this yields CREATE TABLE ORB_INTERNAL_x (COL0 BIGINT
     * ,COL1 VARCHAR ), with COL0 DECIMAL under Excel grouping. noofColumns is the last index, so
     * every column but the last is followed by a comma; no selections give an empty column list.
     */
    private String getMasterTableQuery(String tableName, ClientQueryModel clientQueryModel, boolean excelGrouping) {
        StringBuilder query = new StringBuilder();
        query.append("CREATE TABLE " + tableName + " (");
        int noofColumns = clientQueryModel.getSelections().size() - 1;
        int colPos = 0;
        for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
            String dataType = null;
            String columnName = "";
            if (clientSelection.getProperties().containsKey("tc")) {
                columnName = (String) clientSelection.getProperties().get("tc");
            }
            if (clientSelection.getProperties().containsKey("datatype")) {
                Object type = clientSelection.getProperties().get("datatype");
                if (type instanceof DataType) {
                    dataType = ((DataType) type).getName();
                } else {
                    dataType = (String) type;
                }
            }
            query.append("COL" + colPos + getDatatype(dataType, excelGrouping));
            if (colPos != noofColumns) {
                query.append(",");
            }
            colPos++;
        }
        query.append(")");
        return query.toString();
    }

    /**
     * Returns the name unchanged for inline use, or throws SQLException for null or any name that
     * does not fully match SQL_IDENTIFIER.
     */
    private static String requireIdentifier(String name) throws SQLException {
        if (name == null || !SQL_IDENTIFIER.matcher(name).matches()) {
            throw new SQLException("Invalid identifier: " + name);
        }
        return name;
    }

    /**
     * The index is named table_field, so ORB_INTERNAL_x and COL2 give ORB_INTERNAL_x_COL2;
     * mapField must be an existing column of the table, such as COL2, or the DDL fails.
     */
    public void createIndexOnMappingField(String tableName, String mapField) throws SQLException {
        requireIdentifier(tableName);
        requireIdentifier(mapField);
        String indexName = tableName + "_" + mapField;
        String sql = "CREATE INDEX " + indexName + " ON " + tableName + "(" + mapField + ")";
        runDDL(sql);
    }

    /**
     * Never throws: an invalid name or a failed DDL returns false, while a missing table still
     * returns true because of IF EXISTS.
     */
    public boolean dropTable(String tableName) {
        try {
            String query = "DROP TABLE IF EXISTS " + requireIdentifier(tableName);
            runDDL(query);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists the same COL0..COLn columns as the CREATE TABLE with one placeholder each; three
     * selections give INSERT INTO t(COL0,COL1,COL2) VALUES (?,?,?), so placeholder i+1 is COLi,
     * which getColPos relies on.
     */
    private String getMasterInsertQuery(String tableName, ClientQueryModel clientQueryModel) {
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO " + tableName + "(");
        int noofColumns = clientQueryModel.getSelections().size() - 1;
        int colPos = 0;
        for (int i = 0; i <= noofColumns; i++) {
            query.append("COL" + colPos);
            if (i != noofColumns) {
                query.append(",");
            }
            colPos++;
        }
        colPos = 0;
        query.append(") VALUES (");
        for (int i = 0; i <= noofColumns; i++) {
            query.append("?");
            if (i != noofColumns) {
                query.append(",");
            }
        }
        query.append(")");
        return query.toString();
    }

    /**
     * Entry i belongs to COLi and is read by insertTableRecords by column number; INTEGER becomes
     * DECIMAL under Excel grouping to match the column type chosen by getDatatype, and a selection
     * without a datatype gives null.
     */
    private List<String> getDataTypes(ClientQueryModel clientQueryModel, boolean excelGrouping) {
        List<String> dataTypes = new ArrayList<>();
        for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
            DataType dataType = null;
            if (clientSelection.getProperties().containsKey("datatype")) {
                Object type = clientSelection.getProperties().get("datatype");
                if (type instanceof DataType) {
                    dataType = (DataType) type;
                } else {
                    dataType = DataType.valueOf((String) type);
                }
            }
            if (dataType != null) {
                if (excelGrouping && DataType.INTEGER == dataType) {
                    dataType = DataType.DECIMAL;
                }
                dataTypes.add(dataType.getName());
            } else {
                dataTypes.add(null);
            }
        }
        return dataTypes;
    }

    /**
     * Returns the column type padded with spaces so it can follow the column name directly. A null
     * name makes the string switch throw NullPointerException, which the catch turns into "VARCHAR
     * "; a name matching no case returns an empty string.
     */
    private String getDatatype(String datatype, boolean excelGrouping) {
        String result = "";
        try {
            switch (datatype) {
                case "INTEGER":
                    result = " BIGINT ";
                    if (excelGrouping) {
                        result = " DECIMAL ";
                    }
                    break;
                case "DATE":
                    result = " DATE ";
                    break;
                case "DATETIME":
                    result = " TIMESTAMP ";
                    break;
                case "DECIMAL":
                    result = " DECIMAL ";
                    break;
                case "STRING":
                    result = " VARCHAR ";
                    break;
                case "BOOLEAN":
                    result = " BOOLEAN ";
                    break;
                case "UNKNOWN":
                    result = " OTHER ";
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            result = "VARCHAR ";
        }
        return result;
    }

    /**
     * The fixed prefix plus 16 random letters and digits always matches SQL_IDENTIFIER; the name
     * is not checked against existing tables.
     */
    public String getUniqueTableName() {
        return "ORB_INTERNAL_" + RandomStringUtils.randomAlphanumeric(16);
    }
}
