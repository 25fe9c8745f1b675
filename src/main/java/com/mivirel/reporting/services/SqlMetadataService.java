/*
 * Reads column metadata for database tables, views and inline SQL over pooled JDBC connections and
 * turns it into physical tables and columns that are saved through the meta object repository.
 * Catalog objects go through importPhysicalTableDefinition into processPhysicalTable, while inline
 * SQL goes through the private importMetaObjectFromQuery. Both paths wrap the query in a "where
 * 1=2" filter so only the shape of the result is read, map JDBC type codes with convertDataType,
 * and pick each column's parent object with getParentMetaObject. The sync methods run
 * processPhysicalTable again to refresh existing columns and drop those the database no longer
 * reports. addFusionQueryNode builds a whole dataset chain from an SqlNode's declared columns
 * without querying any database.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.TableType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.InlineSqlDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.RenameLabelDTO;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.metadata.DatabaseMeta;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectFactory;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectInterface;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.InvalidQueryException;
import com.mivirel.reporting.services.exceptions.ObjectImportFailedException;
import com.mivirel.reporting.services.util.DatabaseMetaDataUtils;
import com.mivirel.reporting.services.util.RandomUtil;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no per-request state in fields. The logger, the date pattern and the three injected
 * collaborators are shared, and every connection, result set and cache lives in local variables of
 * the method that uses it.
 */
@Service
public class SqlMetadataService {
    private final Logger logger = LoggerFactory.getLogger(SqlMetadataService.class);


    /**
     * Pattern for DATE parameter defaults on the Athena path: a date, a literal T, then hours,
     * minutes and seconds, with no fraction or zone. A value that does not fit this pattern fails
     * to parse and is passed on as the original string.
     */
    private static final String paramDateFormatString = "yyyy-MM-dd'T'HH:mm:ss";


    @Autowired
    MetaObjectRepository metaObjectRepository;

    @Autowired
    UserDataSourceManager userDataSourceManager;

    @Autowired
    MetaObjectService metaObjectService;

    /**
     * Returns a pooled connection that the caller owns and must close. With a null data source it
     * uses the current tenant's staging key. With a non-null source it asks the manager for that
     * source. Lookup failures are logged, not thrown, so the result can be null. A null source
     * whose tenant has no staging key also yields null.
     */
    private Connection getConnection(SqlDataSource sqlDataSource) {
        Connection conn = null;

        if (null == sqlDataSource) {

            // The tenant comes from the security context, so this branch needs a logged-in user.
            Tenant tenant = SecurityUtils.getUserTenant();
            String stagingDataSourceKey = tenant.getStagingDatasourceKey();
            logger.debug("importing object to staging datasource with stagingDataSourceKey ==> {} ", stagingDataSourceKey);

            if (null != stagingDataSourceKey) {
                try {
                    conn = userDataSourceManager.getPooledConnection(stagingDataSourceKey);
                } catch (DataSourceConnectionFailedException e) {
                    logger.error("error while getting pooled connection", e);
                }
            }
        }
        // Reached only for a non-null source, because the staging branch never runs when one is
        // given. Any exception is caught here, not only connection failures.
        if (null == conn && sqlDataSource != null) {
            try {
                conn = userDataSourceManager.getPooledConnection(sqlDataSource);
                if (conn == null) {
                    logger.debug("pooled connection is null !!");
                }
            } catch (Exception e) {
                logger.error("error while getting pooled connection", e);
            }
        }

        return conn;
    }

    /**
     * Lists schema names that match the optional pattern. When the source is the tenant's staging
     * source and no pattern is given, the list is narrowed to the one schema whose name equals the
     * dialect's staging schema, ignoring case, and the database's own spelling is kept. If no name
     * matches, the full list is returned. The data source must not be null because its dialect and
     * key are read directly.
     */
    public List<String> getSchemaNames(SqlDataSource sqlDataSource, String schemaNameLike) throws Exception {
        List<String> schemaNames = null;
        schemaNames = DatabaseMetaDataUtils.getSchemaNamesLike(getConnection(sqlDataSource), schemaNameLike, sqlDataSource.getDialectType());
        String stagingDataSourceKey = SecurityUtils.getUserTenant().getStagingDatasourceKey();

        if (sqlDataSource.getObjectKey().equals(stagingDataSourceKey) && schemaNameLike == null) {
            SQLDialectInterface sqlDialect = SQLDialectFactory.getSQLDialect(sqlDataSource.getDialectType());
            String stagingSchemaName = sqlDialect.getSchemaName(sqlDataSource);
            if (stagingSchemaName != null && !stagingSchemaName.isEmpty()) {
                for (String schemaName : schemaNames) {
                    if (schemaName.equalsIgnoreCase(stagingSchemaName)) {
                        // Replaces the list with a fixed-size single-element list, so callers
                        // cannot add to the narrowed result.
                        schemaNames = Arrays.asList(schemaName);
                        break;
                    }
                }

            }
        }

        return schemaNames;
    }

    /**
     * Finds tables by name in two ways. A case-sensitive, non-negated search is pushed to the
     * database as a pattern: LIKE "sales" becomes "%sales%", BEGINSWITH gives "sales%", ENDSWITH
     * gives "%sales", and EQUALS passes the text unchanged. Any other search loads every table in
     * the schema and filters in memory. The operator must not be null.
     */
    public List<SqlObject> getSqlObjects(SqlDataSource sqlDataSource, String schemaName, String searchText,
                                         String operator, boolean ignoreCase) throws Exception {
        List<SqlObject> tablesList = null;
        java.util.stream.Stream<SqlObject> resultStream = null;
        // Checks whether "NOT" appears anywhere in the operator, so NOTLIKE, NOTBEGINSWITH,
        // NOTEQUALS and NOTENDSWITH always take the in-memory branch, even when the search is
        // case-sensitive.
        if ((!ignoreCase) && (operator.indexOf("NOT") < 0)) {
            if (operator.equals("LIKE")) {
                searchText = "%" + searchText + "%";
            } else if (operator.equals("BEGINSWITH")) {
                searchText += "%";
            } else if (operator.equals("ENDSWITH")) {
                searchText = "%" + searchText;
            }

            tablesList = DatabaseMetaDataUtils.getTableNamesFromSchema(getConnection(sqlDataSource), schemaName, sqlDataSource.getDialectType(),
                    searchText);
        } else {
            // case-insensitive or negated search is filtered in memory
            String nameSearchTxt = searchText;
            // A null pattern asks for the unfiltered table list, and the operator is applied
            // below.
            tablesList = DatabaseMetaDataUtils
                    .getTableNamesFromSchema(getConnection(sqlDataSource), schemaName, sqlDataSource.getDialectType(), null);
            // With an empty table list or a blank search text, the unfiltered list is returned as
            // is.
            if (CollectionUtils.isNotEmpty(tablesList) && StringUtils.isNotBlank(nameSearchTxt)) {
                if (operator.equals("LIKE")) {
                    if (ignoreCase) {
                        // Each branch builds a parallel filter on the object name. Collecting with
                        // toList keeps the database's original order.
                        resultStream = tablesList.parallelStream()
                                .filter(item -> StringUtils.containsIgnoreCase(item.getObjectName(), nameSearchTxt));
                    } else {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> StringUtils.contains(item.getObjectName(), nameSearchTxt));
                    }
                } else if (operator.equals("NOTLIKE")) {
                    if (ignoreCase) {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> !StringUtils.containsIgnoreCase(item.getObjectName(), nameSearchTxt));
                    } else {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> !StringUtils.contains(item.getObjectName(), nameSearchTxt));
                    }
                } else if (operator.equals("BEGINSWITH")) {
                    if (ignoreCase) {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> StringUtils.startsWithIgnoreCase(item.getObjectName(), nameSearchTxt));
                    } else {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> StringUtils.startsWith(item.getObjectName(), nameSearchTxt));
                    }
                } else if (operator.equals("NOTBEGINSWITH")) {
                    if (ignoreCase) {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> !StringUtils.startsWithIgnoreCase(item.getObjectName(), nameSearchTxt));
                    } else {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> !StringUtils.startsWith(item.getObjectName(), nameSearchTxt));
                    }
                } else if (operator.equals("EQUALS")) {
                    if (ignoreCase) {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> StringUtils.equalsIgnoreCase(item.getObjectName(), nameSearchTxt));
                    } else {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> StringUtils.equals(item.getObjectName(), nameSearchTxt));
                    }
                } else if (operator.equals("NOTEQUALS")) {
                    if (ignoreCase) {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> !StringUtils.equalsIgnoreCase(item.getObjectName(), nameSearchTxt));
                    } else {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> !StringUtils.equals(item.getObjectName(), nameSearchTxt));
                    }
                } else if (operator.equals("ENDSWITH")) {
                    if (ignoreCase) {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> StringUtils.endsWithIgnoreCase(item.getObjectName(), nameSearchTxt));
                    } else {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> StringUtils.endsWith(item.getObjectName(), nameSearchTxt));
                    }
                } else if (operator.equals("NOTENDSWITH")) {
                    if (ignoreCase) {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> !StringUtils.endsWithIgnoreCase(item.getObjectName(), nameSearchTxt));
                    } else {
                        resultStream = tablesList.parallelStream()
                                .filter(item -> !StringUtils.endsWith(item.getObjectName(), nameSearchTxt));
                    }
                }
                // Stays null when the operator matches none of the names above, and then the full
                // unfiltered list is returned.
                if (resultStream != null) {
                    return resultStream.collect(Collectors.toList());
                }

            }
        }
        return tablesList;

    }

    /**
     * Builds an unsaved physical table from the result-set metadata of an inline SQL query. It
     * returns null for a null DTO, an unknown physical model or a query with no columns. A blank
     * query or object name throws DataSourceConnectionFailedException with ERR_NULL_FIELDS. The
     * query is first wrapped as a subquery with "where 1=2" so that no rows come back.
     */
    private SqlPhysicalTable importMetaObjectFromQuery(InlineSqlDTO inlineSqlDTO, String locale,
                                                       List<RenameLabelDTO> criterias, String objectKey)
            throws InvalidQueryException, SQLException, DataSourceConnectionFailedException {
        if (inlineSqlDTO == null) {
            logger.debug("inlineSqlDTO is null : returning the method without doing anything");
            return null;
        }

        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null, pstmt1 = null;
        String sqlQuery = null, schemaName = null, objectName = null, objectDesc = null;
        SqlPhysicalModel physicalModel = null;
        SqlPhysicalTable sqlPhysicalTable = null;

        Long physicalModelId = inlineSqlDTO.getPhysicalModelId();
        // Lives only for this call. It lets columns that share a data type reuse one parent lookup
        // instead of querying the repository once per column.
        Map<String, MetaObject> cachedMetaObjects = new HashMap<>();
        try {
            physicalModel = (SqlPhysicalModel) metaObjectRepository.getOne(physicalModelId);

            if ( physicalModel != null ) {
                sqlQuery = inlineSqlDTO.getSqlQueryString();
                logger.debug("importing metadata for sqlQuery=>{}", sqlQuery);
                schemaName = inlineSqlDTO.getSchemaName();
                objectName = inlineSqlDTO.getObjectName();
                if ( StringUtils.isBlank(sqlQuery) || StringUtils.isBlank(objectName) ) {
                    throw new DataSourceConnectionFailedException("ERR_NULL_FIELDS");
                }
                objectDesc = inlineSqlDTO.getObjectDescription();
                physicalModelId = inlineSqlDTO.getPhysicalModelId();

                SqlDataSource dataSource = physicalModel.getDatasource();
                // The connection comes from the model's data source and is closed in the finally
                // block along with both statements and the result set.
                conn = getConnection(dataSource);

                // below code tries to make it DB generic, generally LIMIT and
                // pagination keywords are not ANSI SQL
                String sql = "select * from (" + sqlQuery + ") t_alias_name9898 where 1=2";

                // if current data source is Athena, Athena does not support BIND
                // paramters
                if ("ATHENA".equals(dataSource.getDialectType())) {
                    logger.debug("ATHENA dialect. Replacing parameter values because not supporting bind variables");
                    // Bind variables are not used for Athena, so parameter values are written into
                    // the SQL text instead of being bound.
                    Map<String, Object> params = new HashMap<>();

                    SimpleDateFormat df = new SimpleDateFormat(paramDateFormatString);
                    // Builds the name-to-value map from each parameter's default. For any type
                    // whose name contains DATE, which includes DATETIME, a null default becomes
                    // the current time and a string default is parsed with the class pattern. If
                    // parsing fails, the string is kept and the error is only logged at debug
                    // level.
                    inlineSqlDTO.getParams().forEach((k, param) -> {
                        Object value = param.getDefaultValue();
                        if (param.getType().getName().indexOf("DATE") != -1) {
                            if (value == null) {
                                value =  new Date();
                            } else {
                                try {
                                    value = df.parse((String) value);
                                } catch (ParseException e) {
                                    logger.debug("Error when parsing date value=>{}", value);
                                }
                            }
                        }
                        params.put(k, value);
                    });

                    SQLDialectInterface dialect = SQLDialectFactory.getSQLDialect(dataSource.getDialectType());
                    sql = Util.replaceWithParameterValues(sql, params, dialect);
                    logger.debug("Query after replacing with parameters=>{}", sql);
                    pstmt = conn.prepareStatement(sql);

                } else {

                    // Every other dialect binds the DTO parameters into the wrapped query through
                    // the shared helper.
                    pstmt = Util.createParameterizedPreparedStatement(conn, sql, inlineSqlDTO.getParams());

                }

                // instead of throwing exception here, we can fall back to
                // scanning entire query
                // string for now using exception in this case, will
                // change if required
                try {
                    // Any failure of the wrapped query is swallowed, leaving rs null, which sends
                    // control to the whole-query fallback below.
                    rs = pstmt.executeQuery();
                } catch (Exception ee) {
                    logger.debug("Error occurred with subquery syntax to limit data, trying with whole query {}",
                            ee.toString());
                }
                // rather then limiting records if query has any syntax issue then rs
                // will be null,
                // in that case trying execution of actual query,
                // will execute entire query and check for any error, if
                // issue then will import metadata by using complete query
                if (rs == null) {

                    // The fallback runs the original, unwrapped query, so it can return real rows.
                    // On Athena it inlines the raw default values without the date parsing used
                    // above. Any failure here becomes an InvalidQueryException that carries the
                    // driver message.
                    try {
                        // if current data source is Athena, Athena does not support BIND
                        // paramters
                        if ("ATHENA".equals(dataSource.getDialectType())) {
                            logger.debug("ATHENA dialect. Replacing parameter values because not supporting bind variables");
                            Map<String, Object> params = new HashMap<>();
                            inlineSqlDTO.getParams().forEach((k, v) -> {
                                params.put(k, v.getDefaultValue());
                            });
                            SQLDialectInterface dialect = SQLDialectFactory.getSQLDialect(dataSource.getDialectType());
                            sql = Util.replaceWithParameterValues(sqlQuery, params, dialect);
                            pstmt1 = conn.prepareStatement(sql);

                        } else {
                            pstmt1 = Util.createParameterizedPreparedStatement(conn, sqlQuery, inlineSqlDTO.getParams());
                        }

                        rs = pstmt1.executeQuery();
                    } catch (Exception ee) {
                        throw new InvalidQueryException(ee.toString(), ee);
                    }
                }

                ResultSetMetaData rsmd = null;
                if (rs != null) {
                    rsmd = rs.getMetaData();
                } else {
                    throw new InvalidQueryException("INVALID_QUERY");
                }

                int colCount = 0;
                if (rsmd != null) {
                    colCount = rsmd.getColumnCount();
                }
                // With zero columns no table is built, and null is returned.
                if (colCount > 0) {
                    sqlPhysicalTable = new SqlPhysicalTable(physicalModel);
                    sqlPhysicalTable.setTargetSchema(schemaName);
                    // A caller-supplied key is applied. Without one, the key stays as the new
                    // table has it.
                    if (StringUtils.isNotBlank(objectKey)) {
                        sqlPhysicalTable.setObjectKey(objectKey);
                    }
                    sqlPhysicalTable.setTargetTableType(TargetTableType.INLINE_SQL);
                    // The SQL text itself is stored as the target table, and
                    // syncPhysicalTableWithDB later wraps this text again as a subquery.
                    sqlPhysicalTable.setTargetTable(sqlQuery);
                    sqlPhysicalTable.setTableType(TableType.OTHER);

                    List<IPhysicalColumn> fields = sqlPhysicalTable.getPhysicalColumns();

                    // True only when the client query model has at least one selection. This turns
                    // on the COL-index label lookup below.
                    boolean queryModelExists = (inlineSqlDTO.getClientQueryModel() != null)
                            && CollectionUtils.isNotEmpty(inlineSqlDTO.getClientQueryModel().getSelections());

                    for (int i = 0; i < colCount; i++) {

                        // The table name and description are set on the first column pass, with
                        // the object name optionally renamed by the criteria.
                        if (i == 0) {
                            String niceName = objectName;
                            if (criterias != null && criterias.size() > 0) {
                                niceName = Util.renameLabel(objectName, criterias);
                            }
                            sqlPhysicalTable.setName(new LocalizedString(locale, niceName));
                            sqlPhysicalTable.setDescription(new LocalizedString(locale, objectDesc));
                        }

                        String columnName = rsmd.getColumnName(i + 1);
                        // if got label name then will apply on node metadata
                        String columnLabel = rsmd.getColumnLabel(i + 1);

                        if (queryModelExists) {
                            try {
                                // Uppercases the label, removes every "COL" in it, and reads the
                                // rest as an index into the selections. For example, "col3"
                                // becomes "3" and takes the name of selection 3. "AMOUNT" throws
                                // NumberFormatException and falls back to renaming the column
                                // name, or keeps the JDBC label when there are no criteria.
                                String colName = columnLabel.toUpperCase();
                                logger.debug("colName=>{}", colName);
                                colName = colName.replaceAll("COL", "");
                                int index = Integer.parseInt(colName);
                                logger.debug("index=>{}", index);
                                ClientSelection selection = inlineSqlDTO.getClientQueryModel().getSelections().get(index);
                                if (selection != null && StringUtils.isNotBlank(selection.getName())) {
                                    columnLabel = selection.getName();
                                }
                            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                                logger.error(e.toString());
                                if (criterias != null && criterias.size() > 0) {
                                    columnLabel = Util.renameLabel(rsmd.getColumnName(i + 1), criterias);
                                }
                            }
                        } else if (criterias != null && criterias.size() > 0) {
                            columnLabel = Util.renameLabel(rsmd.getColumnName(i + 1), criterias);
                        }

                        SqlPhysicalColumn physicalColumn = new SqlPhysicalColumn(sqlPhysicalTable);

                        // The raw JDBC column name is the target, and property "al" keeps the
                        // label as the driver reported it, before any renaming.
                        physicalColumn.setTargetColumn(columnName);
                        physicalColumn.setAggregationType(AggregationType.NONE);
                        physicalColumn.setProperty("al", rsmd.getColumnLabel(i + 1));

                        physicalColumn.setName(new LocalizedString(locale, columnLabel));
                        physicalColumn.setDescription(new LocalizedString(locale, columnLabel));
                        physicalColumn.setSqlType(rsmd.getColumnTypeName(i + 1));

                        int type = rsmd.getColumnType(i + 1);

                        // The field type is guessed from the column name and may be overridden to
                        // FACT below for decimals that have a scale.
                        FieldType fieldType = FieldType.guessFieldType(columnName);

                        if ("DATE".equalsIgnoreCase(rsmd.getColumnTypeName(i + 1))) {
                            // 91 is the value of java.sql.Types.DATE, so a column whose type name
                            // is DATE maps to DataType.DATE whatever code the driver gave it.
                            type = 91;
                        }
                        DataType dataType = convertDataType(type);

                        // A decimal with scale 0 is stored as INTEGER. For example, NUMERIC(10,0)
                        // becomes INTEGER, while NUMERIC(12,2) stays DECIMAL with SUM aggregation
                        // and FACT field type. A negative scale is not 0, so it also stays
                        // DECIMAL.
                        if (dataType.equals(DataType.DECIMAL) && rsmd.getScale(i + 1) == 0) {
                            dataType = DataType.INTEGER;
                        }else if (dataType.equals(DataType.DECIMAL)){
                            physicalColumn.setAggregationType(AggregationType.SUM);
                            fieldType = FieldType.FACT;
                        }

                        physicalColumn.setFieldType(fieldType);
                        physicalColumn.setDataType(dataType);

                        int decimals = rsmd.getScale(i + 1);
                        // A negative scale reported by the driver is clamped to 0 decimal digits.
                        physicalColumn.setDecimalDigits((decimals < 0) ? 0 : decimals);

                        physicalColumn.setSize(rsmd.getPrecision(i + 1));
                        physicalColumn.setSearchable(rsmd.isSearchable(i + 1));

                        // Only auto-increment marks a column as unique and part of the primary key
                        // here. This path never reads the primary keys of any table.
                        if (rsmd.isAutoIncrement(i + 1)) {
                            physicalColumn.setAutoIncrement(true);
                            physicalColumn.setUnique(true);
                            physicalColumn.setPartOfPK(true);
                        } else {
                            physicalColumn.setAutoIncrement(false);
                            physicalColumn.setUnique(false);
                            physicalColumn.setPartOfPK(false);
                        }

                        physicalColumn.setPartOfFK(false);

                        // Defaults to not nullable. Only ResultSetMetaData.columnNullable, which
                        // is 1, flips it, so an unknown nullability stays false.
                        physicalColumn.setNullable(false);
                        if (rsmd.isNullable(i + 1) == 1) {
                            physicalColumn.setNullable(true);
                        }

                        // Any exception from the case-sensitivity check is ignored, and the flag
                        // is left unset. In processPhysicalTable the same exception aborts the
                        // import.
                        try {
                            if (rsmd.isCaseSensitive(i + 1)) {
                                physicalColumn.setCaseSensitive(true);
                            } else {
                                physicalColumn.setCaseSensitive(false);
                            }
                        } catch (Exception ignored) {
                        }

                        if (rsmd.isSigned(i + 1)) {
                            physicalColumn.setSigned(true);
                        } else {
                            physicalColumn.setSigned(false);
                        }
                        // The parent object depends on the final data type, so the parent is
                        // resolved after the scale-based INTEGER or DECIMAL decision.
                        MetaObject parentMO = getParentMetaObject(dataType, physicalModel,
                                cachedMetaObjects);
                        physicalColumn.setParentMetaObject(parentMO);

                        fields.add(physicalColumn);
                    }
                }
            } else {
                logger.error("Physical model doesn't exits for the id : {}", physicalModelId);
            }
        } finally {
            // DbUtils.closeQuietly skips nulls and swallows close errors, so cleanup runs the same
            // way after success or an exception.
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(pstmt);
            DbUtils.closeQuietly(pstmt1);
            DbUtils.closeQuietly(conn);
        }
        return sqlPhysicalTable;
    }

    /**
     * Imports each listed catalog object the model does not yet hold, using the fixed locale "en",
     * and saves each new table. When at least one table was imported, the model's parent gets a
     * last-modified user and time. Any error in that stamping step is ignored, including a missing
     * logged-in user.
     */
    @Transactional
    public void importMetaObjects(List<SqlObject> objectList, SqlPhysicalModel physicalModel,
                                  List<RenameLabelDTO> criterias) throws ObjectImportFailedException, SQLException,
            DataSourceConnectionFailedException {
        SqlPhysicalTable sqlPhysicalTable = null;
        boolean imported = false;
        for (SqlObject temp : objectList) {
            boolean objectExist = false;
            // The model's table list is read again for each object. Schema and table match
            // ignoring case, and two null schemas count as equal.
            List<SqlPhysicalTable> tables = physicalModel.getPhysicalTables();
            for (SqlPhysicalTable sqlPhysicalTable1 : tables) {
                if (StringUtils.equalsIgnoreCase(sqlPhysicalTable1.getTargetSchema(), temp.getSchemaName())
                        && StringUtils.equalsIgnoreCase(sqlPhysicalTable1.getTargetTable(), temp.getObjectName())) {
                    objectExist = true;
                    break;
                }
            }
            if (!objectExist) {
                sqlPhysicalTable = importPhysicalTableDefinition(temp, "en", physicalModel, criterias);
                // set node type property
                if (temp.getNodeType() != null) {
                    // The node type is stored lowercased on the new table before it is saved.
                    sqlPhysicalTable.setProperty("NODE_TYPE", temp.getNodeType().toLowerCase());
                }
                sqlPhysicalTable = metaObjectRepository.save(sqlPhysicalTable);
                imported = true;
            } else {
                logger.debug("Object {} already exist in physical model {}", temp, physicalModel.getDefaultLocaleName());
            }

        }

        try {
            if (imported && physicalModel != null) {
                // The physical model's parent is cast to MetaObject and then stamped and saved.
                MetaObject domain = (MetaObject) physicalModel.getParent();
                if (domain != null) {
                    domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
                    domain.setLastModifiedDate(new Date());
                    metaObjectRepository.save(domain);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds an unsaved physical table for a catalog object. The display name is the upload file
     * name when present, otherwise the object name, optionally renamed by the criteria. Column
     * metadata is filled in by processPhysicalTable in import mode, so the returned table carries
     * its new columns.
     */
    public SqlPhysicalTable importPhysicalTableDefinition(SqlObject table, String locale, SqlPhysicalModel physicalModel,
                                                          List<RenameLabelDTO> criterias) throws ObjectImportFailedException, SQLException,
            DataSourceConnectionFailedException {
        logger.debug("Started importing object=>{}", table);
        String schemaName = table.getSchemaName(), objectName = table.getObjectName();
        String physicalTableName = table.getUploadFileName();
        if (physicalTableName == null) {
            physicalTableName = table.getObjectName();
        }
        String objType = table.getObjectType();

        // below code tries to make it DB generic, generally LIMIT and pagination
        // keywords are not ANSI SQL
        DatabaseMeta databaseMeta = new DatabaseMeta(physicalModel.getDatasource().getDialectType());

        // The schema and table are quoted by the dialect, and "WHERE 1 = 2" keeps the probe from
        // returning rows.
        String metadataSql = "SELECT * FROM " + databaseMeta.getQuotedSchemaTableCombination(schemaName, objectName)
                + " WHERE 1 = 2";

        SqlPhysicalTable sqlPhysicalTable = null;
        sqlPhysicalTable = new SqlPhysicalTable(physicalModel);
        sqlPhysicalTable.setTargetSchema(schemaName);

        String niceName = physicalTableName;
        if (criterias != null && criterias.size() > 0) {
            niceName = Util.renameLabel(physicalTableName, criterias);
        }
        sqlPhysicalTable.setName(new LocalizedString(locale, niceName));
        sqlPhysicalTable.setDescription(new LocalizedString(locale, niceName));

        // Object types other than TABLE, VIEW and SYNONYM, including null, become UNKNOWN.
        if ("TABLE".equals(objType)) {
            sqlPhysicalTable.setTargetTableType(TargetTableType.TABLE);
        } else if ("VIEW".equals(objType)) {
            sqlPhysicalTable.setTargetTableType(TargetTableType.VIEW);

        } else if ("SYNONYM".equals(objType)) {
            sqlPhysicalTable.setTargetTableType(TargetTableType.SYNONYM);

        } else {
            sqlPhysicalTable.setTargetTableType(TargetTableType.UNKNOWN);
        }

        sqlPhysicalTable.setTargetTable(objectName);
        if (table.getFileMetaDataDTO() != null) {
            sqlPhysicalTable.setProperty(IPhysicalTable.FILE_META_DATA, table.getFileMetaDataDTO());
        }

        // Guesses the table role from the uppercased name, and the object name must not be null.
        // For example, "dim_customer" becomes DIMENSION and "SALES_FACT" becomes FACT. "DIM_FACT"
        // is a DIMENSION because the dimension test runs first.
        String upper = objectName.toUpperCase();

        if (upper.startsWith("D_") || upper.startsWith("DIM") || upper.endsWith("DIM")) {
            sqlPhysicalTable.setTableType(TableType.DIMENSION);
        } else if (upper.startsWith("F_") || upper.startsWith("FACT") || upper.endsWith("FACT")) {
            sqlPhysicalTable.setTableType(TableType.FACT);
        } else {
            sqlPhysicalTable.setTableType(TableType.OTHER);
        }

        // When given, the column names replace the JDBC labels by position during processing.
        List<String> columnNames = table.getColumnNames();
        sqlPhysicalTable = processPhysicalTable(sqlPhysicalTable, schemaName, objectName, physicalModel, criterias,
                columnNames, locale, false, metadataSql);

        return sqlPhysicalTable;
    }

    /**
     * Chooses the parent object for a column from the model's child properties: "ipmo" for
     * INTEGER, "cpmo" for DECIMAL, "dpmo" for DATE, "dtmo" for DATETIME, "spmo" for STRING, "bpmo"
     * for BOOLEAN, and "bapmo" otherwise. An empty key, or a key that finds nothing, falls back to
     * "bapmo". For example, a DECIMAL column with no "cpmo" resolves through "bapmo".
     */
    public MetaObject getParentMetaObject(DataType dataType, SqlPhysicalModel physicalModel,
                                          Map<String, MetaObject> cachedMetaObjects) {

        String objectKey = null;
        MetaObject parentMO = null;
        // The property values are cast to String, so a non-string value stored under these keys
        // would throw ClassCastException.
        Map<String, Object> pmProperties = physicalModel.getChildProperties();
        switch (dataType) {
            case INTEGER:
                objectKey = (String) pmProperties.get("ipmo");
                break;
            case DECIMAL:
                objectKey = (String) pmProperties.get("cpmo");
                break;
            case DATE:
                objectKey = (String) pmProperties.get("dpmo");
                break;
            case DATETIME:
                objectKey = (String) pmProperties.get("dtmo");
                break;
            case STRING:
                objectKey = (String) pmProperties.get("spmo");
                break;
            case BOOLEAN:
                objectKey = (String) pmProperties.get("bpmo");
                break;
            default:
                objectKey = (String) pmProperties.get("bapmo");
                break;
        }

        if (StringUtils.isEmpty(objectKey)) {
            objectKey = (String) pmProperties.get("bapmo");
        }
        // The cache is checked first. A key cached with a null value returns null here without a
        // repository call, which then sends the lookup to the "bapmo" fallback.
        if (cachedMetaObjects.containsKey(objectKey)) {
            parentMO = cachedMetaObjects.get(objectKey);
        } else {
            parentMO = metaObjectRepository.findByObjectKey(objectKey);
        }
        if (parentMO == null) {
            objectKey = (String) pmProperties.get("bapmo");
            if (cachedMetaObjects.containsKey(objectKey)) {
                parentMO = cachedMetaObjects.get(objectKey);
            } else {
                parentMO = metaObjectRepository.findByObjectKey(objectKey);
            }

        }
        // The result is cached under the key that was finally used, even when the result is null.
        cachedMetaObjects.put(objectKey, parentMO);
        return parentMO;
    }

    /**
     * Runs the query import with the fixed locale "en", saves the resulting table, then stamps the
     * table's grandparent, reached through the physical model, with the current user and time.
     * Failures in the stamping step are ignored, so they do not undo the saved table.
     */
    @Transactional
    public SqlPhysicalTable importMetaObjectFromQuery(InlineSqlDTO inlineSqlDTO, List<RenameLabelDTO> criterias,
                                                      String objectKey) throws InvalidQueryException, SQLException, DataSourceConnectionFailedException {
        SqlPhysicalTable sqlPhysicalTable = importMetaObjectFromQuery(inlineSqlDTO, "en", criterias, objectKey);

        sqlPhysicalTable = metaObjectRepository.save(sqlPhysicalTable);

        try {
            if (sqlPhysicalTable != null) {
                MetaObject domain = (MetaObject) sqlPhysicalTable.getParent().getParent();
                if (domain != null) {
                    domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
                    domain.setLastModifiedDate(new Date());
                    metaObjectRepository.save(domain);
                }
            }
        } catch (Exception ignored) {
        }

        return sqlPhysicalTable;
    }

    /**
     * Maps JDBC type codes onto the coarse data types. For example, BIGINT and BIT become INTEGER,
     * TIME and TIMESTAMP become DATETIME, and FLOAT and NUMERIC become DECIMAL. Any other code,
     * such as BLOB, becomes UNKNOWN.
     */
    private DataType convertDataType(int type) {
        switch (type) {
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIT:
                return DataType.INTEGER;
            case Types.CHAR:
            case Types.CLOB:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.NCLOB:
            case Types.VARCHAR:
                return DataType.STRING;
            case Types.DATE:
                return DataType.DATE;
            case Types.TIMESTAMP:
            case Types.TIME:
                return DataType.DATETIME;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.DECIMAL:
                return DataType.DECIMAL;
            case Types.BOOLEAN:
                return DataType.BOOLEAN;
            default:
                return DataType.UNKNOWN;
        }
    }

    /**
     * Creates a BusinessTable for the given physical table
     */
    public LogicalTable createBusinessTable(SqlPhysicalTable physicalTable, String locale) {
        // Creates one logical column for each physical column, in the physical table's order. The
        // table name is a beautified form of the physical table's default name. Nothing is saved
        // here.
        LogicalTable businessTable = new LogicalTable(null, physicalTable);
        businessTable.setName(new LocalizedString(locale, Util.beautifyName(physicalTable.getDefaultLocaleName())));

        for (IPhysicalColumn physicalColumn : physicalTable.getPhysicalColumns()) {
            LogicalColumn businessColumn = new LogicalColumn();
            businessColumn.setPhysicalColumn(physicalColumn);
            businessColumn.setLogicalTable(businessTable);
            businessTable.addLogicalColumn(businessColumn);
        }

        return businessTable;
    }

    /**
     * Refreshes a saved table's columns from the database and saves the table. Inline SQL is
     * wrapped as a subquery from its stored text, while other tables are probed by their quoted
     * name. There are no criteria or column names, so only newly found columns get fresh labels.
     */
    @Transactional
    public void syncPhysicalTableWithDB(Long physicalTableId) throws DataSourceConnectionFailedException, SQLException {
        SqlPhysicalTable sqlPhysicalTable = (SqlPhysicalTable) metaObjectRepository.getOne(physicalTableId);

        if (sqlPhysicalTable == null) {
            logger.debug("No PhysicalTable with exists with physicalTableId {} ", physicalTableId);
            return;
        }
        String schemaName = sqlPhysicalTable.getTargetSchema();
        String tableName = sqlPhysicalTable.getTargetTable();
        SqlPhysicalModel physicalModel = (SqlPhysicalModel) sqlPhysicalTable.getPhysicalModel();
        String metadataSql = null;

        if (TargetTableType.INLINE_SQL.equals(sqlPhysicalTable.getTargetTableType())) {// inline sql objects
            metadataSql = "select * from (" + tableName + ")  aliasName where 1=2";
        } else {
            // below code tries to make it DB generic, generally LIMIT and pagination
            // keywords are not ANSI SQL
            DatabaseMeta databaseMeta = new DatabaseMeta(physicalModel.getDatasource().getDialectType());

            metadataSql = "SELECT * FROM " + databaseMeta.getQuotedSchemaTableCombination(schemaName, tableName)
                    + " WHERE 1 = 2";
        }

        sqlPhysicalTable = processPhysicalTable(sqlPhysicalTable, schemaName, tableName, physicalModel, null, null, "en",
                true, metadataSql);

        metaObjectRepository.save(sqlPhysicalTable);
    }

    /**
     * Syncs every SqlPhysicalTable child of the model, one after another. Each table call is a
     * direct call within this class, not through the Spring proxy, so it runs inside this method's
     * transaction. The first exception stops the loop and leaves the remaining tables unsynced.
     */
    @Transactional
    public void syncPhysicalModelWithDB(Long physicalModelId) throws DataSourceConnectionFailedException, SQLException {
        MetaObjectModelDTO sqlPhysicalModel = metaObjectRepository.findSqlPhysicalModel(physicalModelId);

        if (sqlPhysicalModel == null) {
            logger.debug("No PhysicalModel exists with physicalTableId {} ", physicalModelId);
            return;
        }

        List<Class> classes = new ArrayList<>();
        classes.add(SqlPhysicalTable.class);
        List<MetaObject> physicalTables = metaObjectRepository.findLogicalModelChildren(sqlPhysicalModel.getId(), classes);

        for (MetaObject physicalTable : physicalTables) {
            syncPhysicalTableWithDB(physicalTable.getId());
        }
    }

    /**
     * imports or sync physical table with respect to its schema name and object
     * name
     */
    private SqlPhysicalTable processPhysicalTable(SqlPhysicalTable sqlPhysicalTable, String schemaName,
                                                  String objectName, SqlPhysicalModel physicalModel, List<RenameLabelDTO> criterias, List<String> columnNames,
                                                  String locale, boolean isSyncDB, String metadataSql)
            throws DataSourceConnectionFailedException, SQLException {
        // Shared by import, where isSyncDB is false, and sync. Import appends new columns to the
        // table. Sync reuses existing columns by target name, refreshes their type fields, and
        // replaces the column list with what the database reports plus any formula columns.
        // Failures are rethrown as DataSourceConnectionFailedException or SQLException.
        logger.debug("processPhysicalTable method started");
        // Returns null without touching the database when there is no SQL, no table or no model.
        if (!StringUtils.isEmpty(metadataSql) && sqlPhysicalTable != null && physicalModel != null) {
            logger.debug("isSyncDB: {}", isSyncDB);
            Connection conn = null;
            ResultSet rs = null;
            PreparedStatement pstmt = null;

            ResultSetMetaData rsmd = null;

            DatabaseMetaData dbmd = null;

            Long physicalTableId = sqlPhysicalTable.getId();

            // A table with a null or negative id counts as unsaved, so every column is created new
            // and the existing-column map is never consulted.
            boolean isNewPhysicalTable = ((physicalTableId == null) || (physicalTableId < 0));

            SqlDataSource dataSource = physicalModel.getDatasource();

            Map<String, MetaObject> cachedMetaObjects = new HashMap<>();
            try {
                conn = getConnection(dataSource);
                if (conn == null) {
                    throw new DataSourceConnectionFailedException("Failed to get Connection");
                }

                List<IPhysicalColumn> fields = sqlPhysicalTable.getPhysicalColumns();

                List<IPhysicalColumn> physicalColumnsFromDB = new ArrayList<>();

                pstmt = conn.prepareStatement(metadataSql);

                try {
                    // Reads the metadata from the prepared statement without running it, since
                    // JDBC allows this call to return null. On null or any failure, it executes
                    // the probe instead, which returns no rows because of the 1=2 filter. If that
                    // also fails, it throws DataSourceConnectionFailedException with
                    // INVALID_QUERY.
                    rsmd = pstmt.getMetaData();
                    if (rsmd == null) {
                        throw new SQLException("Metadata not available before execution");
                    }
                } catch (Exception ee) {
                    logger.error("Failed to get the metadata=>{}", ee);
                    try {
                        DbUtils.closeQuietly(pstmt);
                        pstmt = conn.prepareStatement(metadataSql);
                        rs = pstmt.executeQuery();
                        rsmd = rs.getMetaData();
                    } catch (Exception e) {
                        logger.error("Failed SQL : {}", metadataSql);
                        logger.error("Failed to get the metadata=>{}", e);
                        throw new DataSourceConnectionFailedException("INVALID_QUERY");
                    }
                }

                dbmd = conn.getMetaData();

                Map<String, Boolean> primaryKeys = null;

                try {
                    try {
                        // The first lookup passes the schema name as both catalog and schema. If
                        // that throws, or if it returns no rows, the lookup runs again with a null
                        // catalog. Any failure in the lookup is logged and ignored, so primary
                        // keys then come only from auto-increment.
                        rs = dbmd.getPrimaryKeys(schemaName, schemaName, objectName);
                    } catch (Exception emd) {
                        // falling back to second option
                        logger.error("Anticipated Exception, going for fall back,was the table inline sql? ERROR=>{}",
                                emd.toString());
                        rs = dbmd.getPrimaryKeys(null, schemaName, objectName);
                    }
                    // Collects the primary key column names, reading the first row before the
                    // loop, as a set held in the map keys.
                    if (rs != null && rs.next()) {
                        primaryKeys = new HashMap<>();
                        primaryKeys.put(rs.getString("COLUMN_NAME"), true);
                        logger.debug("Primary key column=>{}", rs.getString("COLUMN_NAME"));
                        while (rs.next()) {
                            primaryKeys.put(rs.getString("COLUMN_NAME"), true);
                        }
                    }
                    if (primaryKeys == null) {
                        DbUtils.closeQuietly(rs);
                        rs = dbmd.getPrimaryKeys(null, schemaName, objectName);
                        while (rs != null && rs.next()) {
                            if (primaryKeys == null) {
                                primaryKeys = new HashMap<>();
                            }
                            primaryKeys.put(rs.getString("COLUMN_NAME"), true);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error when getting primary keys for the object, was the table inline sql? {}, ERROR=>{}", objectName, e);
                } finally {
                    DbUtils.closeQuietly(rs);
                }

                Map<String, Boolean> forienKeys = null;
                // TODO : code for forien keys needs tobe added here

                int numcols = rsmd.getColumnCount();
                logger.debug("Total number of columns in the table {}", numcols);
                int columnNamSize = 0;
                // The column names are optional. Their count limits how many leading columns take
                // a name from the list.
                if (CollectionUtils.isNotEmpty(columnNames)) {
                    columnNamSize = columnNames.size();
                    logger.debug("Total number of column names in the table {}", columnNamSize);
                }
                SqlPhysicalColumn sqlPhysicalCol = null;
                // Existing columns are keyed by exact target name, so a database column whose case
                // changed is treated as a new column. If two existing columns share a target name,
                // the later one wins.
                Map<String, SqlPhysicalColumn> columnsMap = new HashMap<String, SqlPhysicalColumn>();
                List<IPhysicalColumn> children = sqlPhysicalTable.getPhysicalColumns();

                for (IPhysicalColumn iPhysicalColumn : children) {
                    sqlPhysicalCol = (SqlPhysicalColumn) iPhysicalColumn;
                    columnsMap.put(sqlPhysicalCol.getTargetColumn(), sqlPhysicalCol);
                }
                logger.debug("loaded map with existing columns {}", children.size());

                for (int i = 0; i < numcols; i++) {
                    logger.debug("Started processing {} column", i);
                    boolean isnewPhysicalColumn = true;
                    String columnName = rsmd.getColumnName(i + 1);
                    logger.debug("Column name: {}", columnName);
                    SqlPhysicalColumn physicalColumn = null;
                    if (isNewPhysicalTable) {
                        physicalColumn = new SqlPhysicalColumn(sqlPhysicalTable);
                    } else {
                        physicalColumn = columnsMap.get(columnName);
                        if (physicalColumn == null) {
                            physicalColumn = new SqlPhysicalColumn(sqlPhysicalTable);
                        } else {
                            isnewPhysicalColumn = false;
                        }
                    }

                    physicalColumn.setTargetColumn(columnName);

                    // The label, name, description and initial aggregation are set only for new
                    // columns, so a user's labels survive sync. Type fields below are refreshed
                    // every time, and a decimal with scale is reset to SUM even on an existing
                    // column.
                    if (isnewPhysicalColumn) {
                        String columnLabel = rsmd.getColumnLabel(i + 1);
                        logger.debug("Column label: {}", columnLabel);
                        // The list name replaces the label by position. For example, with 3 names
                        // and 5 columns, columns 0 to 2 use the names and columns 3 and 4 keep
                        // their JDBC labels. Any criteria are applied after that.
                        if (columnNamSize > i) {
                            columnLabel = columnNames.get(i);
                        }
                        if (criterias != null && criterias.size() > 0) {
                            columnLabel = Util.renameLabel(columnLabel, criterias);
                        }

                        physicalColumn.setAggregationType(AggregationType.NONE);

                        physicalColumn.setName(new LocalizedString(locale, columnLabel));
                        physicalColumn.setDescription(new LocalizedString(locale, columnLabel));
                    }

                    String columnTypeName = rsmd.getColumnTypeName(i + 1);
                    logger.debug("Column TypeName: {}", columnTypeName);
                    physicalColumn.setSqlType(columnTypeName);

                    int type = rsmd.getColumnType(i + 1);
                    logger.debug("Column type: {}", type);
                    FieldType fieldType = FieldType.guessFieldType(columnName);
                    logger.debug("Column fieldType: {}", fieldType.getCode());
                    if ("DATE".equalsIgnoreCase(rsmd.getColumnTypeName(i + 1))) {
                        type = 91;
                        logger.debug("Column type changed to Date: {}", type);
                    }

                    DataType dataType = convertDataType(type);

                    logger.debug("Column dataType: {}", dataType.getName());
                    if (dataType.equals(DataType.DECIMAL) && rsmd.getScale(i + 1) == 0) {
                        dataType = DataType.INTEGER;
                        logger.debug("Column dataType changed to integer: {}", dataType.getName());
                    } else if (dataType.equals(DataType.DECIMAL)) {
                        physicalColumn.setAggregationType(AggregationType.SUM);
                        fieldType = FieldType.FACT;
                        logger.debug("Column fieldType changed to fact: {}", fieldType.getCode());
                    }

                    physicalColumn.setFieldType(fieldType);
                    physicalColumn.setDataType(dataType);

                    int decimals = rsmd.getScale(i + 1);
                    logger.debug("Column decimals: {}", decimals);
                    physicalColumn.setDecimalDigits((decimals < 0) ? 0 : decimals);

                    int precision = rsmd.getPrecision(i + 1);
                    logger.debug("Column precision: {}", precision);
                    physicalColumn.setSize(precision);
                    boolean searchable = rsmd.isSearchable(i + 1);
                    logger.debug("Column searchable: {}", searchable);
                    physicalColumn.setSearchable(searchable);

                    boolean autoIncrement = rsmd.isAutoIncrement(i + 1);
                    logger.debug("Column autoIncrement: {}", autoIncrement);
                    if (autoIncrement) {
                        physicalColumn.setAutoIncrement(true);
                        physicalColumn.setUnique(true);
                        physicalColumn.setPartOfPK(true);
                    } else {
                        physicalColumn.setAutoIncrement(false);
                        physicalColumn.setUnique(false);
                        physicalColumn.setPartOfPK(false);
                    }

                    // Primary-key membership comes from the database lookup, matched against the
                    // exact JDBC column name.
                    if (primaryKeys != null && primaryKeys.containsKey(rsmd.getColumnName(i + 1))) {
                        physicalColumn.setPartOfPK(true);
                    }

                    physicalColumn.setPartOfFK(false);

                    if (forienKeys != null && forienKeys.containsKey(rsmd.getColumnName(i + 1))) {
                        physicalColumn.setPartOfFK(true);
                    }

                    physicalColumn.setNullable(false);

                    if (rsmd.isNullable(i + 1) == 1) {
                        logger.debug("Column isNullable: true");
                        physicalColumn.setNullable(true);
                    }

                    // Unlike the inline-query path, an exception here is not caught and fails the
                    // whole import.
                    if (rsmd.isCaseSensitive(i + 1)) {
                        physicalColumn.setCaseSensitive(true);
                        logger.debug("Column caseSensitive: true");
                    } else {
                        physicalColumn.setCaseSensitive(false);
                        logger.debug("Column caseSensitive: false");
                    }

                    if (rsmd.isSigned(i + 1)) {
                        physicalColumn.setSigned(true);
                        logger.debug("Column Signed: true");
                    } else {
                        physicalColumn.setSigned(false);
                        logger.debug("Column Signed: false");
                    }
                    MetaObject parentMO = getParentMetaObject(dataType, physicalModel,
                            cachedMetaObjects);
                    physicalColumn.setParentMetaObject(parentMO);

                    // Sync gathers the columns into a separate list, and import appends straight
                    // to the table's own column list.
                    if (isSyncDB) {
                        physicalColumnsFromDB.add(physicalColumn);
                    } else {
                        fields.add(physicalColumn);
                    }
                } // for loop

                // let's remove extra columns in case of sync if any
                if (isSyncDB) {
                    // Formula columns are kept and appended after the database columns. Any other
                    // old column is deleted through metaObjectService unless the rebuilt list
                    // contains it, which it does for columns reused from the map. The rebuilt list
                    // then replaces the table's columns.
                    for (IPhysicalColumn iPhysicalColumn : fields) {
                        SqlPhysicalColumn physicalColumn = (SqlPhysicalColumn) iPhysicalColumn;
                        if (TargetColumnType.FORMULA.equals(physicalColumn.getTargetColumnType())) {
                            physicalColumnsFromDB.add(physicalColumn);
                        } else if (physicalColumnsFromDB.contains(physicalColumn) == false) {
                            metaObjectService.deletePhysicalColumn(physicalColumn);
                        }
                    }
                    logger.debug("Updating table with new columns");
                    sqlPhysicalTable.setPhysicalColumns(physicalColumnsFromDB);
                }

                logger.debug("Object imported successfully. ObjectName=>{}", objectName);
            } catch (Exception ee) {
                logger.error("Failed to import database object=> " + schemaName, ee);
                // Connection errors are rethrown as they are, SQLExceptions pass through
                // unchanged, and anything else is wrapped in a new SQLException with the cause
                // attached.
                if (ee instanceof DataSourceConnectionFailedException) {
                    throw (DataSourceConnectionFailedException) ee;
                }
                throw (ee instanceof SQLException) ? (SQLException) ee : new SQLException(ee.toString(), ee);
            } finally {
                DbUtils.closeQuietly(rs);
                DbUtils.closeQuietly(pstmt);
                DbUtils.closeQuietly(conn);
            }
            return sqlPhysicalTable;
        }
        logger.debug("required fields are empty, returning null");
        return null;
    }


    /**
     * Builds or extends a query dataset from an SqlNode's SQL and declared columns, without
     * querying any database. Authorization is checked before anything is written. The method
     * ensures a physical model with the WEBSERVICE property and a logical model, creates the
     * physical table, logical table and category, links node columns to logical keys, and stores
     * the node on the domain.
     */
    @Transactional
    public Domain addFusionQueryNode(Long datasetId, SqlNode dataNode) throws UnAuthorizedOrbitActionException {
        String locale = "en";
        Domain domain = null;
        DataNode dnode = null;
        if (datasetId != null) {
            domain = (Domain) metaObjectRepository.getOne(datasetId);
            // The domain's current DATA_NODE, which may be null, is passed to the security check
            // together with the incoming node.
            dnode = (DataNode) domain.getProperty("DATA_NODE");
        }
        if (!metaObjectService.getDatasetDeveloperSecurity(dnode, dataNode)) {
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        if (datasetId == null) {
            //create new domain
            domain = metaObjectService.createNewDomain();
            // The new dataset takes the node's name and description. Since the parameter is an
            // SqlNode, it is typed QUERY.
            domain.setDefaultLocaleName(dataNode.getName());
            domain.setDefaultLocaleDescription(dataNode.getDescription());
            domain.setDomainType((dataNode instanceof SqlNode) ? DomainType.QUERY : DomainType.DATASET);
            domain = metaObjectRepository.save(domain);
            logger.debug("Created new dataset with the name=>{} and key={}", dataNode.getName(), domain.getObjectKey());
        }
        SqlPhysicalModel physicalModel = null;
        LogicalModel logicalModel = null;
        Category businessObject = null;
        String logicalTableKey = null;

        // if no physical model then need to create one
        if (CollectionUtils.isEmpty(domain.getPhysicalModels())) {
            logger.debug("Creating default physical model with staging datasource");
            physicalModel = new SqlPhysicalModel();
            physicalModel
                    .setName(new LocalizedString(locale, Util.getPhysicalModelIdPrefix().toUpperCase() + " " + "FUSION_QUERY_MODEL"));
            physicalModel.setDomain(domain);
            physicalModel.setProperty("WEBSERVICE", Boolean.TRUE);
            physicalModel = metaObjectRepository.save(physicalModel);
            domain.addPhysicalModel(physicalModel);
        }

        // check if model with webservice propery already exists or not
        // if yes then we will return existing physical model otherwise will create
        // new model with webservice property
        boolean newPhysicalModel = true;
        // Picks the first model whose WEBSERVICE property is non-null, whatever its value, even
        // FALSE. If none has it, physicalModel is left pointing at the last model scanned, and it
        // is replaced by a newly created one below.
        for (IPhysicalModel iPhysicalModel : domain.getPhysicalModels()) {
            physicalModel = (SqlPhysicalModel) iPhysicalModel;
            if (physicalModel.getProperty("WEBSERVICE") != null) {
                newPhysicalModel = false;
                break;
            }
        }

        if (newPhysicalModel) {
            physicalModel = createPhysicalModel(domain, locale);
            domain.addPhysicalModel(physicalModel);
        }

        // if no logical model then create one
        if (CollectionUtils.isEmpty(domain.getLogicalModels())) {

            String beautifyName = Util.beautifyName(domain.getDefaultLocaleName());
            logger.debug("Creating default logical model");
            logicalModel = new LogicalModel();
            logicalModel.setName(
                    new LocalizedString(locale, Util.getLogicalModelIdPrefix().toUpperCase() + " " + beautifyName));
            logicalModel.setDomain(domain);
            logicalModel.setPhysicalModel(physicalModel);
            logicalModel = metaObjectRepository.save(logicalModel);
            logicalModel.setProperty("qen", "fusion_query");// query engine property
            domain.addLogicalModel(logicalModel);
            logger.debug("Saved and added logical model={},key={}", logicalModel.getDefaultLocaleName(),
                    logicalModel.getObjectKey());
        }
        // The first logical model is always used, whether it was just created or already existed.
        logicalModel = domain.getLogicalModels().get(0);

        List<Category> businessObjects = logicalModel.getCategories();
        // The first category of that model is reused as the business object. When there is none,
        // one is created after the logical table is saved.
        if (CollectionUtils.isNotEmpty(businessObjects)) {
            businessObject = businessObjects.get(0);
        } else {
            logger.debug("Business object does not exist for domain {} ", domain);
        }

        SqlPhysicalTable physicalTable = new SqlPhysicalTable(physicalModel);
        physicalTable.setDefaultLocaleName(dataNode.getName());
        physicalTable.setDefaultLocaleDescription(dataNode.getDescription());
        physicalTable.setTargetTableType(TargetTableType.INLINE_SQL);
        physicalTable.setTargetTable(dataNode.getSql());
        physicalTable.setTableType(TableType.OTHER);
        int i = 0;
        List<IPhysicalColumn> fields = new ArrayList();

        List<NodeColumn> columns = dataNode.getColumns();

        for (NodeColumn column : columns) {
            SqlPhysicalColumn physicalColumn = new SqlPhysicalColumn(physicalTable);
            physicalColumn.setTargetColumnType(TargetColumnType.COLUMN);
            physicalColumn.setTargetColumn(column.getColumnName());

            physicalColumn.setName(new LocalizedString(locale, column.getName()));
            physicalColumn.setDescription(new LocalizedString(locale, column.getDescription()));
            physicalColumn.setSqlType(column.getDatatype());

            // The node's datatype string must be exactly a DataType constant name, otherwise
            // valueOf throws IllegalArgumentException. Only DECIMAL columns become FACT with SUM,
            // and everything else is an ATTRIBUTE with NONE.
            DataType dataType = DataType.valueOf(column.getDatatype());
            physicalColumn.setDataType(dataType);

            AggregationType aggrType = AggregationType.NONE;
            FieldType fieldType = FieldType.ATTRIBUTE;
            if (dataType.equals(DataType.DECIMAL)) {
                aggrType = AggregationType.SUM;
                fieldType = FieldType.FACT;
            }
            physicalColumn.setAggregationType(aggrType);
            physicalColumn.setFieldType(fieldType);
            // A new cache is made for each column, so parent lookups are not shared across columns
            // in this method.
            Map<String, MetaObject> cachedMetaObjects = new HashMap();
            MetaObject parentMO = getParentMetaObject(dataType, physicalModel, cachedMetaObjects);
            physicalColumn.setParentMetaObject(parentMO);
            logger.debug("Column added. Name=>{},targetColumnName=>{}", column.getName(), "COL" + i);
            fields.add(physicalColumn);
            i++;
        }
        // The logical table key is generated up front and assigned to the logical table before its
        // first save.
        logicalTableKey = RandomUtil.generateRandomObjectKey();

        physicalTable.setPhysicalColumns(fields);
        // The table is saved before it is added to the model, and the model is then saved again so
        // it holds the new table.
        physicalTable = metaObjectRepository.save(physicalTable);
        physicalModel.addPhysicalTable(physicalTable);
        physicalModel = metaObjectRepository.save(physicalModel);

        LogicalTable logicalTable = new LogicalTable(null, physicalTable);
        logicalTable.setName(new LocalizedString(locale, Util.beautifyName(physicalTable.getDefaultLocaleName())));

        for (IPhysicalColumn physicalColumn : physicalTable.getPhysicalColumns()) {
            LogicalColumn businessColumn = new LogicalColumn();
            businessColumn.setPhysicalColumn(physicalColumn);
            businessColumn.setLogicalTable(logicalTable);
            logicalTable.addLogicalColumn(businessColumn);
        }

        logicalTable.setParent(logicalModel);
        logicalTable.setObjectKey(logicalTableKey);
        logicalTable.setPhysicalMetaObject(physicalTable);

        // set node type property
        logicalTable.setProperty("NODE_TYPE", "sql");

        logicalTable = metaObjectRepository.save(logicalTable);
        dataNode.setLogicalTableKey(logicalTable.getObjectKey());
        // The staging table name is the staging prefix followed by 14 random alphanumeric
        // characters in upper case.
        String tableName = String.format("%s%s", StagingDataService.STAGING_TABLE_NAME_PREFIX,
                RandomStringUtils.randomAlphanumeric(14).toUpperCase());
        dataNode.setTableName(tableName);

        // One logical column exists for each physical column, and one physical column for each
        // node column, so the counts match and the positions line up.
        int ind = 0; // node columns are matched to logical columns by index position
        for (LogicalColumn lColumn : logicalTable.getLogicalColumns()) {
            NodeColumn col = dataNode.getColumns().get(ind);
            col.setLogicalColumnKey(lColumn.getObjectKey());
            ind++;
        }

        logger.debug("NodeData=>", dataNode);
        // The node is stored after its logical table key, staging table name and column keys are
        // set, so the saved copy carries all three.
        logicalTable.setProperty("DATA_NODE", dataNode);

        logicalTable = metaObjectRepository.save(logicalTable);
        logger.debug("Logical table created. Object Key=>{}", logicalTable.getObjectKey());
        logicalModel.addLogicalTable(logicalTable);

        logicalModel = metaObjectRepository.save(logicalModel);

        boolean newBo = false;
        // A new business object is created with a single security entry that gives access to the
        // current logged-in user.
        if (businessObject == null) {
            newBo = true;
            businessObject = new Category(logicalModel);
            businessObject.setCategoryType(CategoryType.BUSINESS_OBJECT);
            businessObject.setName(new LocalizedString(locale, domain.getDefaultLocaleName()));
            businessObject.setDescription(new LocalizedString(locale, domain.getDefaultLocaleDescription()));

            User loggedInUser = SecurityUtils.loggedInUser();
            Set<MetaObjectSecurity> securedUsers = new HashSet<MetaObjectSecurity>();
            MetaObjectSecurity sec = new MetaObjectSecurity();
            sec.setMetaObject(businessObject);
            sec.setUser(loggedInUser);
            securedUsers.add(sec);
            businessObject.setMetaObjectSecurity(securedUsers);
            businessObject = metaObjectRepository.save(businessObject);
        }

        Category category = new Category(businessObject);
        // The category key is derived from the logical table key. For example, key "K1" gives
        // "CAT_K1".
        category.setObjectKey("CAT_" + logicalTable.getObjectKey());
        category.setCategoryType(CategoryType.CATEGORY);
        category.setName(new LocalizedString(locale, dataNode.getName()));
        category.setDescription(new LocalizedString(locale, dataNode.getDescription()));
        category.setLogicalColumns(logicalTable.getLogicalColumns());

        category = metaObjectRepository.save(category);

        businessObject.addCategory(category);
        businessObject = metaObjectRepository.save(businessObject);

        // Only a newly created business object is added to the logical model, because an existing
        // one is already its first category.
        if (newBo) {
            logicalModel.addCategory(businessObject);
        }

        // The incoming node replaces any DATA_NODE the domain held before, and the saved domain is
        // returned.
        domain.setProperty("DATA_NODE", dataNode);
        domain = metaObjectRepository.save(domain);
        return domain;
    }

    /**
     * Creates and saves a physical model marked with WEBSERVICE true and linked to the domain. No
     * data source is set on it here. The caller must add the model to the domain's list.
     */
    private SqlPhysicalModel createPhysicalModel(Domain domain, String locale) {
        SqlPhysicalModel physicalModel = new SqlPhysicalModel();
        physicalModel.setName(
                new LocalizedString(locale, Util.getPhysicalModelIdPrefix().toUpperCase() + " FUSION_QUERY_MODEL"));
        physicalModel.setProperty("WEBSERVICE", Boolean.TRUE);
        physicalModel.setDomain(domain);
        physicalModel = metaObjectRepository.save(physicalModel);
        logger.debug("Saved and added physical model={},domainKey={}", physicalModel.getDefaultLocaleName(),
                domain.getObjectKey());
        return physicalModel;
    }
}
