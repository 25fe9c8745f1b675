/*
 * Reads the first sheet of a spreadsheet workbook through Apache POI and renders each cell as
 * text, either as plain string rows for a limited sample or as cell/value pairs for the whole
 * sheet. Both loaders walk from the sheet's first to last defined row and evaluate formula cells.
 * Dates get one of two formats, plain numbers go through NumberToTextConverter, and the other
 * types go to otherCellValue. Rows whose values are all blank are dropped, and when headerPresent
 * is set the first kept row is removed. The sample loader can itself set headerPresent, so calling
 * it first changes which rows loadAllData later drops.
 */
package com.mivirel.reporting.metadata.util;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.services.FileColumnDTO;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelDataReader extends DataReader {

	private final static Logger logger = LoggerFactory.getLogger(ExcelDataReader.class);

	/**
	 * Per-reader formatters for date cells, with the month shown as a short name in the default
	 * locale; fmDate is used for values at exactly midnight and fmDatetime for all others.
	 */
	private final SimpleDateFormat fmDatetime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	private final SimpleDateFormat fmDate = new SimpleDateFormat("dd-MMM-yyyy");

	public ExcelDataReader(String fileLocation, List<FileColumn> columnsMetaData, boolean headerPresent, String enclosure, int rowLimit) {
		super(fileLocation, columnsMetaData, headerPresent, null, enclosure, rowLimit);
	}

	@Override
	public List<List<String>> loadSampleData() {
		List<List<String>> rowsData = new ArrayList<List<String>>();

		int rowcount = 0;
		FileInputStream file = null;
		Workbook workbook = null;
		try {
			file = new FileInputStream(fileLocation);
			workbook = WorkbookFactory.create(file);

			Sheet sheet = workbook.getSheetAt(0);

			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			boolean nonStringDataType = false;

			int lastRowNumber = sheet.getLastRowNum();
			int firstrowNo = sheet.getFirstRowNum();

			List<String> columnsData = null;
			// The limit compares the count of kept rows with <=, so up to rowLimit+1 non-blank
			// rows are kept; with rowLimit 10 the loop stops after the 11th, leaving 10 data rows
			// once a header row is removed.
			for (int rn = firstrowNo; rn <= lastRowNumber && rowcount <= rowLimit; rn++) {
				
				columnsData = new ArrayList<String>();
				Row row = sheet.getRow(rn);
				// Undefined rows are blank rows
				if (row == null) {
					continue;
				}
				
				// getLastCellNum is one past the last cell index, or -1 for a row without cells;
				// then the inner loop does not run and the empty row is dropped below.
				int lastColumn = row.getLastCellNum();
				int blankColumnValues = 0;
				
				for (int cn = 0; cn < lastColumn; cn++) {

					// Gaps inside the row become blank cells, so each value keeps its column
					// position in the row list.
					Cell cell = row.getCell(cn, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					String columnValue = null;

					CellValue formulaResult = null;
					if (cell.getCellType() == CellType.FORMULA) {
						try {
							// A failed evaluation is only logged; formulaResult stays null and the
							// cached formula result is used instead.
							formulaResult = evaluator.evaluate(cell);
						} catch (Exception e) {
							logger.error("Exception in Excel cell evaluation", e);
						}
					}


					// For formula cells the evaluated result type decides the branch. If
					// evaluation failed, the type stays FORMULA and the cell's cached result is
					// read in the last branch.
					CellType cellType = formulaResult == null ? cell.getCellType() : formulaResult.getCellType() ; 
					if (cellType == CellType.BLANK) {
						columnValue = cell.getStringCellValue();
					} else if (cellType == CellType.NUMERIC) {
						// Date detection follows the cell's number format; a value whose hour,
						// minute and second are all zero is rendered date-only, while any time
						// part selects the date-time pattern.
						if (DateUtil.isCellDateFormatted(cell)) {
							if(cell.getDateCellValue().getSeconds() == 0 && cell.getDateCellValue().getMinutes() == 0 &&
									cell.getDateCellValue().getHours() == 0){
								columnValue = fmDate.format(cell.getDateCellValue());
							}else{
								columnValue = fmDatetime.format(cell.getDateCellValue());
							}

						} else {
							columnValue = NumberToTextConverter.toText(cell.getNumericCellValue());
						}
					} else {
						columnValue = otherCellValue(cell, formulaResult, cellType);
					}
					
					// Identify data types on header values if header is not
					// present
					if (!headerPresent && rn == firstrowNo && !nonStringDataType && columnValue != null
							&& !columnValue.isEmpty()) {
						DataType dataType = DataTypeDetector.getDataType(columnValue);
						if (!DataType.STRING.equals(dataType)) {
							nonStringDataType = true;
						}
					}

					columnsData.add(columnValue);
					
					if (StringUtils.isBlank(columnValue)) {
						blankColumnValues++;
					}
				} // Column processing end

				// If no first-row value was typed as non-string, the first row is treated as a
				// header even when the caller passed headerPresent as false; a row of labels such
				// as "Name","Amount" becomes the header.
				if (rn == firstrowNo && !nonStringDataType) {
					headerPresent = true;
				}

				// A row counts as blank when every value is null, empty or whitespace; such rows
				// are skipped and do not count toward rowLimit.
				if (blankColumnValues != columnsData.size()) {
					rowsData.add(columnsData);
					rowcount++;
				}
			} // Row processing end

			file.close();
		} catch (Exception e) {
			// Errors are logged but not rethrown, so the rows read before the failure are still
			// returned.
			logger.error("Exception in Excel loadData()", e);

		} finally {
			IOUtils.closeQuietly(file);
			IOUtils.closeQuietly(workbook);
		}

		// The first kept row is moved into the inherited header field only when at least one row
		// was kept.
		if (headerPresent && rowcount > 0) {
			header = rowsData.get(0);
			rowsData.remove(0);
		}
		return rowsData;
	}
	
	@Override
	public List<List<FileColumnDTO>> loadAllData() {
		List<List<FileColumnDTO>> fileData = new ArrayList<List<FileColumnDTO>>();
		
		Workbook workbook = null;
		FileInputStream file = null;
		try {
			file = new FileInputStream(fileLocation);
			workbook = WorkbookFactory.create(file);

			Sheet sheet = workbook.getSheetAt(0);
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			
			List<FileColumnDTO> fileRows = null;
			int lastRowNumber = sheet.getLastRowNum();
			int firstrowNo = sheet.getFirstRowNum();

			// No row limit applies here; every defined row of the sheet is read.
			for (int rn = firstrowNo; rn <= lastRowNumber ; rn++) {
				
				fileRows = new ArrayList<FileColumnDTO>();
				Row row = sheet.getRow(rn);
				// Undefined rows are blank rows
				if (row == null) {
					continue;
				}
				
				int lastColumn = row.getLastCellNum();
				int blankColumnValues = 0;
				
				for (int cn = 0; cn < lastColumn; cn++) {

					Cell cell = row.getCell(cn, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					String columnValue = null;

					CellValue formulaResult = null;
					if (cell.getCellType() == CellType.FORMULA) {
						try {
							formulaResult = evaluator.evaluate(cell);
						} catch (Exception e) {
							logger.error("Exception in Excel cell evaluation", e);
						}
					}

					CellType cellType = formulaResult == null ? cell.getCellType() : formulaResult.getCellType() ; 
					if (cellType == CellType.BLANK) {
						columnValue = cell.getStringCellValue();
					} else if (cellType == CellType.NUMERIC) {
						if (DateUtil.isCellDateFormatted(cell)) {
							if(cell.getDateCellValue().getSeconds() == 0 && cell.getDateCellValue().getMinutes() == 0 &&
									cell.getDateCellValue().getHours() == 0){
								columnValue = fmDate.format(cell.getDateCellValue());
							}else{
								columnValue = fmDatetime.format(cell.getDateCellValue());
							}

						} else {
							columnValue = NumberToTextConverter.toText(cell.getNumericCellValue());
						}
					} else {
						columnValue = otherCellValue(cell, formulaResult, cellType);
					}
					
					// Each value is paired with its source cell, so callers can still inspect the
					// cell itself.
					fileRows.add(new FileColumnDTO(cell, columnValue));
					
					if (StringUtils.isBlank(columnValue)) {
						blankColumnValues++;
					}
				} // Column processing end

				if (blankColumnValues != fileRows.size()) {
					fileData.add(fileRows);
				}
			} // Row processing end

			file.close();
		} catch (Exception e) {
			logger.error("Exception in Excel loadData()", e);
			// Unlike the sample loader, a failure is rethrown, after the finally block has closed
			// the stream and workbook.
			throw new IllegalStateException("Exception in Excel loadData()", e);
		} finally {
			IOUtils.closeQuietly(file);
			IOUtils.closeQuietly(workbook);
		}

		// Only the first kept row is dropped and no header is stored; headerPresent is whatever
		// the constructor or an earlier loadSampleData left.
		if (headerPresent && fileData != null && fileData.size() > 0) {
			fileData.remove(0);
		}
		return fileData;
	}

	/**
	 * Renders boolean, error, numeric and string cells that the loaders do not handle themselves.
	 * When formula evaluation failed, cellType is still FORMULA and the cell's cached result type
	 * is used, so values then come from the cell rather than from formulaResult.
	 */
	public static String otherCellValue(Cell cell, CellValue formulaResult, CellType cellType) {
		if (cellType == CellType.FORMULA) {
			cellType = cell.getCachedFormulaResultType();
		}
		if (cellType == CellType.BOOLEAN) {
			return String.valueOf(formulaResult == null ? cell.getBooleanCellValue() : formulaResult.getBooleanValue());
		} else if (cellType == CellType.ERROR) {
			// Error codes become their display text, for example "#DIV/0!".
			return FormulaError.forInt(formulaResult == null ? cell.getErrorCellValue() : formulaResult.getErrorValue()).getString();
		} else if (cellType == CellType.NUMERIC) {
			// From the two loaders this branch is reached only through a cached numeric formula
			// result, and no date formatting is applied here.
			return NumberToTextConverter.toText(cell.getNumericCellValue());
		}
		// Strings, and any type not matched above, are read as the cell's string value.
		return cell.getStringCellValue();
	}
}
