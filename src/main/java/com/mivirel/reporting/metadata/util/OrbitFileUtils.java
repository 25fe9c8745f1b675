/*
 * Turns sampled text from delimited files into column metadata, guesses a file's delimiter, parses
 * date strings, builds CREATE TABLE and parameterized INSERT statements for several SQL dialects,
 * and unpacks zip archives. getColumnsMetaData builds the FileColumn list that getCreatQuery and
 * getInsertQuery then read. The NodeColumn and DataNode variants name columns COL plus list
 * position, so their CREATE and INSERT statements match. Only unZipFile reads instance state (the
 * injected properties), so it needs a Spring-managed instance. Every other method is static.
 */
package com.mivirel.reporting.metadata.util;

import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrbitFileUtils {

	private static final Logger logger = LoggerFactory.getLogger(OrbitFileUtils.class);

	/**
	 * Supplies the base output location; unZipFile is the only reader.
	 */
	@Autowired
	private ReportingProperties reportingProperties;

	/**
	 * Get the meta-data of the all coulmns of the file/table.
	 * 
	 * @param sampleDataMap
	 * @param header
	 * @return
	 */
	public static List<FileColumn> getColumnsMetaData(Map<Integer, List<String>> sampleDataMap, List<String> header) {

		// Keys are visited in whatever order the map's keySet gives, and that order becomes the
		// order of the returned list.
		List<FileColumn> columnsMetaData = new ArrayList<FileColumn>();

		List<String> sampleColumnsData = null;

		String columnTitle = null;

		// Create a variable 'sdvDTEval' to evaluate the DataType of given column
		DataTypeEvaluator sdvDTEval = new DataTypeEvaluator();

		for (Integer columNo : sampleDataMap.keySet()) {

			sampleColumnsData = sampleDataMap.get(columNo);

			// Columns with a null or empty sample list are skipped entirely, so column indexes in
			// the result can have gaps.
			if (null !=sampleColumnsData && sampleColumnsData.size() > 0) {

				FileColumn fileColumn = new FileColumn();

				// The SQL-facing name is built from the column number, not the header, so header
				// text only reaches the display label.
				String columnName = "COL" + columNo;
				
				DataType dataType = sdvDTEval.evaluateDataType(sampleColumnsData);
				
				
				if (DataType.DATE.equals(dataType) || DataType.DATETIME.equals(dataType)) {
					
					// If no date format fits the samples, the column keeps its DATE or DATETIME
					// type but gets no date format.
					String dateFormat = DataTypeEvaluator.getBestDateFormat(sampleColumnsData);
					
					if (dateFormat != null) {

						logger.debug("evaluated dateformat is  {}", dateFormat);

						fileColumn.setDateFormat(dateFormat);

					}
					
					
				}else if(DataType.DECIMAL.equals(dataType)) {
					
					// A single comma in any non-blank sample is enough to record "," as the
					// thousand separator; setting it again for later values changes nothing.
					for(String value : sampleColumnsData) {
						
						if (StringUtils.isNotBlank(value) && value.contains(",")) {
							
							fileColumn.setThousandSeparator(",");
						}
					
					}
					
				}

				fileColumn.setColumnDataType(dataType);

				// The header is indexed by column number, so it must be in the same positional
				// order as the map keys. For example, a header of size 3 gives column 3 the title
				// "COLUMN3".
				if (header != null && header.size() > columNo) {

					columnTitle = header.get(columNo);

				} else {

					columnTitle = "COLUMN" + columNo.toString();
				}

				// The key comes from the generated COL name after cleaning, so it is stable even
				// when header titles are odd or duplicated.
				fileColumn.setColumnKey(Util.toId(Util.cleanSpecialChars(columnName)));
				fileColumn.setColumnName(columnName);
				fileColumn.setColumnLabel(Util.beautifyName(columnTitle));
				fileColumn.setColumnIndex(columNo);

				columnsMetaData.add(fileColumn);
			}

		}

		return columnsMetaData;
	}

	/*
	 * Delimeters to Use 1. Tab 2. Comma 3. Semicolon 4. Caret 5. Pipe
	 */
	private static final String[] DELIMS = { "\t", ",", ";", "^", "|" };

	/**
	 * Each candidate reopens the file and splits its first two lines. A candidate counts as a
	 * match when both lines give the same field count and that count is above one. A later match
	 * overwrites an earlier one, so the last matching entry in DELIMS wins. For example, "a,b|c"
	 * and "d,e|f" match both comma (2 and 2) and pipe (2 and 2), and the method returns pipe.
	 */
	public static String getDelimiter(String fileLocation) throws IOException {

		if (StringUtils.isEmpty(fileLocation)) {

			logger.debug("file location is null");

			return null;

		}

		File file = new File(fileLocation);

		// Detected delimiter
		String deLimiter = null;

		for (String delim : DELIMS) {

			BufferedReader br = null;

			try {

				// create a BufferedReader to read the file
				br = new BufferedReader(new FileReader(file));

				// Get first and second row
				String first = br.readLine();

				String second = br.readLine();

				// A file with fewer than two lines matches no candidate, so it ends up with the
				// comma default. The finally block still closes the reader on this path.
				if (first == null || second == null) {

					continue;
				}

				// The backslash prefix makes regex metacharacters such as "|" and "^" match
				// literally. String.split drops trailing empty fields, so "a,b," and "a,b" both
				// count 2.
				String[] line0 = first.split("\\" + delim);

				String[] line1 = second.split("\\" + delim);

				br.close();

				if (line0.length == line1.length && line0.length > 1) {

					deLimiter = delim;

				}

			} finally {

				if (br != null)
					br.close();
			}

		}

		// If none of the above determined as a delimiter then assign default delimiter
		// comma
		if (deLimiter == null) {

			logger.debug("Failed to find delimiter for file assigned default delimiter { },");

			deLimiter = ",";

		}

		return deLimiter;

	}

	/**
	 * A new English-locale formatter is built per call, so month and day names are parsed in
	 * English. An invalid pattern throws from the constructor, outside the try block. A parse
	 * failure is logged and gives null.
	 */
	public static Date getDateValue(String format, String value) {

		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);

		Date sqlDate = null;

		java.util.Date javaDate = null;

		try {

			javaDate = formatter.parse(value);

			if (javaDate != null) {

				sqlDate = new Date(javaDate.getTime());
			}

		} catch (Exception e) {

			logger.error("Exception in getDateValue method", e);
		}

		return sqlDate;

	}

	/**
	 * Same as the pattern version, but it reuses the caller's formatter, so the caller's settings
	 * (leniency, time zone) apply. Any exception is logged and gives null.
	 */
	public static Date getDateValue(SimpleDateFormat formatter, String value) {

		Date sqlDate = null;

		java.util.Date javaDate = null;

		try {

			javaDate = formatter.parse(value);

			if (javaDate != null) {

				sqlDate = new Date(javaDate.getTime());
			}

		} catch (Exception e) {

			logger.error("Exception in getDateValue method. Error=>", e);
		}

		return sqlDate;

	}

	/**
	 * Keeps the parsed millisecond value as a Timestamp rather than a java.sql.Date. Failures are
	 * logged and give null.
	 */
	public static Timestamp getDateTimeValue(SimpleDateFormat formatter, String value) {

		Timestamp sqlTimeStamp = null;
		
		java.util.Date javaDate = null;
		
		try {
		
			javaDate = formatter.parse(value);

			if (javaDate != null) {

				sqlTimeStamp = new Timestamp(javaDate.getTime());
			}
		
		} catch (Exception e) {
		
			logger.error("Exception in getDateValue method. Error=>", e);
		
		}

		return sqlTimeStamp;

	}

	/**
	 * The dialect is resolved inside the loop, so an unknown dialect returns "" and discards the
	 * partly built SQL. With an empty column list the switch never runs and the result is "CREATE
	 * TABLE t(\n)" whatever the dialect. For ORACLE with an INTEGER COL0 and a STRING COL1, the
	 * result is "CREATE TABLE t(\n    COL0 NUMBER(38,0),\n    COL1 VARCHAR2(4000)\n)".
	 */
	public static String getCreatQuery(String tableName, String dialect, List<FileColumn> columnsMetaData) {

		FileColumn fileColumn = null;

		StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE " + tableName + "(");

		String comma = ",";

		for (int i = 0; i < columnsMetaData.size(); i++) {

			fileColumn = columnsMetaData.get(i);

			DataType columnDataType = fileColumn.getColumnDataType();

			String columnName = fileColumn.getColumnName();
			
			String decimalType = null;
			// CHAR(1) for booleans and DATE for dates are shared defaults. Only a dialect case
			// that reassigns them changes them; IMPALA maps dates to TIMESTAMP.
			String booleanType = "CHAR(1)";
			String integerType = null;
			String dateType = "DATE";
			String dateTimeType = null;
			String stringType = null;

				
			
			switch(dialect) {
			
				case "ORACLE":
					
					decimalType = "NUMBER(38,10)";
					integerType = "NUMBER(38,0)";
					dateTimeType = "TIMESTAMP";
					stringType = "VARCHAR2(4000)";
					
					break;
				case "MYSQL":
					
					decimalType = "FLOAT(65,10)";
					integerType = "BIGINT";
					dateTimeType = "DATETIME";
					stringType = "TEXT(4000)";
					
					break;
				case "MSSQL":
					
					decimalType = "DECIMAL(38,10)";
					integerType = "BIGINT";
					dateTimeType = "DATETIME";
					stringType = "VARCHAR(4000)";
					
					break;
				case "DB2":
					
					decimalType = "DECIMAL(30,10)";
					integerType = "BIGINT";
					dateTimeType = "TIMESTAMP";
					stringType = "VARCHAR(4000)";
					
					break;
					
				case "IGNITE":
				case "H2":	
					
					decimalType = "DECIMAL(38,10)";
					integerType = "BIGINT";
					dateTimeType = "DATETIME";
					stringType = "VARCHAR2";
					
					break;
					
				case "IMPALA" :
					
					decimalType = "DECIMAL(38, 10)";
					integerType = "INT";
					dateTimeType = "TIMESTAMP";
					dateType = "TIMESTAMP";
					stringType = "STRING";
					
					break;
					
				case "SNOWFLAKE":
					
					decimalType = "NUMBER(38, 10)";
					integerType = "BIGINT";
					dateTimeType = "DATETIME";
					dateType = "DATE";
					stringType = "VARCHAR";
					
					break;
				case "TERADATA":
					
					decimalType = "DECIMAL(38, 10)";
					integerType = "INTEGER";
					dateTimeType = "TIMESTAMP";
					dateType = "DATE";
					stringType = "VARCHAR(4000)";
					
					break;
				default : 
					
					return "";

			}
			
			
			// The separator goes before each column except the first, which avoids a trailing
			// comma.
			if (i == 0) {

				comma = "";

			} else {

				comma = ",";
			}

			sql.append(comma + "\n    ");

			if (DataType.DECIMAL.equals(columnDataType)) {

				sql.append(columnName + " " + decimalType);

			} else if (DataType.BOOLEAN.equals(columnDataType)) {

				sql.append(columnName + " " + booleanType);

			} else if (DataType.INTEGER.equals(columnDataType)) {

				sql.append(columnName + " " + integerType);

			} else if (DataType.DATE.equals(columnDataType)) {

				sql.append(columnName + " " + dateType);

			} else if (DataType.DATETIME.equals(columnDataType)) {

				sql.append(columnName + " " + dateTimeType);
				
			} else if (DataType.STRING.equals(columnDataType)) {

				sql.append(columnName + " " + stringType);

			} else {

				// UNKNOWN, null and any other type fall back to the dialect's string type.
				sql.append(columnName + " " + stringType);				
			}

		}
		
		// For IGNITE the statement also declares COL0 as primary key, so a column named COL0 must
		// be in the list.
		if ("IGNITE".equals(dialect)) {
			
			sql.append(", PRIMARY KEY(COL0)\n");
		
		}
		
		sql.append("\n)");

		logger.debug("Create table query =>{} ", sql);

		return sql.toString();
	}

	/**
	 * Builds the column list and the "?" placeholders side by side, so their counts always match.
	 * For example, three columns give "insert into t(COL0,COL1,COL2) values (?,?,?)". An empty
	 * list gives "insert into t() values ()".
	 */
	public static String getInsertQuery(String tableName, List<FileColumn> columnsMetaData) {

		FileColumn fileColumn = null;

		StringBuilder insertQuery = new StringBuilder("insert into ");

		insertQuery.append(tableName);

		insertQuery.append("(");

		StringBuilder sqlM = new StringBuilder("");

		String comma = "";

		int noOfCols = columnsMetaData.size();

		for (int i = 0; i < noOfCols; i++) {

			fileColumn = columnsMetaData.get(i);

			String columnName = fileColumn.getColumnName();

			if (i == 0) {

				comma = "";

			} else {

				comma = ",";
			}

			sqlM.append(comma);

			sqlM.append("?");

			insertQuery.append(comma);

			insertQuery.append(columnName);
		}

		insertQuery.append(") values (");

		insertQuery.append(sqlM);

		insertQuery.append(")");

		logger.debug("insert query {}", insertQuery);

		return insertQuery.toString();
	}

	/**
	 * Extracts every entry under the publish location with "zip" appended directly, with no
	 * separator added. A location of "/data/pub/" therefore yields "/data/pub/zip". The method
	 * returns that directory, not an extracted file. mkdirs on an existing directory leaves it as
	 * is.
	 */
	public File unZipFile(File fileZip) throws IOException {

		File destDir = null;

		ZipInputStream zis = null;

		FileInputStream fileInputStream = null;

		try {

			String destDirectory = reportingProperties.getPubLocation() + "zip";

			destDir = new File(destDirectory);
			destDir.mkdirs();
			byte[] buffer = new byte[1024];

			fileInputStream = new FileInputStream(fileZip);
			// create input stream reader layer

			zis = new ZipInputStream(fileInputStream);

			// create zip entry
			ZipEntry zipEntry = zis.getNextEntry();

			while (zipEntry != null) {

				FileOutputStream fos = null;
				
				try {
					// The entry path is checked before anything is created or written for it.
					File newFile = newFile(destDir, zipEntry);

					if (zipEntry.isDirectory()) {

						newFile.mkdirs();

						// The directory branch must advance the entry itself, because continue
						// skips the advance at the end of the try block.
						zipEntry = zis.getNextEntry();

						continue;
					}

					// Parent directories are created here because an archive may list files
					// without separate entries for their directories.
					newFile.getParentFile().mkdirs();

					fos = new FileOutputStream(newFile);
					int len;

					// read returns only the current entry's bytes and signals the end of the
					// entry, so each loop writes exactly one file.
					while ((len = zis.read(buffer)) > 0) {

						fos.write(buffer, 0, len);
					}

					fos.close();

					zipEntry = zis.getNextEntry();

				} finally {

					// Closes the output stream when writing throws. After the explicit close
					// above, this call has no effect.
					IOUtils.closeQuietly(fos);

				}

			}
			
			zis.closeEntry();

			zis.close();

		} finally {

			// Both streams are closed even when extraction throws partway through.
			IOUtils.closeQuietly(fileInputStream);

			IOUtils.closeQuietly(zis);
		}
		
		return destDir;
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links, so an entry such as "../x"
	 * resolves outside the target and is rejected. The appended separator stops a sibling such as
	 * "zip2" from passing the prefix test for "zip".
	 */
	private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
		File destFile = new File(destinationDir, zipEntry.getName());

		String destDirPath = destinationDir.getCanonicalPath();
		String destFilePath = destFile.getCanonicalPath();

		if (!destFilePath.startsWith(destDirPath + File.separator)) {
			throw new IOException(
					"Entry is outside of the target dir: " + zipEntry.getName());
		}

		return destFile;
	}
	
	/**
	 * Converts Datatype enum to java.sql.Types Integer
	 * @param columnDataType
	 * @return {@link Integer}
	 */
	public static int getSqlDataType(DataType columnDataType) {
				
		// DATETIME maps to Types.DATE just like DATE, and DECIMAL maps to DOUBLE. UNKNOWN, null
		// and any other value give Types.NULL.
		if (DataType.DECIMAL.equals(columnDataType)) {

			return Types.DOUBLE;

		} else if (DataType.INTEGER.equals(columnDataType)) {

			return Types.INTEGER;

		} else if (DataType.DATE.equals(columnDataType)) {

			return Types.DATE;

		} else if (DataType.DATETIME.equals(columnDataType)) {
			
			return Types.DATE;
			
		}else if (DataType.STRING.equals(columnDataType)) {

			return Types.VARCHAR;

		} else if (DataType.BOOLEAN.equals(columnDataType)) {

			return Types.BOOLEAN;

		} else if (DataType.UNKNOWN.equals(columnDataType)) {

			return Types.NULL;

		}
		
		return Types.NULL;
	}
	
	/**
	 * Mirrors getCreatQuery, but types come from the NodeColumn datatype string. That string is
	 * matched case-sensitively against the names "DECIMAL", "BOOLEAN" and so on, and any other
	 * value becomes the string type.
	 */
	public static String getCreateTableQuery(String tableName, String dialect, List<NodeColumn> columns) {

		NodeColumn column = null;

		StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE " + tableName + "(");

		String comma = ",";

		for (int i = 0; i < columns.size(); i++) {

			column = columns.get(i);

			String columnDataType = column.getDatatype();

			// Column names come from list position, so they match the names getTableInsertQuery
			// generates for the same node.
			String columnName = "COL"+i;
			
			String decimalType = null;
			String booleanType = "CHAR(1)";
			String integerType = null;
			String dateType = "DATE";
			String dateTimeType = null;
			String stringType = null;

				
			
			switch(dialect) {
			
				case "ORACLE":
					
					decimalType = "NUMBER(38,10)";
					integerType = "NUMBER(38,0)";
					dateTimeType = "TIMESTAMP";
					stringType = "VARCHAR2(4000)";
					
					break;
				case "MYSQL":
					
					decimalType = "FLOAT(65,10)";
					integerType = "BIGINT";
					dateTimeType = "DATETIME";
					stringType = "TEXT(4000)";
					
					break;
				case "MSSQL":
					
					decimalType = "DECIMAL(38,10)";
					integerType = "BIGINT";
					dateTimeType = "DATETIME";
					stringType = "VARCHAR(4000)";
					
					break;
				case "DB2":
					
					decimalType = "DECIMAL(30,10)";
					integerType = "BIGINT";
					dateTimeType = "TIMESTAMP";
					stringType = "VARCHAR(4000)";
					
					break;
					
				case "IGNITE":
				case "H2":	
					
					decimalType = "DECIMAL(38,10)";
					integerType = "BIGINT";
					dateTimeType = "DATETIME";
					stringType = "VARCHAR2";
					
					break;
					
				case "IMPALA":
					
					decimalType = "DECIMAL(38, 10)";
					integerType = "INT";
					dateTimeType = "TIMESTAMP";
					dateType = "TIMESTAMP";
					stringType = "STRING";
					
					break;
					
				case "SNOWFLAKE":
					
					decimalType = "NUMBER(38, 10)";
					integerType = "BIGINT";
					dateTimeType = "DATETIME";
					dateType = "DATE";
					stringType = "VARCHAR";
					
					break;
				case "TERADATA":
					
					decimalType = "DECIMAL(38, 10)";
					integerType = "INTEGER";
					dateTimeType = "TIMESTAMP";
					dateType = "DATE";
					stringType = "VARCHAR(4000)";
					
					break;
				default : 
					
					return "";

			}
			
			
			if (i == 0) {

				comma = "";

			} else {

				comma = ",";
			}

			sql.append(comma + "\n    ");

			if ("DECIMAL".equals(columnDataType)) {

				sql.append(columnName + " " + decimalType);

			} else if ("BOOLEAN".equals(columnDataType)) {

				sql.append(columnName + " " + booleanType);

			} else if ("INTEGER".equals(columnDataType)) {

				sql.append(columnName + " " + integerType);

			} else if ("DATE".equals(columnDataType)) {

				sql.append(columnName + " " + dateType);

			} else if ("DATETIME".equals(columnDataType)) {

				sql.append(columnName + " " + dateTimeType);
				
			} else if ("STRING".equals(columnDataType)) {

				sql.append(columnName + " " + stringType);

			} else {

				sql.append(columnName + " " + stringType);				
			}

		}
		
		// As in getCreatQuery, IGNITE gets COL0 as primary key. Here a COL0 is present whenever
		// the list is non-empty.
		if ("IGNITE".equals(dialect)) {
			
			sql.append(", PRIMARY KEY(COL0)\n");
		
		}
		
		sql.append("\n)");

		return sql.toString();
	}
	
	/**
	 * Column names are COL plus position, and the placeholder count equals the node's column
	 * count. For example, two columns give "insert into t(COL0,COL1) values (?,?)".
	 */
	public static String getTableInsertQuery(DataNode node) {

		
		StringBuilder insertQuery = new StringBuilder("insert into ");

		insertQuery.append(node.getTableName());

		insertQuery.append("(");

		StringBuilder sqlM = new StringBuilder("");

		String comma = "";

		int noOfCols = node.getColumns().size();

		for (int i = 0; i < noOfCols; i++) {
			
			String columnName = "COL"+i;

			if (i == 0) {

				comma = "";

			} else {

				comma = ",";
			}

			sqlM.append(comma);

			sqlM.append("?");

			insertQuery.append(comma);

			insertQuery.append(columnName);
		}

		insertQuery.append(") values (");

		insertQuery.append(sqlM);

		insertQuery.append(")");

		return insertQuery.toString();
	}

}
