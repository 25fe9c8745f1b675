/*
 * Turns a SQL-backed dataset node into column metadata, preview rows and a bulk copy into another
 * database. extractMetadata finds the node's datasource, either from its key or through its
 * physical model. It runs the node's SQL wrapped as a probe or preview query, with parameters
 * bound, or inlined for ATHENA. If that wrapped query fails, it retries the plain SQL, then
 * rebuilds the node's columns, preview rows, executed query and used tables from the result.
 * loadData runs the full query on the source datasource and batch-inserts every row through a
 * caller-supplied connection. Both methods write back onto the node they receive.
 */
package com.mivirel.reporting.dataset.loader;

import org.apache.commons.lang3.StringUtils;

import com.github.mnadeem.TableNameParser;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.dto.RenameLabelDTO;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectFactory;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectInterface;
import com.mivirel.reporting.metadata.query.model.Parameter;
import com.mivirel.reporting.metadata.util.OrbitFileUtils;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.InvalidQueryException;
import com.mivirel.reporting.services.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("sql")
public class SqlDataLoader implements IDataLoader {

	private final Logger logger = LoggerFactory.getLogger(SqlDataLoader.class);
	/**
	 * Pattern used only on the ATHENA preview path to turn string default values of date-typed
	 * parameters into Date objects before they are inlined.
	 */
	private static final String paramDateFormatString = "yyyy-MM-dd'T'HH:mm:ss";

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Override
	public DataNode extractMetadata(DataNode dataNode, int noOfRows) {
		SqlNode sqlNode = (SqlNode) dataNode;
		String datasourceKey = sqlNode.getDataSourceKey();
		Connection conn = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs = null;

		try {
			SqlDataSource sqlDataSource = null;
			// A node with no key but a physical model id gets its datasource through the model,
			// and the key is written back onto the node. loadData resolves its connection only by
			// that key.
			if (StringUtils.isBlank(datasourceKey) && sqlNode.getPhysicalModelId() != null) {
				final SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel) metaObjectRepository
						.getOne(sqlNode.getPhysicalModelId());
				sqlDataSource = sqlPhysicalModel.getDatasource();
				sqlNode.setDataSourceKey(sqlDataSource.getObjectKey());
			} else
				sqlDataSource = (SqlDataSource) metaObjectRepository.findByObjectKey(datasourceKey);

			// Also reached when the key lookup finds nothing. The outer catch wraps this exception
			// in another RuntimeException with the same message.
			if (sqlDataSource == null)
				throw new RuntimeException("Datasource not found with this key=>" + datasourceKey
						+ " or user does not have permissions to access this datasource");
			sqlNode.setConnectionName(sqlDataSource.getDefaultLocaleName());

			conn = userDataSourceManager.getPooledConnection(sqlDataSource);
			String sql = sqlNode.getSql();
			SQLDialectInterface dialect = SQLDialectFactory.getSQLDialect(sqlDataSource.getDialectType());

			// The placeholder is replaced as literal text with the dialect's date literal, using
			// the current time when the node has no last refresh date. Pattern.quote is needed
			// because $, { and } are regex metacharacters.
			sql = sql.replaceAll(Pattern.quote("${lastRefreshDate}"),
					dialect.getDateQuery(sqlNode.getLastRefreshDate() != null ? sqlNode.getLastRefreshDate() : new Date()));

			String sqlQuery = null;
			try {
				// A preview count of 0 keeps this probe, and so does any negative count other than
				// -1. The "1=2" filter returns no rows but still gives full column metadata. A
				// positive count, such as 50, wraps the SQL with the dialect's limit clause for 50
				// rows. A count of -1 runs the SQL unwrapped and unlimited.
				sqlQuery = "select * from (" + sql + ") t_alias_name9898 where 1=2";
				if (sqlNode.getPreviewRowCount() > 0) {
					sqlQuery = "select * from (" + sql + ") t_alias_name9898 "
							+ dialect.getLimitClause(sqlNode.getPreviewRowCount());
				} else if (sqlNode.getPreviewRowCount() == -1) {
					sqlQuery = sql;
				}

				// For ATHENA, parameter values are written into the SQL text. Date-typed
				// parameters, meaning any type name containing "DATE", become the current time
				// when their value is null, or a Date parsed from their string value. If parsing
				// fails, the original string is kept.
				if ("ATHENA".equals(sqlDataSource.getDialectType())) {
					logger.debug("ATHENA dialect. Replacing parameter values because not supporting bind variables");
					Map<String, Object> params = new HashMap<String, Object>();

					DateFormat df = new SimpleDateFormat(paramDateFormatString);

					sqlNode.getParams().forEach((k, param) -> {
						Object value = param.getDefaultValue();
						if (param.getType().getName().indexOf("DATE") != -1) {
							// if date
							if (value == null)
								value = new Date();
							else {

								try {
									value = df.parse((String) value);
								} catch (ParseException e1) {
									logger.debug("Error when parsing date value=>{}", value);
								}
							}
						}

						params.put(k, value);
					});
					sqlQuery = Util.replaceWithParameterValues(sqlQuery, params, dialect);

					logger.debug("Query after replacing with parameters=>{}", sqlQuery);
					pstmt = conn.prepareStatement(sqlQuery);
				} else {
					pstmt = Util.createParameterizedPreparedStatement(conn, sqlQuery, sqlNode.getParams());
				}

				// Set before execution and not updated by the fallback below, so it keeps the
				// wrapped query text even when the fallback ends up supplying the result.
				sqlNode.setExecutedQuery(sqlQuery);
				rs = pstmt.executeQuery();
			} catch (Exception ee) {
				logger.debug("Error occurred with subquery syntax to limit data, trying with whole query {}",
						ee.toString());
			}

			// Retries the unwrapped SQL, with no probe filter and no limit. The ATHENA branch here
			// inlines raw default values without the date handling above. A failure now is
			// reported as InvalidQueryException with the driver's message.
			if (rs == null) {
				try {
					if ("ATHENA".equals(sqlDataSource.getDialectType())) {
						logger.debug("ATHENA dialect. Replacing parameter values because not supporting bind variables");
						Map<String, Object> params = new HashMap<String, Object>();
						sqlNode.getParams().forEach((k, v) -> {
							params.put(k, v.getDefaultValue());
						});
						sqlQuery = Util.replaceWithParameterValues(sql, params, dialect);
						pstmt1 = conn.prepareStatement(sqlQuery);
					} else {
						pstmt1 = Util.createParameterizedPreparedStatement(conn, sql, sqlNode.getParams());

					}
					rs = pstmt1.executeQuery();
				} catch (Exception ee) {
					throw new InvalidQueryException(ee.getMessage(), ee);
				}
			}

			if (rs == null) {
				throw new InvalidQueryException("INVALID_QUERY");
			}

			// Table names are parsed from whichever query text was built last: the wrapped query,
			// or the fallback's inlined ATHENA query.
			Collection<String> tables = new TableNameParser(sqlQuery).tables();

			sqlNode.setUsedTables(new ArrayList<>(tables));

			ResultSetMetaData rsmd = rs.getMetaData();
			int colCount = rsmd.getColumnCount();
			// Clearing first makes a repeated extraction replace the node's columns rather than
			// append to them.
			dataNode.getColumns().clear();
			// Three rename criteria are applied to each label in list order: type 0, then type 1
			// with from "_" and to " ", then type 2.
			List<RenameLabelDTO> criterias = new ArrayList<RenameLabelDTO>();
			RenameLabelDTO crit2 = new RenameLabelDTO();
			crit2.setType(0);
			criterias.add(crit2);

			RenameLabelDTO crit1 = new RenameLabelDTO();
			crit1.setType(1);
			crit1.setFrom("_");
			crit1.setTo(" ");
			criterias.add(crit1);
			RenameLabelDTO crit3 = new RenameLabelDTO();
			crit3.setType(2);
			criterias.add(crit3);

			// JDBC column indexes start at 1, hence i + 1. The renamed label is passed as both of
			// the first two NodeColumn arguments, and the driver's raw column name as the fourth.
			for (int i = 0; i < colCount; i++) {
				String columnLabel = rsmd.getColumnLabel(i + 1);
				columnLabel = Util.renameLabel(columnLabel, criterias);

				int type = rsmd.getColumnType(i + 1);
				DataType dataType = convertDataType(type);

				NodeColumn column = new NodeColumn(columnLabel, columnLabel, dataType.getName(),
						rsmd.getColumnName(i + 1));
				dataNode.addColumn(column);

			}

			// Every value is read as a String. Under the "1=2" probe this list stays empty, and
			// with -1 it holds every row the SQL returns.
			List<String[]> data = new ArrayList<>();
			while (rs.next()) {
				String[] vals = new String[colCount];
				for (int i = 0; i < colCount; i++) {
					vals[i] = rs.getString(i + 1);
				}
				data.add(vals);
			}

			dataNode.setPreviewData(data);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			// rs belongs to either pstmt or pstmt1, so both statements are closed separately.
			DbUtils.closeQuietly(conn, pstmt, rs);
			DbUtils.closeQuietly(pstmt1);
		}
		return dataNode;
	}

	@Override
	public DataNode extractMetadata(DataNode dataNode) {
		// Uses the interface's SAMPLE_DATA_ROW_COUNT, which the overload above does not read.
		return extractMetadata(dataNode, SAMPLE_DATA_ROW_COUNT);

	}

	@Override
	public int loadData(DataNode dataNode, Connection conn) {
		SqlNode sqlNode = (SqlNode) dataNode;
		String datasourceKey = sqlNode.getDataSourceKey();
		Connection sourceConn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt1 = null;
		int rowCount = 0;

		try {
			// Values are set by position 1..n from the source result, so the insert's column order
			// must match the SELECT's column order.
			String insertQuery = OrbitFileUtils.getTableInsertQuery(sqlNode);
			logger.debug("insertQuery=>{}", insertQuery);
			
			sourceConn = userDataSourceManager.getPooledConnection(datasourceKey);

			String sql = sqlNode.getSql();
			// ${lastRefreshDate} is bound as a parameter among the node's own, in the order of the SQL.
			Map<String, Parameter> params = new HashMap<>(MapUtils.emptyIfNull(sqlNode.getParams()));
			// The map is a copy, so the node's own parameters are not changed, and emptyIfNull
			// covers a node without parameters. The placeholder is rewritten as a literal
			// replacement into the [param:...] form, so the date is bound rather than inlined.
			params.put("${lastRefreshDate}", new Parameter("${lastRefreshDate}", DataType.DATE,
					new java.sql.Date((sqlNode.getLastRefreshDate() != null
							? sqlNode.getLastRefreshDate() : new Date()).getTime())));
			sql = sql.replace("${lastRefreshDate}", "[param:${lastRefreshDate}]");

			pstmt = Util.createParameterizedPreparedStatement(sourceConn, sql, params);

			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int noOfColumns = rsmd.getColumnCount();
			pstmt1 = conn.prepareStatement(insertQuery);

			while (rs.next()) {
				for (int i = 1; i <= noOfColumns; i++) {
					// Each value is passed with the source column's JDBC type code, so the
					// destination driver converts from the source's type.
					pstmt1.setObject(i, rs.getObject(i), rsmd.getColumnType(i));
				}
				pstmt1.addBatch();
				rowCount++;
				// The batch is flushed every INSERT_BATCH_SIZE rows. With a size of 1000, 2500
				// rows flush at 1000 and 2000, and the final executeBatch sends the last 500.
				if (rowCount % StagingDataService.INSERT_BATCH_SIZE == 0) {
					int[] rowsInserted = pstmt1.executeBatch();
					logger.debug("batch insert of {} rows in table", rowsInserted.length);
				}

			}
			int[] rowsInserted = pstmt1.executeBatch();
			logger.debug("batch insert of {} rows in table", rowsInserted.length);
			logger.debug("{} row(s) populated in the destination table {}", rowCount, dataNode.getTableName());

		} catch (Exception e) {
			// Batches already executed are not undone by this method.
			throw new RuntimeException("Error when loading data fot the node=>" + dataNode.getName(), e);
		} finally {
			DbUtils.closeQuietly(pstmt1);
			DbUtils.closeQuietly(sourceConn, pstmt, rs);
		}
		return rowCount;

	}

	/**
	 * BIT counts as INTEGER and TIME as DATETIME. Any type not listed, such as BLOB or ARRAY, maps
	 * to UNKNOWN. For example, Types.NUMERIC yields DECIMAL.
	 */
	private DataType convertDataType(int type) {
		switch (type) {
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.BIT:
			return DataType.INTEGER;
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.NUMERIC:
		case Types.REAL:
			return DataType.DECIMAL;
		case Types.DATE:
			return DataType.DATE;
		case Types.TIMESTAMP:
		case Types.TIME:
			return DataType.DATETIME;
		case Types.BOOLEAN:
			return DataType.BOOLEAN;

		case Types.CHAR:
		case Types.LONGVARCHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.LONGNVARCHAR:
		case Types.NVARCHAR:
		case Types.NCLOB:
		case Types.CLOB:
			return DataType.STRING;

		}
		return DataType.UNKNOWN;
	}

}
