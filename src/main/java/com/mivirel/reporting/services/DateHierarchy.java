/*
 * Builds and registers a calendar lookup table called DATE_LOOKUP, with one row per day and twenty
 * derived columns: period start dates, calendar numbers, names and a leap-year flag.
 * createDateDimensions drives the flow. importDateLookupIfNeeded reuses a lookup already related
 * to the chosen date column. Otherwise it finds or creates the physical table, imports it into the
 * physical model, builds a logical table from it and joins it to the date column's table. create
 * and createImpalaTable fill the table; they share the configured year range and the static name
 * and quarter arrays, which createDateDimensions reuses to turn name columns into CASE formulas.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.JoinType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.RelationshipType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.datehierarchy.ISplitDateHierarchy;
import com.mivirel.reporting.services.datehierarchy.SplitDateHierarchyImplType;
import com.mivirel.reporting.services.exceptions.CreateDateDimensionFailException;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.ObjectImportFailedException;
import com.mivirel.reporting.services.util.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Table-based ISplitDateHierarchy implementation. Metadata changes go through
 * metaObjectRepository, and JDBC work borrows connections from userDatasourceManager, with each
 * method closing the connection it opens.
 */
@Service
public class DateHierarchy implements ISplitDateHierarchy {
	@Autowired
	MetaObjectRepository metaObjectRepository;
	@Autowired
	SqlMetadataService sqlMetadataService;
	private final Logger logger = LoggerFactory.getLogger(DateHierarchy.class);

	/**
	 * Used both as the SQL table name and as the value matched against a physical table's stt
	 * property to recognise the lookup in the models.
	 */
	private static final String TARGET_TABLE_NAME = "DATE_LOOKUP";
	private static final String IMPALA = "IMPALA";
	/**
	 * Target column (property tc) of the lookup's day column; it is the join column of the
	 * relationship and the argument of the Hours, Minutes and Seconds formulas.
	 */
	private static final String TARGET_COLUMN_NAME = "DayDate";
	/**
	 * Parallel to columLabels: entry i of each pairs a lookup column with its display label, so
	 * both arrays must keep the same length and order because setDefaultProperties indexes them
	 * together.
	 */
	private static final String[] columnKeys = { "DayDate", "YearDate", "QuarterDate", "MonthDate", "WeekDate",
			"MonthDay", "MonthDays", "MonthName", "MonthShortName", "CalendarYear", "CalendarMonth", "CalendarWeek",
			"CalendarQuarter", "QuarterName", "LeapYear", "MonthWeek", "YearDay", "WeekDay", "DayName",
			"DayShortName" };
	private static final String[] columLabels = { "Date", "Year Start Date", "Quarter Start Date", "Month Start Date",
			"Week Start Date", "Day of the Month", "No of Days in Month", "Month Name", "Month Short Name", "Year",
			"Month", "Week", "Quarter", "Quarter Name", "Leap Year", "Week of the Month", "Day of the Year",
			"Day of the Week", "Day Name", "Day Short Name" };
	/**
	 * First calendar year generated; rows start on 1 January of this year. END_YEAR acts as the
	 * exclusive end: the defaults 1950 and 2050 yield days up to 31 December 2049.
	 */
	@Value("${orbit.date-table.start-year:1950}")
	private int START_YEAR;
	@Value("${orbit.date-table.end-year:2050}")
	private int END_YEAR;
	/**
	 * Quarter for each month index 0-11, e.g. quarters[7] (August) is 3.
	 */
	private static final int[] quarters = { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4 };
	/**
	 * Ordered to match Joda day-of-week numbering (Monday = 1), so the index is getDayOfWeek() -
	 * 1; the CASE formulas in createDateDimensions also rely on this order.
	 */
	private static final String[] dayNames = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday",
			"Sunday" };
	private static final String[] dayShortNames = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
	private static final String[] monthNames = { "January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December" };
	private static final String[] monthShortNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
			"Oct", "Nov", "Dec" };
	/**
	 * Columns are listed explicitly, so their order here (QuarterDate third) can differ from the
	 * table definition without harm; parameters 1-20 in create follow this list.
	 */
	private static final String INSERT_SQL = "INSERT INTO DATE_LOOKUP ( DayDate,  YearDate, QuarterDate, MonthDate, WeekDate,   MonthDay, MonthDays, MonthName, MonthShortName, CalendarYear, CalendarMonth, CalendarWeek, CalendarQuarter, QuarterName,  LeapYear, MonthWeek, YearDay, WeekDay, DayName, DayShortName) VALUES ( ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ?,  ? )";
	/**
	 * DayDate is the primary key, so each day appears once; the table name is unqualified, so the
	 * table lands in the connection's default schema.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE DATE_LOOKUP\n" + "    (\n"
			+ "        DayDate DATE NOT NULL,\n" + "        YearDate DATE,\n" + "        MonthDate DATE,\n"
			+ "        WeekDate DATE,\n" + "        QuarterDate DATE,\n" + "        MonthDay INT,\n"
			+ "        MonthDays INT,\n" + "        MonthName VARCHAR(20) ,\n" + "        MonthShortName VARCHAR(20) ,\n"
			+ "        CalendarYear INT,\n" + "        CalendarMonth INT,\n" + "        CalendarWeek INT,\n"
			+ "        CalendarQuarter INT,\n" + "\t\t QuarterName VARCHAR(2),\n" + "        LeapYear VARCHAR(20),\n"
			+ "        MonthWeek INT,\n" + "        YearDay INT,\n" + "        WeekDay INT,\n"
			+ "        DayName VARCHAR(20) ,\n" + "        DayShortName VARCHAR(20) ,\n" + "        PRIMARY KEY (DayDate)\n"
			+ "    )";

	/**
	 * %s takes the Impala schema name; values are bound as timestamps to match the TIMESTAMP
	 * columns of the Impala table.
	 */
	private static final String IMPALA_INSERT_SQL = "INSERT INTO %s.DATE_LOOKUP(DayDate, YearDate, QuarterDate, MonthDate, WeekDate, MonthDay, MonthDays, MonthName, MonthShortName, CalendarYear, CalendarMonth, CalendarWeek, CalendarQuarter, QuarterName, LeapYear, MonthWeek, YearDay, WeekDay, DayName, DayShortName) VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
	/**
	 * Impala variant: TIMESTAMP instead of DATE, STRING instead of VARCHAR and no primary key,
	 * created in the schema substituted for %s.
	 */
	private static final String CREATE_IMPALA_TABLE_SQL = "CREATE TABLE %s.DATE_LOOKUP\n" + "    (\n"
			+ "        DayDate TIMESTAMP,\n" + "        YearDate TIMESTAMP,\n" + "        MonthDate TIMESTAMP,\n"
			+ "        WeekDate TIMESTAMP,\n" + "        QuarterDate TIMESTAMP,\n" + "        MonthDay INT,\n"
			+ "        MonthDays INT,\n" + "        MonthName STRING,\n" + "        MonthShortName STRING ,\n"
			+ "        CalendarYear INT,\n" + "        CalendarMonth INT,\n" + "        CalendarWeek INT,\n"
			+ "        CalendarQuarter INT,\n" + "\t\t QuarterName STRING,\n" + "        LeapYear STRING,\n"
			+ "        MonthWeek INT,\n" + "        YearDay INT,\n" + "        WeekDay INT,\n"
			+ "        DayName STRING,\n" + "        DayShortName STRING)";

	@Autowired
	private UserDataSourceManager userDatasourceManager;
	@Autowired
	private SqlDataSourceRepository sqlDataSourceRepository;

	/**
	 * Creates and fills DATE_LOOKUP in the data source whose object key is dataSourceName,
	 * starting its connection pool on first use. Auto-commit is turned off so that create or
	 * createImpalaTable commits all rows together. On any failure the connection is rolled back
	 * and a RuntimeException carrying only the error text is thrown.
	 */
	public void createDateHierarchy(String dataSourceName) {
		if (StringUtils.isBlank(dataSourceName)) {
			throw new RuntimeException("Invalid datasource name.");
		}

		Connection conn = null;
		try {
			SqlDataSource sqlDataSource = sqlDataSourceRepository.findByObjectKey(dataSourceName);
			if (sqlDataSource != null && !userDatasourceManager.isConnectionPoolCreated(dataSourceName)) {
				userDatasourceManager.startPooledDataSource(sqlDataSource);
			}

			// When no data source record matches, a connection to the tenant's staging data source
			// is opened, but the blocks below create nothing for it.
			conn = sqlDataSource != null ? userDatasourceManager.getPooledConnection(sqlDataSource)
					: userDatasourceManager.getPooledConnection(getStagingDataSourceName());
			conn.setAutoCommit(false);
			if (sqlDataSource != null) {
				// Impala is matched ignoring case; its schema comes from the data source attribute
				// schemaName and falls back to default when blank.
				if (IMPALA.equalsIgnoreCase(sqlDataSource.getDialectType())) {
					String schemaName = (String) sqlDataSource.getAttrs().get("schemaName");
					schemaName = StringUtils.isNotBlank(schemaName) ? schemaName : "default";
					logger.info("Creating table in impala database with schema = [{}]", schemaName);
					createImpalaTable(conn, getCreateTableQuery(sqlDataSource.getDialectType(), schemaName), schemaName);
				} else {
					create(conn, getCreateTableQuery(sqlDataSource.getDialectType(), null));
				}
			}
		} catch (Exception ee) {
			// A failed rollback is ignored, so the original exception is the one reported.
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e) {
			}

			logger.error("Date Lookup table creation or rows insertion failed.", ee);
			logger.error(ee.toString());
			throw new RuntimeException(ee.toString());
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Reads the staging data source key from the current user's tenant, as resolved by
	 * SecurityUtils.
	 */
	private String getStagingDataSourceName() {
		Tenant tenant = SecurityUtils.getUserTenant();
		String datasoureName = tenant.getStagingDatasourceKey();
		logger.debug("Staging datasource name=>{}", datasoureName);
		return datasoureName;
	}

	/**
	 * Same as the name-based overload, with three differences: it takes the data source from the
	 * physical model, does not start a pool, and reports failure as the checked
	 * CreateDateDimensionFailException that importDateLookupIfNeeded declares. When the model has
	 * no data source, a staging connection is opened and nothing is created.
	 */
	public void createDateHierarchy(SqlPhysicalModel sqlPhysicalModel) throws CreateDateDimensionFailException {
		if (sqlPhysicalModel == null) {
			throw new RuntimeException("Invalid physical model");
		}

		SqlDataSource sqlDataSource = sqlPhysicalModel.getDatasource();

		Connection conn = null;
		try {
			conn = sqlDataSource != null ? userDatasourceManager.getPooledConnection(sqlDataSource)
					: userDatasourceManager.getDataSource(getStagingDataSourceName()).getConnection();
			conn.setAutoCommit(false);
			if (sqlDataSource != null) {
				if (IMPALA.equalsIgnoreCase(sqlDataSource.getDialectType())) {
					String schemaName = (String) sqlDataSource.getAttrs().get("schemaName");
					schemaName = StringUtils.isNotBlank(schemaName) ? schemaName : "default";
					createImpalaTable(conn, getCreateTableQuery(sqlDataSource.getDialectType(), schemaName), schemaName);
				} else {
					create(conn, getCreateTableQuery(sqlDataSource.getDialectType(), null));
				}
			}
		} catch (Exception ee) {
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e) {
			}
			logger.error("Date Lookup table creation or rows insertion failed.", ee);
			throw new CreateDateDimensionFailException(
					"Date Lookup table creation or rows insertion failed. Error=>" + ee.toString());
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Drops DATE_LOOKUP through the named data source; every failure is logged and swallowed, so
	 * callers cannot tell whether the table was removed.
	 */
	public void dropDateHierarchyTable(String dataSourceName) {
		if (StringUtils.isBlank(dataSourceName)) {
			throw new RuntimeException("Invalid datasource name.");
		}

		Connection conn = null;
		try {
			conn = userDatasourceManager.getDataSource(dataSourceName).getConnection();
			drop(conn);
		} catch (Exception ee) {
			logger.debug("Table drop failed.");
			logger.error(ee.toString());
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Physical-model variant of the drop; it also swallows failures, attempting a rollback first.
	 */
	public void dropDateHierarchyTable(SqlPhysicalModel sqlPhysicalModel) {
		if (sqlPhysicalModel == null) {
			throw new RuntimeException("Invalid physical model");
		}

		SqlDataSource sqlDataSource = sqlPhysicalModel.getDatasource();

		Connection conn = null;
		try {
			conn = userDatasourceManager.getPooledConnection(sqlDataSource);
			drop(conn);
		} catch (Exception ee) {
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException e) {
			}
			logger.debug("Table drop failed.");
			logger.error(ee.toString());
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Issues an unqualified DROP TABLE DATE_LOOKUP and only logs errors, so the callers' catch
	 * blocks see exceptions only from obtaining the connection.
	 */
	private void drop(Connection conn) {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			stmt.executeUpdate("DROP TABLE " + TARGET_TABLE_NAME);
		} catch (Exception e) {
			logger.error("Exception message {}", e);
		} finally {
			DbUtils.closeQuietly(stmt);
		}
	}

	/**
	 * Runs the CREATE TABLE, then inserts one row per day through INSERT_SQL in batches and
	 * commits once at the end. The caller must have turned auto-commit off, because this single
	 * commit makes all rows visible together. A failure in either phase becomes a
	 * RuntimeException, which the caller answers with a rollback.
	 */
	private void create(Connection conn, String createTableQuery) {

		Statement stmt = null;

		logger.debug("Connection aquired from datasource.");
		try {
			stmt = conn.createStatement();
			stmt.executeUpdate(createTableQuery);
			logger.debug(TARGET_TABLE_NAME + " table created successfully");
		} catch (Exception e) {
			logger.error("Exception message {}", e);
			throw new RuntimeException("Failed to create " + TARGET_TABLE_NAME + " table");
		} finally {
			DbUtils.closeQuietly(stmt);
		}

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(INSERT_SQL);

			// Midnight on 1 January of START_YEAR in the JVM's default time zone. Every row is
			// derived from this cursor, which advances one day per iteration.
			DateTime now = new DateTime(START_YEAR, 1, 1, 0, 0, 0);
			int NO_OF_YEARS = (END_YEAR - START_YEAR);
			// Counts 365 days per year plus one leap day per four years. With the defaults, 100
			// years give 36500 + 25 = 36525 rows, exactly 1 January 1950 through 31 December 2049.
			int days = NO_OF_YEARS * 365 + (NO_OF_YEARS / 4);
			int i = 0;
			for (i = 0; i < days; i++) {

				// Parameter positions follow the column list of INSERT_SQL, not the CREATE TABLE
				// order.
				pstmt.setDate(1, new Date(now.getMillis()));
				pstmt.setDate(2, new Date(now.withDayOfYear(1).withTimeAtStartOfDay().getMillis()));
				// The quarter's start month is quarter * 3 - 2: for August, quarters[7] = 3 gives
				// month 7, so the value is 1 July.
				pstmt.setDate(3, new Date(now.withMonthOfYear((quarters[now.getMonthOfYear() - 1] * 3) - 2)
						.withDayOfMonth(1).withTimeAtStartOfDay().getMillis()));
				pstmt.setDate(4, new Date(now.withDayOfMonth(1).withTimeAtStartOfDay().getMillis()));
				// withDayOfWeek(1) moves to the Monday of the current week, e.g. Sunday 8 January
				// 1950 maps to Monday 2 January 1950.
				pstmt.setDate(5, new Date(now.withDayOfWeek(1).withTimeAtStartOfDay().getMillis()));

				pstmt.setInt(6, now.getDayOfMonth());
				// Length of the current month, e.g. 28 or 29 for February depending on the year.
				pstmt.setInt(7, now.dayOfMonth().getMaximumValue());
				pstmt.setString(8, monthNames[now.getMonthOfYear() - 1]);
				pstmt.setString(9, monthShortNames[now.getMonthOfYear() - 1]);
				pstmt.setInt(10, now.getYear());
				pstmt.setInt(11, now.getMonthOfYear());
				// ISO week of the week-based year, so the first days of January can carry the last
				// week of the previous year; Sunday 1 January 1950 gets week 52.
				pstmt.setInt(12, now.getWeekOfWeekyear());
				pstmt.setInt(13, quarters[now.getMonthOfYear() - 1]);
				pstmt.setString(14, "Q" + quarters[now.getMonthOfYear() - 1]);
				pstmt.setString(15, now.year().isLeap() ? "YES" : "NO");

				// Week of the month is the day divided by 7, rounded up: day 14 gives 2, day 15
				// gives 2 + 1 = 3, and days 29-31 fall in week 5.
				int dd = now.getDayOfMonth() / 7;
				if (now.getDayOfMonth() % 7 != 0)
					dd++;

				pstmt.setInt(16, dd);
				pstmt.setInt(17, now.getDayOfYear());
				// Joda numbering, Monday = 1 to Sunday = 7, which also indexes dayNames.
				pstmt.setInt(18, now.getDayOfWeek());
				pstmt.setString(19, dayNames[now.getDayOfWeek() - 1]);
				pstmt.setString(20, dayShortNames[now.getDayOfWeek() - 1]);

				pstmt.addBatch();

				now = now.plusDays(1);

				// Flushes after row index 1000 and after every 1000 rows from then on, so the
				// first batch holds 1001 rows; the remainder is sent after the loop.
				if (i > 0 && (i % 1000) == 0) {
					pstmt.executeBatch();
					logger.debug("{} records of {} inserted successfully.", i, days);
				}

			}

			// Sends the final partial batch; only then is the whole table committed in one step.
			pstmt.executeBatch();
			logger.debug("{} records of {} inserted successfully.", i, days);
			conn.commit();
			logger.debug("All records inserted successfully.");
		} catch (Exception e) {
			logger.error("Exception message {}", e);
			throw new RuntimeException("Failed to insert rows in " + TARGET_TABLE_NAME + " table. Error=>" + e.toString());
		} finally {
			DbUtils.closeQuietly(pstmt);
		}
	}

	/**
	 * Impala counterpart of create: the row values are the same, but they are bound as timestamps
	 * into the schema-qualified table. Unlike create, it does not log the exception from the
	 * CREATE step before rethrowing.
	 */
	private void createImpalaTable(Connection conn, String createTableQuery, String schemaName) {

		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			stmt.executeUpdate(createTableQuery);
			logger.debug(TARGET_TABLE_NAME + " table created successfully");
		} catch (Exception e) {
			throw new RuntimeException("Failed to create " + TARGET_TABLE_NAME + " table");
		} finally {
			DbUtils.closeQuietly(stmt);
		}

		PreparedStatement pstmt = null;
		try {
			// Formatted twice, once to prepare and once to log the same query text.
			pstmt = conn.prepareStatement(String.format(IMPALA_INSERT_SQL, schemaName));
			logger.debug("Impala insert query => {}", String.format(IMPALA_INSERT_SQL, schemaName));
			DateTime now = new DateTime(START_YEAR, 1, 1, 0, 0, 0);
			int NO_OF_YEARS = (END_YEAR - START_YEAR);
			int days = NO_OF_YEARS * 365 + (NO_OF_YEARS / 4);
			int i = 0;
			for (i = 0; i < days; i++) {

				pstmt.setTimestamp(1, new Timestamp(now.getMillis()));
				pstmt.setTimestamp(2, new Timestamp(now.withDayOfYear(1).withTimeAtStartOfDay().getMillis()));
				pstmt.setTimestamp(3, new Timestamp(now.withMonthOfYear((quarters[now.getMonthOfYear() - 1] * 3) - 2)
						.withDayOfMonth(1).withTimeAtStartOfDay().getMillis()));
				pstmt.setTimestamp(4, new Timestamp(now.withDayOfMonth(1).withTimeAtStartOfDay().getMillis()));
				pstmt.setTimestamp(5, new Timestamp(now.withDayOfWeek(1).withTimeAtStartOfDay().getMillis()));

				pstmt.setInt(6, now.getDayOfMonth());
				pstmt.setInt(7, now.dayOfMonth().getMaximumValue());
				pstmt.setString(8, monthNames[now.getMonthOfYear() - 1]);
				pstmt.setString(9, monthShortNames[now.getMonthOfYear() - 1]);
				pstmt.setInt(10, now.getYear());
				pstmt.setInt(11, now.getMonthOfYear());
				pstmt.setInt(12, now.getWeekOfWeekyear());
				pstmt.setInt(13, quarters[now.getMonthOfYear() - 1]);
				pstmt.setString(14, "Q" + quarters[now.getMonthOfYear() - 1]);
				pstmt.setString(15, now.year().isLeap() ? "YES" : "NO");

				int dd = now.getDayOfMonth() / 7;
				if (now.getDayOfMonth() % 7 != 0)
					dd++;

				pstmt.setInt(16, dd);
				pstmt.setInt(17, now.getDayOfYear());
				pstmt.setInt(18, now.getDayOfWeek());
				pstmt.setString(19, dayNames[now.getDayOfWeek() - 1]);
				pstmt.setString(20, dayShortNames[now.getDayOfWeek() - 1]);

				pstmt.addBatch();

				now = now.plusDays(1);

				// Same batching as create: a first flush of 1001 rows, then 1000 at a time, with a
				// single commit after the loop.
				if (i > 0 && (i % 1000) == 0) {
					pstmt.executeBatch();
					logger.debug("{} records of {} inserted successfully.", i, days);
				}

			}

			pstmt.executeBatch();
			logger.debug("{} records of {} inserted successfully.", i, days);
			conn.commit();
			logger.debug("All records inserted successfully.");
		} catch (Exception e) {
			throw new RuntimeException("Failed to insert rows in " + TARGET_TABLE_NAME + " table. Error=>" + e.toString());
		} finally {
			DbUtils.closeQuietly(pstmt);
		}
	}

	/**
	 * Asks JDBC metadata whether tableName exists as a TABLE, returning true when getTables yields
	 * at least one row. A blank name, a failed connection or an SQLException all produce false,
	 * which leads importDateLookupIfNeeded to try creating the table.
	 */
	private boolean isTableExistsOnDataSource(SqlDataSource sqlDataSource, String tableName) {
		boolean isExists = false;
		if (StringUtils.isBlank(tableName)) {
			logger.error("Table name is required to seach");
			return isExists;
		}
		Connection conn = null;
		ResultSet tables = null;
		try {
			conn = sqlDataSource != null ? userDatasourceManager.getPooledConnection(sqlDataSource)
					: userDatasourceManager.getDataSource(getStagingDataSourceName()).getConnection();
			DatabaseMetaData dbm = conn.getMetaData();
			// The dialect comes from the given data source, or from the staging data source's
			// stored record when none is given.
			String dialect = (sqlDataSource != null ? sqlDataSource
					: sqlDataSourceRepository.findByObjectKey(getStagingDataSourceName())).getDialectType();
			String types[] = { "TABLE" };
			String schema = null;
			// For Impala the schema attribute is used and the name is schema-qualified, e.g.
			// default.DATE_LOOKUP. Other databases use the connection's schema or, when the driver
			// reports none, its catalog.
			if (sqlDataSource != null && IMPALA.equals(sqlDataSource.getDialectType())) {
				schema = (String) sqlDataSource.getAttrs().get("schemaName");
				schema = StringUtils.isNotBlank(schema) ? schema : "default";
				tableName = schema + "." + tableName;
			} else {
				schema = (conn.getSchema() == null) ? conn.getCatalog() : conn.getSchema();
			}
			logger.debug("schema=>{}", schema);
			try {
				// Oracle, AS400 and Impala are queried with a null catalog, while other databases
				// pass the same value as catalog and schema. If that lookup throws, it is retried
				// once with a null catalog.
				if (dialect.equals("ORACLE") || "AS400".equalsIgnoreCase(dialect)
						|| IMPALA.equalsIgnoreCase(dialect)) {
					tables = dbm.getTables(null, schema, tableName, types);
				} else {
					tables = dbm.getTables(schema, schema, tableName, types);
				}
			} catch (Exception emd) {
				tables = dbm.getTables(null, schema, tableName, types);
			}

			if (tables.next()) {
				isExists = true;
			}
		} catch (DataSourceConnectionFailedException e) {
			logger.error(this + "DataSourceConnectionFailedException in isTableExistsOnDataSource", e);
		} catch (SQLException e) {
			logger.error(this + "SQLException in isTableExistsOnDataSource", e);
		} finally {
			DbUtils.closeQuietly(conn);
			DbUtils.closeQuietly(tables);
		}
		return isExists;
	}

	/**
	 * Returns the logical date lookup table joined to dateColumn, building whatever is missing. An
	 * existing relationship wins. Otherwise a DATE_LOOKUP table already in the physical model is
	 * reused, or else the table is created in the database if absent and imported. A new logical
	 * table is then built from the physical one, its columns are renamed and a relationship from
	 * the date column's table is added. Returns null when logicalModel is null or the import
	 * fails.
	 */
	@Transactional
	public LogicalTable importDateLookupIfNeeded(LogicalModel logicalModel, LogicalColumn dateColumn)
			throws CreateDateDimensionFailException, DataSourceConnectionFailedException {
		SqlPhysicalModel physicalModel = null;
		LogicalTable dateLogicalTable = null;
		LogicalRelationship logicalRelation = null;
		LogicalColumn dateLookupColumn = null;

		SqlPhysicalTable datePhysicalTable = null;
		if (logicalModel != null) {

			/* checking relation already exist */

			dateLogicalTable = getDateHeirarchyLogicalTable(logicalModel, dateColumn);
			if (dateLogicalTable == null) {
				physicalModel = (SqlPhysicalModel) logicalModel.getPhysicalModel();

				// checking date_lookup table exist in phyModel
				List<? extends IPhysicalTable> physicalTables = physicalModel.getPhysicalTables();
				Map<String, Object> props = null;
				for (IPhysicalTable iPhysicalTable : physicalTables) {
					props = iPhysicalTable.getProperties();
					// Physical tables are identified by their stt property, so a matching table is
					// reused without touching the database.
					if (TARGET_TABLE_NAME.equals(props.get("stt"))) {
						logger.debug("Date look up table is present in physical model");
						datePhysicalTable = (SqlPhysicalTable) iPhysicalTable;
						break;

					}

				}
				if (datePhysicalTable == null) {

					SqlDataSource dataSource = physicalModel.getDatasource();
					// The table is created only when the database lacks it. A false answer caused
					// by a connection error also leads here, and createDateHierarchy then throws.
					boolean isExists = isTableExistsOnDataSource(dataSource, TARGET_TABLE_NAME);
					if (!isExists) {
						createDateHierarchy(physicalModel);
						isExists = true;
					}
					if (isExists) {
						SqlObject datlookupObj = new SqlObject(null, TARGET_TABLE_NAME, "TABLE");
						try {
							// Reads the table's column definitions from the database; if this
							// throws, datePhysicalTable stays null and no logical table is built.
							datePhysicalTable = sqlMetadataService.importPhysicalTableDefinition(datlookupObj, "en", physicalModel, null);
							
							// Finds the day column by its target name, ignoring case, since the
							// import may report the name in another case.
							Optional<IPhysicalColumn> iPhysicalColumnOptional = datePhysicalTable.getPhysicalColumns().stream().filter(
									(phyCol) -> TARGET_COLUMN_NAME.equalsIgnoreCase((String) phyCol.getProperty("tc"))).findFirst();
							if(iPhysicalColumnOptional.isPresent()) {
								IPhysicalColumn iPhysicalColumn = iPhysicalColumnOptional.get();
								// Adds three formula columns named Hours, Minutes and Seconds to
								// the physical table; for a day column with target DayDate, the
								// first gets the formula HOUR([DayDate]). They are skipped when no
								// day column is found.
								String[] additionalFields = {"Hour", "Minute", "Second"};
								for(String field: additionalFields) {
									SqlPhysicalColumn additionalColumn = new SqlPhysicalColumn(datePhysicalTable);
									additionalColumn.setAggregationType(AggregationType.NONE);
									additionalColumn.setDataType(DataType.INTEGER);
									additionalColumn.setName(new LocalizedString("en", field+"s"));
									additionalColumn.setDescription(new LocalizedString("en", field + "s"));
									additionalColumn.setFieldType(FieldType.DIMENSION);
									additionalColumn.setAutoIncrement(false);
									additionalColumn.setDecimalDigits(0);
									additionalColumn.setNullable(false);
									additionalColumn.setSearchable(false);
									additionalColumn.setSqlType("NUMBER");
									additionalColumn.setTargetColumnType(TargetColumnType.FORMULA);
									additionalColumn.setTargetColumn(field.toUpperCase() + "([" + iPhysicalColumn.getProperty("tc") + "])");
									datePhysicalTable.addPhysicalColumn(additionalColumn);
								}
							}  
							// Labels the imported columns before the model is saved; the formula
							// columns above have no entry in columnKeys and keep their own names.
							setDefaultProperties(datePhysicalTable,
									dateColumn != null ? dateColumn.getDefaultLocaleName() : null);
							physicalModel.addPhysicalTable(datePhysicalTable);
							metaObjectRepository.save(physicalModel);
						} catch (ObjectImportFailedException e) {
							logger.error(this + "Exception while importing date lookuptable", e);
						} catch (SQLException e) {
							logger.error(this + "Exception while importing date lookuptable", e);
						}
					}
				}

				if (datePhysicalTable != null) {
					// A new logical table is built even when the physical table was reused, so
					// each date column given the lookup gets its own.
					dateLogicalTable = sqlMetadataService.createBusinessTable(datePhysicalTable, "en");
					// Named after the date column, e.g. Order Date, or from " Lookup" when there
					// is none, in both cases passed through Util.beautifyName.
					dateLogicalTable.setDefaultLocaleName(Util.beautifyName(dateColumn != null ? dateColumn.getDefaultLocaleName():" Lookup"));
					dateLogicalTable.setParent(logicalModel);
					logicalModel.addLogicalTable(dateLogicalTable);
					List<LogicalColumn> lcs = dateLogicalTable.getLogicalColumns();
					// Each column gets the date column's name appended so that several lookups
					// stay distinguishable: Year becomes Year(Order Date). The day column is
					// remembered as the join target.
					for (LogicalColumn logicalColumn : lcs) {
						String columnName = logicalColumn.getDefaultLocaleName() + "("
								+ (dateColumn != null ? dateColumn.getDefaultLocaleName() : "") + ")";
						logicalColumn.setDefaultLocaleName(columnName);
						logicalColumn.setDefaultLocaleDescription(columnName);
						props = logicalColumn.getProperties();

						if (TARGET_COLUMN_NAME.equalsIgnoreCase((String) props.get("tc"))) {
							dateLookupColumn = logicalColumn;
						}

					}

					// Saved before the relationship is built, and the returned instance replaces
					// the local one.
					dateLogicalTable = metaObjectRepository.save(dateLogicalTable);

					// The relationship joins the date column's own table to the lookup, date
					// column to day column; without a date column, no join is added but the model
					// is still saved.
					if (dateColumn != null) {
						logicalRelation = createLogicalRelation(logicalModel, dateColumn.getLogicalTable(),
								dateLogicalTable, dateColumn, dateLookupColumn);
						logicalModel.addLogicalRelationship(logicalRelation);
					}
					metaObjectRepository.save(logicalModel);
				}

			}
			else {
				logger.debug("In importDateLookupIfNeeded method,relation already exist for the given logical column and date lookup column");
			}

		}

		return dateLogicalTable;
	}

	/**
	 * Looks among the relationships touching the date column's table for one that meets two
	 * conditions: the other side's physical table has stt DATE_LOOKUP, and the from- or to-column
	 * is the date column itself. Returns the first such lookup table, or null when none matches or
	 * either argument is null.
	 */
	private LogicalTable getDateHeirarchyLogicalTable(LogicalModel logicalModel, LogicalColumn dateLogicalColumn) {
		if (logicalModel != null && dateLogicalColumn != null) {
			// The column's parent is taken to be its logical table.
			LogicalTable dateColumnTable = (LogicalTable) dateLogicalColumn.getParent();
			List<LogicalRelationship> lrs = Util.getLogicalRelationsForTable(logicalModel, dateColumnTable);
			LogicalTable otherLogicalTable = null;
			Map<String, Object> tableProps = null;
			LogicalTable dateLogicalTable = null;
			boolean relationExists = false;
			
			for (LogicalRelationship logicalRelationship : lrs) {
				// The other side is whichever end of the relationship is not the date column's
				// table.
				if (dateColumnTable.equals(logicalRelationship.getFromTable())) {
					otherLogicalTable = logicalRelationship.getToTable();
				} else {
					otherLogicalTable = logicalRelationship.getFromTable();
				}
				SqlPhysicalTable phyTable = (SqlPhysicalTable) otherLogicalTable.getPhysicalTable();
				tableProps = phyTable.getProperties();

				if (TARGET_TABLE_NAME.equals(tableProps.get("stt"))) {
					logger.debug("Date look up table is present in logical model");

					relationExists = logicalRelationship.getFromColumn().equals(dateLogicalColumn)
							|| logicalRelationship.getToColumn().equals(dateLogicalColumn);

				}
				if (relationExists) {
					dateLogicalTable = otherLogicalTable;
					break;
				}

			}

			return dateLogicalTable;
		}
		return null;

	}

	/**
	 * Gives imported physical columns their display labels by matching each column's upper-cased
	 * tc property against columnKeys, e.g. MONTHDAYS gets No of Days in Month. Matched columns are
	 * also marked as dimensions through the ft property. Does nothing for a null table.
	 */
	private void setDefaultProperties(SqlPhysicalTable datePhysicalTable, String dateColumnName) {
		if (datePhysicalTable == null)
			return;
		Map<String, String> columnsMap = new HashMap<String, String>();
		for (int i = 0; i < columnKeys.length; i++) {
			columnsMap.put(columnKeys[i].toUpperCase(), columLabels[i]);
		}

		List<IPhysicalColumn> columns = datePhysicalTable.getPhysicalColumns();

		for (IPhysicalColumn iPhysicalColumn : columns) {

			String targetColumnName = (String) iPhysicalColumn.getProperties().get("tc");

			if (columnsMap.containsKey(targetColumnName.toUpperCase())) {
				String label = columnsMap.get(targetColumnName.toUpperCase());
				logger.debug("Target column name and labels {}=>{}", targetColumnName, label);
				iPhysicalColumn.setDefaultLocaleName(label);
				iPhysicalColumn.setDefaultLocaleDescription(label);
				iPhysicalColumn.setProperty("ft", FieldType.DIMENSION);

			}
		}
	}

	/**
	 * Returns the first logical column of the table whose tc property equals targetColumnName
	 * ignoring case, or null when there is none or either argument is null.
	 */
	private LogicalColumn getLogicalColumnByDBColumnName(LogicalTable dateLogicalTable, String targetColumnName) {
		if (targetColumnName != null && dateLogicalTable != null) {

			Map<String, Object> props;
			List<LogicalColumn> lcs = dateLogicalTable.getLogicalColumns();
			LogicalColumn dateLookupColumn = null;
			for (LogicalColumn logicalColumn : lcs) {
				props = logicalColumn.getProperties();
				if (targetColumnName.equalsIgnoreCase((String) props.get("tc"))) {
					logger.debug("Date look up table is present in logical model");
					dateLookupColumn = logicalColumn;
					break;
				}

			}
			return dateLookupColumn;
		}
		return null;
	}

	/**
	 * Returns the first logical table of the model whose physical table has stt DATE_LOOKUP, or
	 * null when none has.
	 */
	private LogicalTable getLogicalTableByDBTableName(LogicalModel logicalModel, String DBtableName) {

		List<LogicalTable> logicasTables = logicalModel.getLogicalTables();
		Map<String, Object> tableProps;
		LogicalTable dateLogicalTable = null;

		for (LogicalTable logicalTable : logicasTables) {
			SqlPhysicalTable phyTable = (SqlPhysicalTable) logicalTable.getPhysicalTable();
			tableProps = phyTable.getProperties();

			if (TARGET_TABLE_NAME.equals(tableProps.get("stt"))) {
				logger.debug("Date look up table is present in logical model");
				dateLogicalTable = logicalTable;
				break;
			}

		}
		return dateLogicalTable;
	}

	/**
	 * Builds a one-to-one inner join from fromTable to toTable on the given columns, named from
	 * the tables' English names, e.g. Orders=>Date Lookup. Nothing is saved here; the caller adds
	 * the relationship to the model and saves the model.
	 */
	private LogicalRelationship createLogicalRelation(LogicalModel lm, LogicalTable fromTable, LogicalTable toTable,
			LogicalColumn fromColumn, LogicalColumn toColumn) {
		LogicalRelationship logicalRelationship = new LogicalRelationship(lm, fromTable, toTable, fromColumn, toColumn);
		String relationName = fromTable.getName("en") + "=>" + toTable.getName("en");
		logicalRelationship.setDefaultLocaleName(relationName);
		logicalRelationship.setRelationshipType(RelationshipType._1_1);
		logicalRelationship.setJoinType(JoinType.INNER);
		return logicalRelationship;
	}

	/**
	 * Loads the business object, the parent category and the chosen date column by id, and makes
	 * sure a date lookup is joined to that column. It then moves the column into a new child
	 * category, named after the column plus " Dimensions", together with the selected lookup
	 * columns. Finally the month and day name columns of the lookup become CASE formulas keyed on
	 * their numeric columns. The whole flow runs inside this method's transaction.
	 */
	@Override
	@Transactional
	public void createDateDimensions(Long businessObjectId, Long parentCategoryId, Long objectId,
			String[] datedimensions) throws CreateDateDimensionFailException, DataSourceConnectionFailedException {
		Category businessObj = (Category) metaObjectRepository.getOne(businessObjectId);
		Category parentCategory = (Category) metaObjectRepository.getOne(parentCategoryId);
		Category businessCat = null;
		// The logical model is taken as the business object's parent.
		LogicalModel logicalModel = (LogicalModel) businessObj.getParent();
		
		logger.debug("retrieved dateLogicalTable is " + logicalModel);

		MetaObject metaObj = metaObjectRepository.getOne(objectId);
		
		logger.debug("retrieved dateLogicalTable is " + metaObj);

		List<LogicalColumn> logicalColumns = new ArrayList<LogicalColumn>();
		LogicalColumn dateColumn = null;
		LogicalTable dateLogicalTable = null;
		Category category = null;

		dateColumn = (LogicalColumn) metaObj;
		String dateColumnName = dateColumn.getDefaultLocaleName();
		dateLogicalTable = importDateLookupIfNeeded(logicalModel, dateColumn);

		if (dateColumn != null && dateLogicalTable != null) {

			businessCat = parentCategory;
			category = new Category();
			category.setDefaultLocaleName(dateColumnName + " Dimensions");
			category.setParent(businessCat);

			// The date column is removed from the parent category and placed in the new category
			// below, so it appears only once.
			businessCat.getLogicalColumns().remove(dateColumn);
			businessCat.addCategory(category);
		}
		logger.debug("retrieved dateLogicalTable is " + dateLogicalTable);

		// Keyed by the upper-cased tc property, so entries of datedimensions must be upper-case
		// column names such as CALENDARYEAR.
		Map<String, LogicalColumn> columnsMap = populateLogicalColumnsMap(dateLogicalTable);

		if (category != null && dateLogicalTable != null) {

			for (String tmp : datedimensions) {
				LogicalColumn lc = columnsMap.get(tmp);
				logicalColumns.add(lc);
			}

			if (dateColumn != null) {
				logicalColumns.add(dateColumn);
			}

			category.setLogicalColumns(logicalColumns);
			if (businessCat != null)
				metaObjectRepository.save(businessCat);
			
			// Each name column is paired with the numeric column at the same index in orderFields,
			// whose value selects the name.
			String[] ChangeFields = {"MONTHNAME", "MONTHSHORTNAME", "DAYNAME", "DAYSHORTNAME"};
			//Numeric fields giving the order of each name field above
			String[] orderFields = {"CALENDARMONTH", "CALENDARMONTH", "WEEKDAY", "WEEKDAY"};
			
			Object[] namesArray = {monthNames, monthShortNames, dayNames, dayShortNames};
			List<LogicalColumn> updatedColumns = new ArrayList<>();

			// All four name columns are rewritten whenever the lookup has them, whether or not
			// they were selected in datedimensions.
			for(int i = 0; i < ChangeFields.length; i++) {
				LogicalColumn lColumn = columnsMap.get(ChangeFields[i]);
				if(lColumn != null) {
					LogicalColumn lc = columnsMap.get(orderFields[i]);
					if(lc != null) {
						// Builds CASE([T.C] = "1"; "January"; [T.C] = "2"; "February"; ... ""),
						// where T and C are the numeric column's table and column keys and the
						// trailing empty string is the fallback. Numbering starts at 1 because
						// CalendarMonth and WeekDay are 1-based.
						StringBuffer caseString = new StringBuffer("CASE(");
						String caseExpression = "["+lc.getLogicalTable().getObjectKey()+"."+lc.getObjectKey()+"]";
						String[] names = (String[]) namesArray[i];
						for(int j = 0; j < names.length; j++) {
							caseString.append(caseExpression + " = \"" + (j+1) + "\"; \""+names[j]+"\"; ");
						}
						caseString.append("\"\")");
						// The name becomes a computed formula, while the numeric expression
						// becomes the alternate sort order, so months and days sort in calendar
						// order instead of alphabetically.
						lColumn.setProperty("tct", TargetColumnType.FORMULA);
						lColumn.setProperty("tc", caseString.toString());
						
						//To make sort order -- added as alternate sort orders
						lColumn.setProperty("alt_sort_order", caseExpression);
						updatedColumns.add(lColumn);
					}
				}
			}
			// Saved in one call, and only when at least one column changed.
			if(CollectionUtils.isNotEmpty(updatedColumns))
				metaObjectRepository.saveAll(updatedColumns);
		}

	}

	/**
	 * Maps each logical column of the table by its upper-cased tc property. A null table gives an
	 * empty map, and a later column with the same key replaces an earlier one.
	 */
	private Map<String, LogicalColumn> populateLogicalColumnsMap(LogicalTable dateLogicalTable) {
		Map<String, LogicalColumn> columnsMap = new HashMap<String, LogicalColumn>();
		if (dateLogicalTable == null)
			return columnsMap;
		logger.debug("Table Key=>{}", dateLogicalTable.getObjectKey());
		List<LogicalColumn> lcs = dateLogicalTable.getLogicalColumns();
		Map<String, Object> props = null;
		for (LogicalColumn logicalColumn : lcs) {
			props = logicalColumn.getProperties();
			logger.debug("column Key=>{}", logicalColumn.getObjectKey());
			String targetColumnName = (String) props.get("tc");
			logger.debug("targetColumnName=>{}", targetColumnName);
			columnsMap.put(targetColumnName.toUpperCase(), logicalColumn);
		}
		return columnsMap;
	}

	/**
	 * Only Impala needs the schema substituted; other dialects share CREATE_TABLE_SQL and ignore
	 * the schema argument.
	 */
	private String getCreateTableQuery(String dialectType, String schema) {
		if (IMPALA.equalsIgnoreCase(dialectType)) {
			return String.format(CREATE_IMPALA_TABLE_SQL, schema);
		}
		return CREATE_TABLE_SQL;
	}

	/**
	 * Identifies this as the table-based implementation of ISplitDateHierarchy.
	 */
	@Override
	public SplitDateHierarchyImplType getImplType() {
		return SplitDateHierarchyImplType.TABLEBASED;
	}

}
