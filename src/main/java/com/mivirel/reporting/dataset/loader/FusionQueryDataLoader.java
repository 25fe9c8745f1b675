/*
 * Loads data for SQL nodes by sending the node's SQL to a fixed report through BIReportService,
 * which returns the result as CSV text. Before sending, [param:name] placeholders are replaced by
 * SQL literals, the query may be wrapped in a ROWNUM limit, and the text is Base64-encoded as the
 * report's "query" parameter. extractMetadata parses that CSV into a header row and preview
 * records, then infers each column's label, data type and format properties. loadData fetches the
 * CSV again and batch-inserts the non-header rows through a PreparedStatement, using the columns
 * that extractMetadata built for types and CSV positions.
 */
package com.mivirel.reporting.dataset.loader;

import com.github.mnadeem.TableNameParser;
import com.opencsv.CSVReader;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;
import com.mivirel.reporting.domain.metaobjects.report.FusionCloudDataSourceConfig;
import com.mivirel.reporting.dto.RenameLabelDTO;
import com.mivirel.reporting.integration.fusion.exception.OrbitFusionBIReportException;
import com.mivirel.reporting.integration.fusion.model.FusionUser;
import com.mivirel.reporting.integration.fusion.model.Report;
import com.mivirel.reporting.integration.fusion.service.BIReportService;
import com.mivirel.reporting.metadata.query.impl.TypeValue;
import com.mivirel.reporting.metadata.query.model.Parameter;
import com.mivirel.reporting.metadata.util.DataTypeDetector;
import com.mivirel.reporting.metadata.util.DataTypeEvaluator;
import com.mivirel.reporting.metadata.util.OrbitFileUtils;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("fusion")
public class FusionQueryDataLoader implements IDataLoader {

	private final Logger logger = LoggerFactory.getLogger(FusionQueryDataLoader.class);

	/**
	 * Format mask passed as the second argument of TO_DATE for DATE and DATETIME parameter values;
	 * the double quotes make T a literal inside the mask.
	 */
	private final static String paramDateFormatString = "YYYY-MM-DD\"T\"HH24:MI:SS";

	/**
	 * Stored as the dateFormat property of DATE and DATETIME columns; it is a Java date pattern
	 * with milliseconds and a zone offset.
	 */
	private final static String bipReportDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	@Autowired
	private BIReportService biReportService;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Override
	public DataNode extractMetadata(DataNode dataNode) {
		return extractMetadata(dataNode, SAMPLE_DATA_ROW_COUNT);
	}

	@Override
	public DataNode extractMetadata(DataNode dataNode, int previewRows) {
		// Unchecked cast: a DataNode that is not a SqlNode throws ClassCastException.
		SqlNode sqlNode = (SqlNode) dataNode;
		try {
			String csvString = getCsvData(previewRows, sqlNode);
			// Table names are parsed from the raw SQL, before placeholders are replaced, and
			// stored on the node.
			Collection<String> tables = new TableNameParser(sqlNode.getSql()).tables();
			sqlNode.setUsedTables(new ArrayList<String>(tables));
			String delimiter = ",";
			Boolean headerPresent = true;
			List<String[]> records = new ArrayList<String[]>();
			String[] headers = null;
			try (CSVReader csvReader = new CSVReader(new StringReader(csvString), delimiter.charAt(0));) {
				String[] values = null;
				int i = 0;
				int recCount = 0;
				// Rows whose cells are all blank are skipped and do not advance i, so the first
				// non-blank row becomes the header.
				while ((values = csvReader.readNext()) != null) {
					boolean emptyLine = true;
					for (String val : values) {
						if (StringUtils.isNotBlank(val)) {
							emptyLine = false;
							break;
						}
					}
					if (emptyLine) {
						continue;
					}
					if ((i == 0) && headerPresent) {
						headers = values;
					} else {
						records.add(values);
						recCount++;
					}
					i++;
					// Stops once recCount reaches a positive previewRowCount, so a count of 10
					// keeps the header plus 10 records; with 0 or -99 every row is read, and
					// getCsvData has already limited -99 by ROWNUM.
					if ((sqlNode.getPreviewRowCount() > 0) && (recCount >= sqlNode.getPreviewRowCount())) {
						break;
					}
				}
				sqlNode.setPreviewData(records);
				sqlNode.getColumns().clear();
				// headers is still null if the CSV had no non-blank rows, and headers.length then
				// throws NullPointerException.
				this.loadColumnsMetadata(sqlNode, headers);
				return sqlNode;
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e.getMessage());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		} catch (OrbitFusionBIReportException e) {
			// The report service exception is rethrown unchecked, and only its message is carried
			// over.
			throw new RuntimeException("Could not get the result from fusion report. Error=>" + e.getMessage());
		}

	}

	public String getCsvData(int previewRows, SqlNode sqlNode) throws OrbitFusionBIReportException {
		String dataSourceKey = sqlNode.getDataSourceKey();
		// The key must resolve to a CloudDataSource of type FUSION; any other stored object type
		// fails the cast with ClassCastException before the check runs.
		CloudDataSource fusionDataSource = (CloudDataSource) metaObjectRepository.findByObjectKey(dataSourceKey);
		if ((fusionDataSource == null) || (fusionDataSource.getDataSourceType() != CloudDataSourceType.FUSION)) {
			throw new RuntimeException("Invalid fusion datasource");
		}
		sqlNode.setConnectionName(fusionDataSource.getDefaultLocaleName());
		FusionCloudDataSourceConfig fusionCloudDataSourceConfig = (FusionCloudDataSourceConfig) fusionDataSource
				.getCloudDataSourceConfig();
		FusionUser fUser = new FusionUser(fusionCloudDataSourceConfig.getFusionUserName(),
				fusionCloudDataSourceConfig.getFusionPassword(), fusionCloudDataSourceConfig.getFusionUrl());
		fUser.setReportServiceEndpoint(fusionCloudDataSourceConfig.getReportServiceEndpoint());
		fUser.setScheduleServiceEndpoint(fusionCloudDataSourceConfig.getScheduleServiceEndpoint());
		Report fReport = new Report();
		// Every query runs through this one report path, which receives the SQL as its query
		// parameter.
		fReport.setReportAbsolutePath("/Custom/OrbitQueryService/OrbitQueryReport.xdo");
		String sqlQuery = replaceQueryWithParams(sqlNode, sqlNode.getParams());
		logger.debug("After replacing parameter values=>" + sqlQuery);
		// limit the rows; -99 means use the requested preview row count
		if (sqlNode.getPreviewRowCount() > 0) {
			sqlQuery = "SELECT * FROM (" + sqlQuery + ") WHERE ROWNUM<=" + sqlNode.getPreviewRowCount();
		} else if (sqlNode.getPreviewRowCount() == -99) {
			sqlQuery = "SELECT * FROM (" + sqlQuery + ") WHERE ROWNUM<=" + previewRows;
		}
		logger.debug("Get metadata query=>" + sqlQuery);
		// The readable SQL is recorded on the node before it is encoded.
		sqlNode.setExecutedQuery(sqlQuery);
		sqlQuery = Base64.getEncoder().encodeToString(sqlQuery.getBytes(StandardCharsets.UTF_8));
		logger.debug("Base64 sqlQuery=>{}", sqlQuery);
		Map<String, String> params = new HashMap<String, String>();
		params.put("query", sqlQuery);
		return biReportService.getReportData(fUser, fReport, params);
	}

	/**
	 * Builds one NodeColumn per header, in header order, and infers each type from at most the
	 * first 500 preview values of that column. Every preview row needs at least headers.length
	 * cells, or values[i] throws ArrayIndexOutOfBoundsException.
	 */
	private void loadColumnsMetadata(DataNode node, String[] headers) {
		node.getColumns().clear();
		DataTypeEvaluator dataTypeEvaluator = new DataTypeEvaluator();
		List<String[]> data = node.getPreviewData();
		// Util.renameLabel receives three criteria of types 0, 1 and 2; only type 1 carries
		// values, from "_" to " ".
		List<RenameLabelDTO> criterias = new ArrayList<>();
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
		for (int i = 0; i < headers.length; i++) {
			List<String> columnValues = new ArrayList<>();
			for (String[] values : data) {
				columnValues.add(values[i]);
				if (columnValues.size() >= 500) {
					break;
				}
			}
			String columnLabel = Util.renameLabel(headers[i], criterias);
			DataType datatype = dataTypeEvaluator.evaluateDataType(columnValues);
			// The renamed label is passed twice, and the raw header is passed as the last
			// argument.
			NodeColumn column = new NodeColumn(columnLabel, columnLabel, datatype.getName(), headers[i]);
			// This is the CSV position that setPreparedStatmentValues reads when applyIndex is
			// true.
			column.setColumnIndex(i);
			if (DataType.DATE.equals(datatype) || DataType.DATETIME.equals(datatype)) {
				column.getProperties().put("dateFormat", bipReportDateFormat);
			} else if (DataType.DECIMAL.equals(datatype)) {
				// Each non-blank value overwrites the separator properties, so the last value that
				// contains a separator decides them.
				for (String value : columnValues) {
					if (StringUtils.isBlank(value)) {
						continue;
					}
					int thsIndex = value.indexOf(",");
					int desIndex = value.indexOf(".");
					String thousandSeparator = null;
					if (thsIndex != -1) {
						thousandSeparator = ",";
					}
					String decimalSeparator = null;
					if (desIndex != -1) {
						decimalSeparator = ".";
					}
					// When both separators appear, the later one is taken as the decimal
					// separator: in "1.234,5" the comma at 5 follows the dot at 1, giving thousand
					// "." and decimal ",". A lone comma, as in "1,5", is recorded only as a
					// thousand separator.
					if ((thsIndex != -1) && (desIndex != -1)) {
						if (thsIndex > desIndex) {
							thousandSeparator = ".";
							decimalSeparator = ",";
						}
					}
					if (thousandSeparator != null) {
						column.getProperties().put("thousandSeparator", thousandSeparator);
					}
					if (decimalSeparator != null) {
						column.getProperties().put("decimalSeparator", decimalSeparator);
					}
				}
			}
			node.addColumn(column);
		}
	}

	/**
	 * @param dataNode
	 *            node whose data is loaded
	 * @param conn
	 *            JDBC connection
	 * @return records loaded
	 */
	@Override
	public int loadData(DataNode dataNode, Connection conn) {
		SqlNode node = (SqlNode) dataNode;
		int recordCount = 0;

		int[] datatypes = new int[node.getColumns().size()]; // 0 -> Date, 1 ->
																// decimal, 2 ->
																// integer, 3 ->
																// Character
		int[] sqlDataTypes = new int[node.getColumns().size()];
		int index = 0;
		for (NodeColumn column : node.getColumns()) {
			if ("DATE".equals(column.getDatatype()) || "DATETIME".equals(column.getDatatype())) {
				datatypes[index] = 0;
			} else {
				if ("DECIMAL".equals(column.getDatatype())) {
					datatypes[index] = 1;
				} else if ("INTEGER".equals(column.getDatatype())) {
					datatypes[index] = 2;
				} else {
					datatypes[index] = 3;
				}
			}
			// DataType.valueOf throws IllegalArgumentException if a column's datatype string is
			// not a DataType constant name.
			sqlDataTypes[index] = OrbitFileUtils.getSqlDataType(DataType.valueOf(column.getDatatype()));
			index++;
		}
		String csvData = null;
		try {
			// The -1 is read only when previewRowCount is -99; a positive previewRowCount still
			// limits the rows that are loaded.
			csvData = getCsvData(-1, node);
		} catch (OrbitFusionBIReportException e1) {
			logger.debug("Error when calling fusion web service to load csv data", e1);
			throw new RuntimeException("Failed loading fusion data. Error=>" + e1.toString());
		}
		// Uses CSVReader's default comma separator, matching the explicit comma in
		// extractMetadata.
		try (CSVReader csvReader = new CSVReader(new StringReader(csvData));) {
			String insertQuery = OrbitFileUtils.getTableInsertQuery(node);
			logger.debug("insertQuery=>{}", insertQuery);
			try (PreparedStatement pstmt = conn.prepareStatement(insertQuery);) {
				String[] record = null;
				int i = 0;
				boolean flag = true;
				while ((record = csvReader.readNext()) != null) {
					boolean emptyLine = true;
					for (String val : record) {
						if (StringUtils.isNotBlank(val)) {
							emptyLine = false;
							break;
						}
					}
					if (emptyLine) {
						continue;
					}
					// skip the header row
					if (i == 0) {
						i++;
						continue;
					}
					// flag is false while rows are batched but not yet executed. With
					// INSERT_BATCH_SIZE n and 2n+3 rows, two batches run in the loop and the last
					// 3 rows run after it; with exactly 2n rows nothing runs after the loop.
					flag = false;
					// applyIndex true reads each value at its column's CSV columnIndex, so a
					// column order that differs from the CSV order still binds the right cells.
					this.setPreparedStatmentValues(node, pstmt, datatypes, sqlDataTypes, record, true);
					recordCount++;
					pstmt.addBatch();
					if ((recordCount % StagingDataService.INSERT_BATCH_SIZE) == 0) {
						flag = true;
						pstmt.executeBatch(); // Execute every batch.
						logger.debug("{} records inserted.", recordCount);
					}
				}
				if (!flag) {
					pstmt.executeBatch();
					logger.debug("{} records inserted.", recordCount);
				}
				logger.info("{} row(s) populated in the destination table {}", recordCount, dataNode.getTableName());
			}
		} catch (Exception e) {
			// Any failure, including a cell that cannot be parsed, surfaces as a RuntimeException
			// naming the node.
			logger.error("Error when bulk inserting data", e);
			throw new RuntimeException("Error when bulk inserting data table for node " + dataNode.getName()
					+ " Error=>" + e.toString());
		}
		return recordCount;
	}

	/**
	 * Parameter positions follow column order (ind+1). The record position is the column's
	 * columnIndex when applyIndex is true, or otherwise a counter starting at 0, and the trailing
	 * index++ is overwritten on the next pass when applyIndex is true.
	 */
	private void setPreparedStatmentValues(SqlNode node, PreparedStatement pstmt, int[] datatypes, int[] sqlDataTypes,
			String[] record, boolean applyIndex) throws SQLException {
		int index = 0;
		int ind = 0;
		for (NodeColumn col : node.getColumns()) {
			if (applyIndex) {
				index = col.getColumnIndex();
			}
			// Set blank values to null
			if (StringUtils.isBlank(record[index])) {
				// Blank cells are bound as SQL NULL of the column's mapped SQL type.
				pstmt.setNull(ind + 1, sqlDataTypes[ind]);
			} else if (datatypes[ind] == 3) {
				// Strings longer than MAX_STRING_LENGTH characters are cut to that length.
				if (record[index].length() > StagingDataService.MAX_STRING_LENGTH) {
					pstmt.setString(ind + 1,
							StringUtils.substring(record[index], 0, StagingDataService.MAX_STRING_LENGTH));
				} else {
					pstmt.setString(ind + 1, record[index]);
				}
			} else if (datatypes[ind] == 0) {
				// Dates are parsed with the column's convertedDateFormat, not with the dateFormat
				// property set during metadata extraction.
				pstmt.setDate(ind + 1, OrbitFileUtils.getDateValue(col.getConvertedDateFormat(), record[index]));
			} else if (datatypes[ind] == 1) {
				pstmt.setDouble(ind + 1, DataTypeDetector.parseDecimal(record[index]));
			} else if (datatypes[ind] == 2) {
				// Integer.parseInt throws NumberFormatException for grouped text such as "1,000"
				// or for values outside int range, and loadData rethrows that.
				pstmt.setInt(ind + 1, Integer.parseInt(record[index]));
			}
			index++;
			ind++;
		}
	}

	/**
	 * Turns a value into an SQL literal: DATE and DATETIME become TO_DATE('value','mask'), DECIMAL
	 * and INTEGER become plain numbers, and any other type becomes a quoted string with single
	 * quotes doubled, so O'Brien becomes 'O''Brien'; null becomes NULL.
	 */
	private String getParamReplacementString(TypeValue typeValue) {
		if (typeValue.getValue() != null) {
			if (typeValue.getDataType() == DataType.DATE) {
				// The value's toString must match paramDateFormatString for TO_DATE to accept it.
				return "TO_DATE(" + toStringLiteral(typeValue.getValue().toString()) + ",'" + paramDateFormatString + "')";
			} else if (typeValue.getDataType() == DataType.DATETIME) {
				return "TO_DATE(" + toStringLiteral(typeValue.getValue().toString()) + ",'" + paramDateFormatString + "')";
			} else if (typeValue.getDataType() == DataType.DECIMAL) {
				return toNumericLiteral(typeValue.getValue().toString());
			} else if (typeValue.getDataType() == DataType.INTEGER) {
				return toNumericLiteral(typeValue.getValue().toString());
			} else if (typeValue.getDataType() == DataType.STRING) {
				return "'" + typeValue.getValue().toString().replaceAll("'", "''") + "'";
			} else {
				return "'" + typeValue.getValue().toString().replaceAll("'", "''") + "'";
			}
		} else {
			return "NULL";
		}
	}

	private String toStringLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * " 1e3 " is trimmed and becomes 1000, while "12abc" fails to parse and is emitted as the
	 * quoted string '12abc'.
	 */
	private String toNumericLiteral(String value) {
		try {
			return new BigDecimal(value.trim()).toPlainString();
		} catch (NumberFormatException e) {
			return toStringLiteral(value);
		}
	}

	/**
	 * Copies the text between placeholder matches and inserts each parameter's default value as a
	 * literal. A name missing from params is treated as an empty STRING and gives '', and
	 * "id=[param:id]" with an INTEGER default of 5 gives "id=5". params must be non-null whenever
	 * the SQL has a placeholder.
	 */
	private String replaceQueryWithParams(SqlNode sqlNode, Map<String, Parameter> params) {
		List<String> paramsList = new ArrayList<>();
		// find parameters in the query
		String sqlQuery = sqlNode.getSql();
		// The reluctant .+? makes "[param:a] and [param:b]" two matches, a and b, instead of one
		// match spanning both.
		Pattern pattern = Pattern.compile("\\[param:(.+?)\\]");
		Matcher matcher = pattern.matcher(sqlQuery);
		StringBuilder builder = new StringBuilder();
		int i = 0;
		while (matcher.find()) {
			String paramName = matcher.group(1);
			paramsList.add(paramName);
			builder.append(sqlQuery.substring(i, matcher.start()));
			Parameter param = params.get(paramName);
			if (param == null) {
				param = new Parameter(paramName, DataType.STRING, "");
			}
			String replacement = getParamReplacementString(new TypeValue(param.getType(), param.getDefaultValue()));
			logger.debug("replacement for {}=>{}", matcher.group(), replacement);
			builder.append(replacement);
			i = matcher.end();
		}
		// The tail after the last match is appended only when something matched; SQL without
		// placeholders is returned unchanged.
		if (CollectionUtils.isNotEmpty(paramsList)) {
			builder.append(sqlQuery.substring(i, sqlQuery.length()));
			sqlQuery = builder.toString();
			logger.debug("Paramterized sql query=>{}", sqlQuery);
			int ind = 1;
			// This pass only logs a warning for each placeholder occurrence whose name is absent
			// from params.
			for (String paramName : paramsList) {
				Parameter parameter = params.get(paramName);
				if (parameter == null) {
					logger.warn("Parameter \"" + paramName
							+ "\" is not supplied to generate metadata. Considering default as empty string value");
					parameter = new Parameter(paramName, DataType.STRING, "");
				}
				ind++;
			}
		}
		return sqlQuery;
	}

}
