/*
 * Reads a delimited text file as UTF-8 line by line and splits each line with CSVTokenizer using
 * the configured delimiter and enclosure, looking up the delimiter when none is set.
 * loadSampleData returns up to rowLimit non-blank rows as strings; it may decide that a header is
 * present by checking the first row's values with DataTypeDetector, and then moves that row into
 * header. loadAllData returns every non-blank row as FileColumnDTO values. Both methods write back
 * delimiter, and loadSampleData also writes back headerPresent, so a later call reuses those
 * values.
 */
package com.mivirel.reporting.metadata.util;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.services.FileColumnDTO;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CsvDataReader specific implementation
 */

public class CsvDataReader extends DataReader {
	private static final Logger logger = LoggerFactory.getLogger(CsvDataReader.class);

	public CsvDataReader(String fileLocation, List<FileColumn> columnsMetaData, boolean headerPresent, String delimiter, String enclosure, int rowLimit) {
		super(fileLocation, columnsMetaData, headerPresent, delimiter, enclosure, rowLimit);
	}

	public List<List<String>> loadSampleData() {
		String line = null;
		InputStreamReader reader = null;
		CSVTokenizer csvt = null;
		LineIterator lineIterator = null;
		List<String> columnsData = null;
		List<List<String>> rowsData = new ArrayList<List<String>>();
		int rowCount = 0;
		InputStream inputStream = null;

		try {
			inputStream = new FileInputStream(fileLocation);
			reader = new InputStreamReader(inputStream, "UTF-8");
			lineIterator = new LineIterator(reader);

			// If this lookup fails, the error is only logged and delimiter stays null; the
			// CSVTokenizer constructor then throws for the null separator, which the outer catch
			// absorbs.
			if (delimiter == null) {
				try {
					delimiter = OrbitFileUtils.getDelimiter(fileLocation);
				} catch (Exception e) {
					logger.debug("Exception in determining CSV delimiter" + e);
				}
			}

			boolean nonStringDataType = false;
			while (rowCount < rowLimit && lineIterator.hasNext()) {
				line = lineIterator.nextLine();
				columnsData = new ArrayList<String>();
				int blankColumnValues = 0;

				// Trimming is off, so values keep their surrounding whitespace; a null enclosure
				// turns off quote handling.
				csvt = new CSVTokenizer(line, delimiter, enclosure, false);
				while (csvt.hasMoreTokens()) {
					String columnValue = csvt.nextToken();
					// Only the first kept row is probed, and only when the caller did not flag a
					// header; one non-string value is enough to stop the probing.
					if (!headerPresent && rowCount == 0 && !nonStringDataType) {
						DataType dataType = DataTypeDetector.getDataType(columnValue);
						if (!DataType.STRING.equals(dataType)) {
							nonStringDataType = true;
						}
					}
					columnsData.add(columnValue);

					if (StringUtils.isBlank(columnValue)) {
						blankColumnValues++;
					}
				}
				// For example, "name,age" holds only strings and becomes a header, while "Bob,42"
				// contains an INTEGER and stays data.
				if (rowCount == 0 && !nonStringDataType && blankColumnValues != columnsData.size()) {
					headerPresent = true;
				}

				// An empty line gives zero tokens, so 0 equals 0 and the row is dropped; all-blank
				// rows do not count toward rowLimit.
				if (blankColumnValues != columnsData.size()) {
					rowsData.add(columnsData);
					rowCount++;
				}
			}

		} catch (Exception e) {
			// A read failure is only logged, and the rows read so far are still returned.
			logger.debug("Exception in CSV loadData()" + e);
		} finally {
			LineIterator.closeQuietly(lineIterator);
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(inputStream);
		}

		// The header row was counted in rowCount, so with a header the sample holds at most
		// rowLimit minus one data rows.
		if (headerPresent && rowCount > 0) {
			header = rowsData.get(0);
			rowsData.remove(0);
		}
		return rowsData;
	}

	public List<List<FileColumnDTO>> loadAllData() {

		String line = null;
		InputStreamReader reader = null;
		CSVTokenizer csvt = null;
		LineIterator lineIterator = null;
		List<FileColumnDTO> columnsData = null;
		List<List<FileColumnDTO>> rowsData = new ArrayList<List<FileColumnDTO>>();
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileLocation);
			reader = new InputStreamReader(inputStream, "UTF-8");
			lineIterator = new LineIterator(reader);

			if (delimiter == null) {
				try {
					delimiter = OrbitFileUtils.getDelimiter(fileLocation);
				} catch (Exception e) {
					logger.debug("Exception in determining CSV delimiter" + e);
				}
			}

			while (lineIterator.hasNext()) {
				line = lineIterator.nextLine();
				columnsData = new ArrayList<FileColumnDTO>();
				csvt = new CSVTokenizer(line, delimiter, enclosure, false);
				int blankColumnValues = 0;

				while (csvt.hasMoreTokens()) {
					String columnValue = csvt.nextToken();
					FileColumnDTO columnDTO = new FileColumnDTO(null, columnValue);
					columnsData.add(columnDTO);

					if (StringUtils.isBlank(columnValue)) {
						blankColumnValues++;
					}
				}

				if (blankColumnValues != columnsData.size()) {
					rowsData.add(columnsData);
				}
			}

		} catch (Exception e) {
			// Unlike the sample read, a failure here is rethrown.
			logger.error("Exception in CSV loadAllData()", e);
			throw new IllegalStateException("Exception in CSV loadAllData()", e);
		} finally {
			LineIterator.closeQuietly(lineIterator);
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(inputStream);
		}

		// headerPresent may have been set by an earlier loadSampleData call; this only drops the
		// first kept row and does not fill header.
		if (headerPresent && rowsData != null && rowsData.size() > 0) {
			rowsData.remove(0);
		}

		return rowsData;
	}
}
