/*
 * Reads uploaded CSV, Excel, XML and JSON files to infer typed columns and a preview of their
 * rows, then bulk-inserts all of a file's rows into a staging table over a JDBC connection.
 * extractMetadata resolves and checks the file path, then dispatches on file type to a reader that
 * fills the node's preview data and NodeColumns. loadData locates the file again and dispatches to
 * a loader that maps each column's datatype to a conversion code and a SQL type, then feeds rows
 * through setPreparedStatmentValues in batches. XML and JSON go through a short-lived embedded
 * Teiid server that deploys a throwaway VDB over the file's directory and is stopped in a finally
 * block. Loading relies on the node's columns, their order and the column indexes that extraction
 * assigns, plus the reader options extraction stores.
 */
package com.mivirel.reporting.dataset.loader;

import com.opencsv.CSVReader;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.FileNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.dataset.utils.XmlReaderUtils;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.dto.DataFileDTO;
import com.mivirel.reporting.metadata.util.DataTypeDetector;
import com.mivirel.reporting.metadata.util.DataTypeEvaluator;
import com.mivirel.reporting.metadata.util.ExcelDataReader;
import com.mivirel.reporting.metadata.util.OrbitFileUtils;
import com.mivirel.reporting.repositories.DataFileRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.util.RandomUtil;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.teiid.adminapi.Model;
import org.teiid.adminapi.impl.ModelMetaData;
import org.teiid.cache.CacheFactory;
import org.teiid.cache.infinispan.InfinispanCacheFactory;
import org.teiid.core.types.SQLXMLImpl;
import org.teiid.resource.adapter.file.FileManagedConnectionFactory;
import org.teiid.runtime.EmbeddedConfiguration;
import org.teiid.runtime.EmbeddedServer;
import org.teiid.translator.TranslatorException;
import org.teiid.translator.file.FileExecutionFactory;

@Component("file")
public class FileDataLoader implements IDataLoader {

    /**
     * Keys into the node's reader-options map; extraction writes detected or defaulted values
     * under them so that the load step later reads the same settings.
     */
    private static final String RANGE_OPTION = "RANGE_OPTION";
    private static final String HEADER_PRESENT = "HEADER_PRESENT";
    private static final String FIELDS_TERMINATED_BY = "FIELDS_TERMINATED_BY";
    private final Logger logger = LoggerFactory.getLogger(FileDataLoader.class);
    /**
     * Excel date cells use fmtDate when their time of day is midnight and fmtDateTime otherwise.
     * SimpleDateFormat keeps mutable state and this Spring component is a shared singleton, so
     * every use is wrapped in a synchronized block on the formatter.
     */
    private final SimpleDateFormat fmtDateTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    private final SimpleDateFormat fmtDate = new SimpleDateFormat("dd-MMM-yyyy");

    @Autowired
    private ReportingProperties properties;

    @Autowired
    private DataFileRepository dataFileRepository;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    /**
     * Builds the per-user upload folder as <temp>/uploads/USER_<id>; a separator is added after
     * the temporary directory only when it lacks one, so "/tmp" and "/tmp/" both give
     * "/tmp/uploads/USER_42" for user 42. Needs a logged-in user.
     */
    private String getUserDirectory() {
        String tempDirectory = properties.getTemporaryFilesDirectory();
        String rootDirectory = tempDirectory + (!tempDirectory.endsWith(File.separator) ? File.separator :"") + "uploads";
        rootDirectory = rootDirectory + File.separator + "USER_" + SecurityUtils.loggedInUser().getId();
        return rootDirectory;
    }

    /**
     * Canonicalizes both paths, resolving ".." and symbolic links, then compares them by path
     * elements via Path.startsWith, so "/base/up" does not count as inside "/base/u". For example
     * base "/tmp/uploads/USER_7" and file "../USER_8/a.csv" resolve to "/tmp/uploads/USER_8/a.csv"
     * and are rejected with the same "File not found" message used for a missing file. On success
     * the unchanged path is returned; an IOException while resolving is wrapped in a
     * RuntimeException.
     */
    private String requireInsideDirectory(String baseDirectory, String filePath) {
        try {
            File base = new File(baseDirectory).getCanonicalFile();
            File target = new File(filePath).getCanonicalFile();
            if (!target.toPath().startsWith(base.toPath())) {
                logger.error("File not found");
                throw new RuntimeException("File not found " + filePath);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return filePath;
    }

    @Override
    public DataNode extractMetadata(final DataNode dataNode) {
        // Uses the SAMPLE_DATA_ROW_COUNT inherited from IDataLoader as the preview size.
        return extractMetadata(dataNode, SAMPLE_DATA_ROW_COUNT);
    }

    @Override
    public DataNode extractMetadata(final DataNode dataNode, int noOfRows) {
        FileNode node = (FileNode) dataNode;
        String filePath = null;
        // A node already bound to a logical table reads from the configured data location plus its
        // stored relative path, appended with no separator added; containment is enforced only
        // when that location is non-empty.
        if(StringUtils.isNotBlank(dataNode.getLogicalTableKey())) {
            String dataLocation = properties.getDataLocation();
            filePath = dataLocation + node.getFilePath();
            if(StringUtils.isNotEmpty(dataLocation)) {
                requireInsideDirectory(dataLocation, filePath);
            }
        }else {
            // A new upload is looked up by file name in the user's folder, and the resolved
            // absolute path is stored on the node so later steps and the Excel child nodes reuse
            // it.
            String userDirectory = getUserDirectory();
            filePath = userDirectory + File.separator + node.getFileName();
            requireInsideDirectory(userDirectory, filePath);
            node.setFilePath(filePath);
        }
        logger.debug("File path=>{}", filePath);
        File dataFile = new File(filePath);
        // Runs after the containment check, so a path outside the base fails there before
        // existence is tested.
        if (!dataFile.exists()) {
            logger.error("File not found");
            throw new RuntimeException("File not found " + filePath);
        }
        // A missing name is derived from the file name without extension, beautified, and reused
        // as the description.
        if(StringUtils.isBlank(node.getName())) {
            String name = FilenameUtils.removeExtension(node.getFileName());
            name = Util.beautifyName(name);
            node.setName(name);
            node.setDescription(name);
        }
        // Each reader mutates the node in place; an unknown type raises a RuntimeException, and a
        // null type makes the string switch throw NullPointerException.
        switch (node.getFileType()) {
            case "CSV" -> {
                readCSVMetaData(node, noOfRows, filePath);
            }
            case "EXCEL" -> {
                readExcelMetaData(node, noOfRows, filePath);
            }
            case "XML", "JSON" -> {
                readXmlJsonMetaData(node, noOfRows, filePath);
            }
            default -> {
                throw new RuntimeException("Invalid file type to read");
            }
        }

        // Returns the same instance it was given, now carrying columns, preview rows, reader
        // options or, for Excel, child nodes.
        return dataNode;
    }

    private void readCSVMetaData(FileNode node, int noOfRows, String filePath) {
        String delimiter = null;
        // When no delimiter option is set, it is sniffed from the file and stored, so loadCsvData
        // splits rows with the same character.
        if(node.getReaderOptions().get(FIELDS_TERMINATED_BY) == null) {
            try {
                delimiter = OrbitFileUtils.getDelimiter(filePath);
                node.getReaderOptions().put(FIELDS_TERMINATED_BY, delimiter);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            delimiter = (String) node.getReaderOptions().get(FIELDS_TERMINATED_BY);
        }
        // Header presence defaults to true when unset; the block after parsing revisits that
        // default by comparing header and data types.
        boolean headerPresent = true;
        if(node.getReaderOptions().get(HEADER_PRESENT) != null) {
            headerPresent = (Boolean) node.getReaderOptions().get(HEADER_PRESENT);
        }
        int skipNoOfLines = 0;
        if(node.getReaderOptions().get("CSV_SKIP_NO_OF_LINES") != null) {
            skipNoOfLines = (Integer) node.getReaderOptions().get("CSV_SKIP_NO_OF_LINES");
        }

        List<String[]> records = new ArrayList<>();
        String[] headers = null;
        // opencsv is given only the first character of the delimiter string.
        try(CSVReader csvReader = new CSVReader(new FileReader(filePath), delimiter.charAt(0))) {
            String[] values = null;
            int i = 0;
            int recCount = 0;
            while ((values = csvReader.readNext()) != null) {
                // Rows whose every field is blank are skipped before any counting, so a leading
                // blank line never becomes the header and never uses a preview slot.
                boolean emptyLine = true;
                for(String val: values) {
                    if(StringUtils.isNotBlank(val)) {
                        emptyLine = false;
                        break;
                    }
                }
                if(emptyLine) continue; //skipping empty lines
                // i counts non-empty lines read, so only the first non-empty line can become the
                // header.
                if(i == 0 && headerPresent) {
                    headers = values;
                }else {
                    records.add(values);
                    recCount++;
                }

                i++;
                // The cap counts data rows only: with noOfRows 3 and a header, four non-empty
                // lines are read.
                if(recCount >= noOfRows) {
                    break;
                }
            }

            // Preview rows are set before building columns because loadColumnsMetadata reads its
            // sample values from the node's preview data.
            node.setPreviewData(records);
            // Without a header, names COL0..COLn-1 are synthesized from the width of the first
            // record; a three-field row gives COL0, COL1, COL2.
            if(headers == null && !records.isEmpty()){
                values = records.get(0);
                headers = new String[values.length];
                for(int j = 0;j< values.length; j++) {
                    headers[j] = "COL"+j;
                }
            }
            node.getColumns().clear();
            loadColumnsMetadata(node, headers);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Header detection runs only when the caller did not set HEADER_PRESENT explicitly. The
        // detector's type for each header cell is compared with the type inferred from the data
        // under it; if every position agrees, the first line is taken as data. For example a first
        // line "1,2020-01-05" over INTEGER and DATE columns would match and be demoted, while a
        // text header over an INTEGER column stops the loop at the first mismatch and keeps the
        // header.
        if(node.getReaderOptions().get(HEADER_PRESENT) == null && headers != null) {
            String[] headerDatatypes = new String[headers.length];
            for(int i = 0; i< headers.length; i++) {
                headerDatatypes[i] = DataTypeDetector.getDataType(headers[i]).getName();
            }
            boolean dataTypesMatchedWithHeaderRow = true;
            for(int i = 0; i< headers.length; i++) {
                // Indexing columns by i holds because loadColumnsMetadata creates exactly one
                // column per header, in header order.
                if(!headerDatatypes[i].equals(node.getColumns().get(i).getDatatype())) {
                    dataTypesMatchedWithHeaderRow = false;
                    break;
                }
            }
            if(dataTypesMatchedWithHeaderRow) {
                //so the header also matches with the datatype of data extracted. It means that the headers row is not considered as header
                node.getReaderOptions().put(HEADER_PRESENT, false); //excluding the headers
                //Need to adjust the column names too
                node.getPreviewData().add(0, headers);
                // After the header line is pushed back to the front of the preview, columns are
                // renamed COL0.. in order; their types and column indexes stay as inferred from
                // the other rows.
                int ind = 0;
                for(NodeColumn column: node.getColumns()) {
                    column.setName("COL"+ind);
                    column.setDescription("COL"+ind);
                    ind++;
                }
            }else {
                //By default we have choosen header option as true.
                node.getReaderOptions().put(HEADER_PRESENT, true);
            }
        }
    }

    /**
     * Walks every sheet. With no sheet name on the node, each sheet becomes a new child FileNode
     * with HEADER_PRESENT true and RANGE_OPTION ALL; with a sheet name, only that sheet is read
     * and the node itself is filled. Either way the filled node is attached to the original
     * through addTempChildren.
     */
    private void readExcelMetaData(FileNode dataNode, int noOfRows, String filePath) {
        try(Workbook workbook = WorkbookFactory.create(new FileInputStream(filePath))) {
            // One formula evaluator is created per workbook and reused for every cell of every
            // sheet.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for(Sheet sheet:workbook) {
                if(StringUtils.isNotBlank(dataNode.getSheetName()) && !dataNode.getSheetName().equals(sheet.getSheetName()))continue;
                FileNode node = null;
                if(StringUtils.isBlank(dataNode.getSheetName())) {
                    node = new FileNode();
                    node.setName(sheet.getSheetName());
                    node.setDescription(sheet.getSheetName());
                    node.setConnectorType(dataNode.getConnectorType());
                    node.setFilePath(dataNode.getFilePath());
                    node.setFileName(dataNode.getFileName());
                    node.setFileType(dataNode.getFileType());
                    node.setSheetName(sheet.getSheetName());
                    node.getReaderOptions().put(HEADER_PRESENT, true);
                    node.getReaderOptions().put(RANGE_OPTION, "ALL");
                }else {
                    node = dataNode;
                }
                // A blank range option defaults to STATIC and is stored; only STATIC lets the
                // RANGE option bound the rows and columns read below, while ALL reads the whole
                // sheet.
                String rangeOption = (String) node.getReaderOptions().get(RANGE_OPTION);
                if(StringUtils.isBlank(rangeOption)) {
                    rangeOption = "STATIC";
                    node.getReaderOptions().put(RANGE_OPTION, rangeOption);
                }
                String range = (String) node.getReaderOptions().get("RANGE");
                // Without a stored RANGE, one is derived from the sheet's row extent and the first
                // row's width and saved; rows 0 to 9 with a first row of four cells give "A1:D10".
                // Any exception here, such as a null first row, is swallowed and leaves the range
                // unset.
                Row row1 = sheet.getRow(sheet.getFirstRowNum());
                try {
                    if (StringUtils.isBlank(range)) {
                        CellRangeAddress address = new CellRangeAddress(sheet.getFirstRowNum(), sheet.getLastRowNum(), 0, row1.getLastCellNum() - 1);
                        if(address !=null) {
                            range = address.formatAsString();
                            node.getReaderOptions().put("RANGE", range);
                            logger.debug("Range=>{}", range);
                        }
                    }
                } catch (Exception e) {}

                // One-based counters of rows and cells visited, used only in log messages to
                // locate a failing cell.
                int lineNum = 0;
                int colNum = 0;
                try {
                    int lastRowNumber = sheet.getLastRowNum();
                    int firstrowNo = sheet.getFirstRowNum();
                    // lastColumn is exclusive; -1 marks it as unknown until a row is read. For a
                    // STATIC range "B2:D20" the bounds become rows 1 to 19 and columns 1 up to 4,
                    // so three values per row.
                    int firstColumn = 0;
                    int lastColumn = -1;
                    if (range != null && "STATIC".equals(rangeOption)) {
                        CellRangeAddress address = CellRangeAddress.valueOf(range);
                        if(address !=null) {
                            lastRowNumber = address.getLastRow();
                            firstrowNo = address.getFirstRow();
                            lastColumn = address.getLastColumn() + 1;
                            firstColumn = address.getFirstColumn();
                        }
                    }

                    int rowcount = 0;
                    String[] headers = null;
                    List<String[]> records = new ArrayList<>();
                    for(int rn = firstrowNo; rn <= lastRowNumber; rn++) {
                        if(rowcount >= noOfRows) break; //Stop once enough preview rows are collected
                        lineNum++;
                        Row row = sheet.getRow(rn);
                        // Missing rows are skipped but still advance lineNum.
                        if(row == null) continue;
                        // The width is fixed from the first non-null row, so later rows are read
                        // across the same columns.
                        if(lastColumn == -1) {
                            lastColumn = row.getLastCellNum();
                        }
                        String[] values = new String[lastColumn-firstColumn];
                        colNum = 0;
                        for(int cn = firstColumn; cn < lastColumn; cn++) {
                            colNum++;
                            // CREATE_NULL_AS_BLANK returns blank cells for undefined positions, so
                            // short rows yield empty strings instead of null cells.
                            Cell cell = row.getCell(cn, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                            //Formula cells are read by the type of their evaluated result
                            String columnValue = null;
                            CellValue formulaResult = null;
                            // A formula that fails to evaluate is logged and leaves formulaResult
                            // null, so the cell keeps its FORMULA type and falls through to
                            // ExcelDataReader.otherCellValue.
                            if(cell.getCellType() == CellType.FORMULA) {
                                try {
                                    formulaResult = evaluator.evaluate(cell);
                                } catch (Exception e) {
                                    logger.debug("Error at cell row=>{}, col=>{}", lineNum, colNum);
                                }
                            }
                            CellType cellType = formulaResult == null? cell.getCellType(): formulaResult.getCellType();
                            if(cellType == CellType.BLANK) {
                                // For a plain blank cell POI returns an empty string here.
                                columnValue = cell.getStringCellValue();
                            }else if(cellType == CellType.NUMERIC) {
                                // Date-formatted numbers at exactly midnight render as date only,
                                // such as "05-Mar-2021"; any other time renders as "05-Mar-2021
                                // 14:30:00". The hour, minute and second getters read the value in
                                // the JVM's default time zone.
                                if(DateUtil.isCellDateFormatted(cell)) {
                                    if(cell.getDateCellValue().getSeconds()==0 && cell.getDateCellValue().getMinutes() == 0 && cell.getDateCellValue().getHours() == 0) {
                                        synchronized (fmtDate) { columnValue = fmtDate.format(cell.getDateCellValue()); }
                                    }else {
                                        synchronized (fmtDateTime) { columnValue = fmtDateTime.format(cell.getDateCellValue()); }
                                    }
                                }else {
                                    // NumberToTextConverter renders the double as Excel displays
                                    // it, so 42.0 becomes "42" rather than "42.0".
                                    columnValue =  NumberToTextConverter.toText(cell.getNumericCellValue());
                                }
                            }else {
                                columnValue = ExcelDataReader.otherCellValue(cell, formulaResult, cellType);
                            }
                            // Values are stored relative to the first column of the range.
                            values[cn - firstColumn] = columnValue;
                        }
                        // The first row of the range or sheet is always taken as the header here,
                        // regardless of the HEADER_PRESENT option, and is not checked for blanks.
                        if(rn == firstrowNo){
                            headers = values;
                        }
                        else {
                            // Later all-blank rows are dropped and do not count toward the preview
                            // limit.
                            boolean emptyLine = true;
                            for(String val: values) {
                                if(StringUtils.isNotBlank(val)) {
                                    emptyLine = false;
                                    break;
                                }
                            }
                            if(!emptyLine) {
                                records.add(values);
                                rowcount++;
                            }
                        }
                    }
                    node.setPreviewData(records);
                    loadColumnsMetadata(node, headers);
                    logger.debug("Metadata populated successfully for the sheet{}", sheet.getSheetName());
                }catch (Exception e) {
                    logger.debug("Error at cell row=>{}, col=>{}", lineNum, colNum);
                    node.setMetadataLoadErrorMessage("Invalid data sheet. Error=>"+e.getMessage());
                    logger.error("Error when loading sheet=>"+sheet.getSheetName(), e);
                }
                dataNode.addTempChildren(node);
            }
        } catch (EncryptedDocumentException e) {
            logger.error("Invalid exel document", e);
            throw new RuntimeException(e);
        } catch (FileNotFoundException e) {
            logger.error("File not found", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            logger.error("IO Exception", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one column per header. Sample values for column i are gathered from position i of
     * every preview row, so each row needs at least headers.length values or values[i] throws
     * ArrayIndexOutOfBoundsException. columnIndex records i, which setPreparedStatmentValues later
     * uses to pick the record field for that column.
     */
    private void loadColumnsMetadata(FileNode node, String[] headers) {
        node.getColumns().clear();
        DataTypeEvaluator dataTypeEvaluator = new DataTypeEvaluator();
        List<String[]> data = node.getPreviewData();
        for(int i = 0; i< headers.length; i++)  {
            List<String> columnValues = new ArrayList<>();
            for(String[] values: data) {
                columnValues.add(values[i]);
            }
            DataType datatype = dataTypeEvaluator.evaluateDataType(columnValues);
            NodeColumn column = new NodeColumn(headers[i], headers[i], datatype.getName(), headers[i]);
            column.setColumnIndex(i);
            // Date and datetime columns get the best-matching pattern stored as the "dateFormat"
            // property when one is found.
            if (DataType.DATE.equals(datatype) || DataType.DATETIME.equals(datatype)) {
                String dateFormat = DataTypeEvaluator.getBestDateFormat(columnValues);
                if (dateFormat != null) {
                    logger.debug("evaluated dateformat is  {}", dateFormat);
                    column.getProperties().put("dateFormat", dateFormat);
                }
            }else if(DataType.DECIMAL.equals(datatype)) {
                // Separators are inferred per value and written over earlier ones, so the last
                // non-blank value containing a separator sets the properties. "1,234.56" has the
                // comma before the dot and gives thousand "," and decimal "."; "1.234,56" has the
                // comma after the dot and swaps them. A value with only a comma, such as "1,5",
                // sets just the thousand separator to ",".
                for(String value: columnValues) {
                    if(StringUtils.isBlank(value)) continue;
                    int thsIndex = value.indexOf(",");
                    int desIndex = value.indexOf(".");
                    String thousandSeparator = null;
                    if(thsIndex != -1) {
                        thousandSeparator = ",";
                    }
                    String decimalSeparator = null;
                    if(desIndex != -1) {
                        decimalSeparator = ".";
                    }
                    if(thsIndex != -1 && desIndex != -1 && thsIndex > desIndex) {
                        thousandSeparator = ".";
                        decimalSeparator = ",";
                    }
                    if(thousandSeparator != null) {
                        column.getProperties().put("thousandSeparator", thousandSeparator);
                    }
                    if(decimalSeparator != null) {
                        column.getProperties().put("decimalSeparator", decimalSeparator);
                    }
                }
            }
            node.addColumn(column);
        }
    }

    @Override
    public int loadData(final DataNode dataNode, final Connection conn) {
        FileNode node = (FileNode) dataNode;
        // The file is chosen through the data-file records of the table's physical table. If the
        // key finds no table, the null table fails inside getFilePathBySelectionPattern, which
        // logs and returns null, so the user-folder path below is used.
        LogicalTable logicalTable = (LogicalTable) metaObjectRepository.findByObjectKey(node.getLogicalTableKey());
        String filePath = getFilePathBySelectionPattern(logicalTable);
        if(StringUtils.isBlank(filePath)) {
            String rootDirectory = getUserDirectory();
            filePath = rootDirectory + File.separator + node.getFileName();
            requireInsideDirectory(rootDirectory, filePath);
        }
        int rowCount = 0;
        // Each loader returns the number of rows it added to insert batches.
        switch (node.getFileType()) {
            case "CSV" -> {
                rowCount = loadCsvData(dataNode, conn, filePath);
            }
            case "EXCEL" -> {
                rowCount = loadExcelData(dataNode, conn, filePath);
            }
            case "XML", "JSON" -> {
                rowCount = loadXmlJsonData(node, conn, filePath);
            }
            default -> {
                throw new RuntimeException("Invalid file type");
            }
        }

        return rowCount;
    }

    private int loadCsvData(DataNode dataNode, Connection conn, String filePath) {
        FileNode node = (FileNode) dataNode;
        int recordCount = 0;
        // Parallel arrays in column order: datatypes holds the conversion code (0 date or
        // datetime, 1 decimal, 2 integer, 3 anything else as text) and sqlDataTypes the JDBC type
        // passed to setNull.
        int[] datatypes = new int[node.getColumns().size()];
        int[] sqlDataTypes = new int[node.getColumns().size()];
        int index = 0;
        for(NodeColumn column: node.getColumns()) {
            if("DATE".equals(column.getDatatype()) || "DATETIME".equals(column.getDatatype())) {
                datatypes[index] = 0;
            }else if("DECIMAL".equals(column.getDatatype())){
                datatypes[index] = 1;
            }else if("INTEGER".equals(column.getDatatype())) {
                datatypes[index] = 2;
            }else {
                datatypes[index] = 3;
            }
            sqlDataTypes[index] = OrbitFileUtils.getSqlDataType(DataType.valueOf(column.getDatatype()));
            index++;
        }
        String delimiter = (String) node.getReaderOptions().get(FIELDS_TERMINATED_BY);
        // An empty delimiter option falls back to a comma; otherwise the first character of the
        // delimiter stored at extraction is used.
        try (CSVReader csvReader = new CSVReader(new FileReader(filePath), StringUtils.isEmpty(delimiter) ? ',' : delimiter.charAt(0))){
            String insertQuery = OrbitFileUtils.getTableInsertQuery(node);
            logger.debug("insertQuery=>{}", insertQuery);
            try (PreparedStatement pstmt = conn.prepareStatement(insertQuery)){
                String[] record = null;
                int i = 0;
                // flag is true when no rows are waiting since the last executeBatch. With a batch
                // size of 500 and 1200 rows, batches run at 500 and 1000, and the final call sends
                // the remaining 200; the final call is skipped when nothing is pending.
                boolean flag = true;
                while((record = csvReader.readNext()) != null) {
                    boolean emptyLine = true;
                    for(String val: record) {
                        if(StringUtils.isNotBlank(val)) {
                            emptyLine = false;
                            break;
                        }
                    }
                    if(emptyLine) continue; //skipping empty lines
                    // Blank lines are skipped before this test, matching extraction, so the first
                    // non-empty line is the one dropped as header; i is incremented only on that
                    // path, making this skip happen once.
                    if(i == 0 && node.headerExist()) {
                        i++;
                        continue;
                    }else {
                        flag = false;
                        // applyIndex true maps each column to record[columnIndex], the position
                        // assigned when metadata was read.
                        setPreparedStatmentValues(node, pstmt, datatypes, sqlDataTypes, record, true);
                        recordCount++;
                        pstmt.addBatch();
                        if(recordCount%StagingDataService.INSERT_BATCH_SIZE == 0){
                            flag = true;
                            pstmt.executeBatch();
                            logger.debug("{} records inserted.", recordCount);
                        }
                    }
                }
                if(!flag){
                    pstmt.executeBatch();
                    logger.debug("{} records inserted.", recordCount);
                }
                logger.info("{} row(s) populated in the destination table {}", recordCount, dataNode.getTableName());
            }
        }catch (Exception e) {
            logger.error("Error when bulk inserting data", e);
            throw new RuntimeException("Error when bulk inserting data table for node "+dataNode.getName()+" Error=>"+e.toString());
        }

        return recordCount;
    }

    private int loadExcelData(DataNode dataNode, Connection conn, String filePath) {
        FileNode node = (FileNode) dataNode;
        int recordCount = 0;
        int[] datatypes = new int[node.getColumns().size()];
        int[] sqlDataTypes = new int[node.getColumns().size()];
        int index = 0;
        for(NodeColumn column: node.getColumns()) {
            if("DATE".equals(column.getDatatype()) || "DATETIME".equals(column.getDatatype())) {
                datatypes[index] = 0;
            }else if("DECIMAL".equals(column.getDatatype())){
                datatypes[index] = 1;
            }else if("INTEGER".equals(column.getDatatype())) {
                datatypes[index] = 2;
            }else {
                datatypes[index] = 3;
            }
            sqlDataTypes[index] = OrbitFileUtils.getSqlDataType(DataType.valueOf(column.getDatatype()));
            index++;
        }
        try(Workbook workbook = WorkbookFactory.create(new FileInputStream(filePath))) {
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for(Sheet sheet:workbook) {
                // Only the sheet named on the node is loaded; a node with no sheet name matches no
                // sheet and the method returns 0.
                if (!sheet.getSheetName().equals(node.getSheetName())) continue;
                String insertQuery = OrbitFileUtils.getTableInsertQuery(node);
                logger.debug("insertQuery=>{}", insertQuery);
                try (PreparedStatement pstmt = conn.prepareStatement(insertQuery)){
                    // The load reads the whole sheet from its first row, not the RANGE saved at
                    // extraction, and skips that first row when a header exists.
                    int lastRowNumber = sheet.getLastRowNum();
                    int firstrowNo = sheet.getFirstRowNum();
                    if(node.headerExist()) {
                        firstrowNo++;
                    }
                    boolean flag = true;
                    for(int rn = firstrowNo; rn <= lastRowNumber; rn++) {
                        Row row = sheet.getRow(rn);
                        if(row == null) continue;
                        // Each row's width comes from its own last cell and record positions are
                        // absolute sheet columns starting at column A; setPreparedStatmentValues
                        // picks fields by each column's columnIndex and sets null for positions
                        // past the row's end.
                        int lastColumn = row.getLastCellNum();
                        String[] record = new String[lastColumn];
                        for(int cn = 0; cn < lastColumn; cn++) {
                            Cell cell = row.getCell(cn, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                            //Formula cells are read by the type of their evaluated result
                            String columnValue = null;
                            CellValue formulaResult = null;
                            if(cell.getCellType() == CellType.FORMULA) {
                                try {
                                    formulaResult = evaluator.evaluate(cell);
                                } catch (Exception e) {
                                    logger.error("Exception in Excel cell evaluation", e);
                                }
                            }
                            CellType cellType = formulaResult == null? cell.getCellType(): formulaResult.getCellType();
                            if(cellType == CellType.BLANK) {
                                columnValue = cell.getStringCellValue();
                            }else if(cellType == CellType.NUMERIC) {
                                if(DateUtil.isCellDateFormatted(cell)) {
                                    if(cell.getDateCellValue().getSeconds()==0 && cell.getDateCellValue().getMinutes() == 0 && cell.getDateCellValue().getHours() == 0) {
                                        synchronized (fmtDate) { columnValue = fmtDate.format(cell.getDateCellValue()); }
                                    }else {
                                        synchronized (fmtDateTime) { columnValue = fmtDateTime.format(cell.getDateCellValue()); }
                                    }
                                }else {
                                    columnValue =  NumberToTextConverter.toText(cell.getNumericCellValue());
                                }
                            }else {
                                columnValue = ExcelDataReader.otherCellValue(cell, formulaResult, cellType);
                            }
                            record[cn] = columnValue;
                        }
                        // Rows that are entirely blank after conversion are skipped before being
                        // counted or batched.
                        boolean emptyLine = true;
                        for(String val: record) {
                            if(StringUtils.isNotBlank(val)) {
                                emptyLine = false;
                                break;
                            }
                        }
                        if(emptyLine) continue;//skipping empty lines
                        flag = false;
                        logger.debug("row=>{}, Data=>{}", rn, record);

                        setPreparedStatmentValues(node, pstmt, datatypes, sqlDataTypes, record, true);
                        pstmt.addBatch();
                        recordCount++;
                        if(recordCount%StagingDataService.INSERT_BATCH_SIZE == 0){
                            flag = true;
                            pstmt.executeBatch();
                            logger.debug("{} records inserted.", recordCount);
                        }
                    }
                    if(!flag){
                        pstmt.executeBatch();
                        logger.debug("{} records inserted.", recordCount);
                    }
                    logger.info("{} row(s) populated in the destination table {}", recordCount, dataNode.getTableName());
                }
            }
        }catch (Exception e) {
            logger.error("Error when bulk inserting data", e);
            throw new RuntimeException("Error when bulk inserting data table for node "+node.getSheetName()+" Error=>"+e.toString());
        }

        return recordCount;
    }

    /**
     * ind is both the zero-based parameter position (JDBC is one-based, hence ind+1) and the index
     * into the type arrays, following node column order. index selects the record field: the
     * column's columnIndex when applyIndex is true, otherwise it advances with ind. For columns
     * with indexes 2 and 0 and record ["a","b","c"], parameter 1 gets "c" and parameter 2 gets
     * "a".
     */
    private void setPreparedStatmentValues(FileNode node, PreparedStatement pstmt, int[] datatypes,
                                           int[] sqlDataTypes, String[] record, boolean applyIndex) throws SQLException {
        int index = 0;
        int ind = 0;
        for(NodeColumn col: node.getColumns()) {
            if(applyIndex) {
                index = col.getColumnIndex();
            }
            // Fields past the end of a short record and blank fields both bind SQL NULL of the
            // column's type, so trailing columns may be absent.
            if(index >= record.length) {
                pstmt.setNull(ind+1, sqlDataTypes[ind]);
            }
            else if(StringUtils.isBlank(record[index])) {
                pstmt.setNull(ind+1, sqlDataTypes[ind]);
            }else if(datatypes[ind] == 3) {
                //Strings longer than the staging column limit are truncated
                if(record[index].length() > StagingDataService.MAX_STRING_LENGTH) {
                    // Text longer than the staging limit is cut to its first MAX_STRING_LENGTH
                    // characters.
                    pstmt.setString(ind+1, StringUtils.substring(record[index], 0, StagingDataService.MAX_STRING_LENGTH));
                }else {
                    pstmt.setString(ind+1, record[index]);
                }
            }else if(datatypes[ind] == 0){
                // Dates are parsed with the column's converted date format.
                pstmt.setDate(ind+1, OrbitFileUtils.getDateValue(col.getConvertedDateFormat(), record[index]));
            }else if(datatypes[ind] == 1) {
                pstmt.setDouble(ind+1, DataTypeDetector.parseDecimal(record[index]));
            }else if(datatypes[ind] == 2) {
                // Integer.parseInt throws NumberFormatException for values such as "12.0" or
                // numbers outside int range, which aborts the load in the caller's catch.
                pstmt.setInt(ind+1, Integer.parseInt(record[index]));
            }
            index++;
            ind++;
        }
    }

    /**
     * Picks the first data file of the table's physical table, ordered by file name when its "rtp"
     * property is SORT_BY_FILE_NAME and by upload date otherwise, with the direction set by the
     * repository query. Returns the data location plus the stored path, or null when there are no
     * files or when any exception is caught and logged.
     */
    private String getFilePathBySelectionPattern(final LogicalTable logicalTable) {
        String fileLocation = null;
        try {
            List<DataFileDTO> dataFiles = null;
            IPhysicalTable physicalTable = logicalTable.getPhysicalTable();
            if("SORT_BY_FILE_NAME".equals((String)physicalTable.getProperty("rtp"))) {
                dataFiles = dataFileRepository.findAllByPhysicalTableIdOrderByFileName(physicalTable.getId());
            }else {
                dataFiles = dataFileRepository.findAllByPhysicalTableIdOrderByUploadDate(physicalTable.getId());
            }
            if(CollectionUtils.isEmpty(dataFiles)) {
                logger.debug("No uploaded files exist for the logical table=>{}", logicalTable.getDefaultLocaleName());
                return null;
            }
            DataFileDTO dataFileDTO = dataFiles.get(0);
            String dataLocation = properties.getDataLocation();
            fileLocation = dataLocation + dataFileDTO.getFilePath();
            logger.debug("File location=>{}", fileLocation);
        }catch (Exception e) {
            logger.error("Error when getting file path using file selection pattern", e);
        }
        return fileLocation;
    }



    /**
     * Starts an embedded server over the file's folder and deploys a VDB with a random name. Model
     * "json" maps to the file translator and provides getFiles; the virtual model "file" holds a
     * view DDL that runs XMLTABLE over the parsed document. The view's XML fragments are parsed
     * into column names, paths and values, from which NodeColumns and a preview grid are built.
     */
    private void readXmlJsonMetaData(FileNode fileNode, int noOfRows, String filePath) {
        File dataFile = new File(filePath);
        Connection teiidConn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String vdbName = "fetchWSForMeta_"+ RandomUtil.generateRandomLongNumber();
        PreparedStatement pstmt1 = null;
        EmbeddedServer server = null;
        try {
            server = getEmbeddedServer(dataFile);
            String extension = FilenameUtils.getExtension(dataFile.getName());

            ModelMetaData mmd1 = new ModelMetaData();
            mmd1.setName("json");
            mmd1.addSourceMapping("json", "file", "java:/file");

            Properties properties2 = new Properties();
            properties2.setProperty("importer.tableTypes", "TABLE");
            properties2.setProperty("importer.importKeys", "false");

            ModelMetaData mmd2 = new ModelMetaData();
            mmd2.setName("file");
            mmd2.setModelType(Model.Type.VIRTUAL);
            mmd2.addSourceMapping("file", "file-override", "java:/file");
            mmd2.setProperties(properties2);

            // Single quotes in the file name are doubled for the SQL literal, so o'brien.xml
            // becomes 'o''brien.xml'. Only the name is passed because the connection factory is
            // rooted at the file's parent folder.
            String procedure = "CREATE VIEW OrbitFileData AS SELECT X.* FROM (EXEC json.getFiles('" + dataFile.getName().replace("'", "''") + "')) AS f,";
            String nodeXPath = (String) fileNode.getReaderOptions().get("RECORD_XPATH");
            if (extension.equalsIgnoreCase("json")) {
                // JSON is converted to XML under a root element named response; an unset or "/"
                // record path becomes "/response", which yields the XPath "/response/response".
                if (StringUtils.isEmpty(nodeXPath) || "/".equals(nodeXPath))
                    nodeXPath = "/response";
                procedure+=" XMLTABLE('/response" + nodeXPath + "' PASSING jsontoxml('response', jsonparse(f.file, TRUE))) AS X ";
            } else if (extension.equalsIgnoreCase("xml")) {
                // For XML an unset or "/" record path becomes "*", which selects the document
                // element.
                if (StringUtils.isEmpty(nodeXPath) || "/".equals(nodeXPath))
                    nodeXPath = "*";
                procedure += " XMLTABLE('" + nodeXPath + "' PASSING XMLPARSE(DOCUMENT f.file)) AS X";
            }
            mmd2.addSourceMetadata("DDL", procedure);
            logger.debug("{} File Loader Procedure : {}", extension, procedure);
            server.deployVDB(vdbName, mmd1, mmd2);

            teiidConn = server.getDriver().connect("jdbc:teiid:" + vdbName + ";showplan=on", null);

            stmt = teiidConn.createStatement();

            boolean hasResults = stmt.execute("SELECT * FROM OrbitFileData");
            List<Map<String, String>> columnsData = new ArrayList<>();
            Map<String, String> uniqueColumns = new HashMap<>();
            // Path segments of the record path are handed to the parser; "*" is treated as "/",
            // which splits to an empty list, while "/response" splits to ["", "response"].
            List<String> nodepaths = new ArrayList<>(Arrays.asList((nodeXPath.equals("*")?"/":nodeXPath).split("/")));
            Map<String, List<String>> rowsData = new HashMap<>();
            List<String[]> previewData = new ArrayList<>();
            if (hasResults) {
                rs = stmt.getResultSet();
                ResultSetMetaData metadata = rs.getMetaData();
                int noofColumns = metadata.getColumnCount();
                int row = 1;
                // Each result value is read as SQLXML and parsed; the parser accumulates into the
                // collections passed in, which the code below reads as column entries with NAME
                // and PATH keys and value lists keyed by column name.
                while (rs.next()) {
                    for (int i = 0; i < noofColumns; i++) {
                        SQLXMLImpl objData = ((SQLXMLImpl) rs.getObject(i+1));
                        XmlReaderUtils.parseXML(objData.getString(), nodepaths, columnsData, uniqueColumns, rowsData, null);
                    }
                    row++;
                }
            }

            //Setting columnsNode
            fileNode.getColumns().clear();
            DataTypeEvaluator dataTypeEvaluator = new DataTypeEvaluator();

            int totalRecords = -1;
            int colPos = 0;
            // Normalizes each column: a namespace prefix is dropped, so "ns:price" becomes
            // "price", and the path loses "#document/" and its trailing element name and gains a
            // leading slash. "#document/catalog/book/price" becomes "/catalog/book", stored as the
            // path expression that loadXmlJsonData uses.
            for (Map<String, String> map : columnsData) {
                String colPath = XmlReaderUtils.getObject(map.get("PATH"));
                String colName = XmlReaderUtils.getObject(map.get("NAME"));
                try {
                    String[] parts = colName.split(":");
                    colName = parts[parts.length - 1];
                } catch (Exception e) {
                }
                if(colPath.startsWith("#document/")) {
                    colPath = colPath.replace("#document/", "");
                }
                if(colPath.endsWith("/"+colName)) {
                    colPath = colPath.replace("/"+colName, "");
                }
                if(!colPath.startsWith("/")) {
                    colPath = "/"+colPath;
                }
                // Values are keyed by local name only, so same-named elements at different paths
                // share one value list.
                List<String> dataRecords = rowsData.getOrDefault(colName, new ArrayList<>());

                DataType datatype = dataTypeEvaluator.evaluateDataType(dataRecords);
                NodeColumn column = new NodeColumn(colName, colName, datatype.getName(), colName);
                column.setPathExpression(colPath);
                // totalRecords tracks the longest value list and sets the number of preview rows;
                // with no columns it stays -1 and no rows are built.
                if (dataRecords.size() > totalRecords)
                    totalRecords = dataRecords.size();
                if (DataType.DATE.equals(datatype) || DataType.DATETIME.equals(datatype)) {
                    String dateFormat = DataTypeEvaluator.getBestDateFormat(dataRecords);
                    if (dateFormat != null) {
                        logger.debug("evaluated dateformat is  {}", dateFormat);
                        column.getProperties().put("dateFormat", dateFormat);
                    }
                }else if(DataType.DECIMAL.equals(datatype)) {
                    for(String value: dataRecords) {
                        if(StringUtils.isBlank(value)) continue;
                        int thsIndex = value.indexOf(",");
                        int desIndex = value.indexOf(".");
                        String thousandSeparator = null;
                        if(thsIndex != -1) {
                            thousandSeparator = ",";
                        }
                        String decimalSeparator = null;
                        if(desIndex != -1) {
                            decimalSeparator = ".";
                        }
                        if(thsIndex != -1 && desIndex != -1 && thsIndex > desIndex) {
                            thousandSeparator = ".";
                            decimalSeparator = ",";
                        }
                        if(thousandSeparator != null) {
                            column.getProperties().put("thousandSeparator", thousandSeparator);
                        }
                        if(decimalSeparator != null) {
                            column.getProperties().put("decimalSeparator", decimalSeparator);
                        }
                    }
                }
                fileNode.addColumn(column);
                colPos++;
            }
            // Preview rows are built column by column across value lists; shorter lists are padded
            // with "" via the caught index error, so with three values in A and two in B, row
            // three has B "".
            for (int row = 0; row < totalRecords; row++) {
                List<String> data = new ArrayList<>();
                for (Map<String, String> map : columnsData) {
                    String colName = XmlReaderUtils.getObject(map.get("NAME"));
                    try {
                        List<String> records = rowsData.getOrDefault(colName, new ArrayList<>());
                        data.add(records.get(row));
                    } catch (Exception e) {
                        data.add("");
                    }
                }
                String[] rowDatas = new String[columnsData.size()];
                data.toArray(rowDatas);
                previewData.add(rowDatas);
            }
            fileNode.setPreviewData(previewData);
        } catch (Exception e) {
            logger.error("Error when fetching metadata from XML/JSON", e);
            throw new RuntimeException("Error when fetching metadata from XML/JSON" + fileNode.getName() + " Error=>" + e.toString());
        } finally {
            DbUtils.closeQuietly(pstmt1);
            DbUtils.closeQuietly(teiidConn, stmt, rs);
            if (server != null) {
                server.undeployVDB(vdbName);
                server.stop();
            }
        }
    }

    private int loadXmlJsonData(final FileNode dataNode, Connection conn, String filePath) {
        int rowCount = 0;
        File dataFile = new File(filePath);
        Statement stmt = null;
        ResultSet rs = null;
        String vdbName = "fetchWSForMeta_"+ RandomUtil.generateRandomLongNumber();
        PreparedStatement pstmt1 = null;
        EmbeddedServer server = null;
        Connection teiidConn = null;
        try {
            String fileType = dataNode.getFileType();
            server = getEmbeddedServer(dataFile);
            ModelMetaData mmd1 = new ModelMetaData();
            mmd1.setName("json");
            mmd1.addSourceMapping("json", "file", "java:/file");

            Properties properties2 = new Properties();
            properties2.setProperty("importer.tableTypes", "TABLE");
            properties2.setProperty("importer.importKeys", "false");

            // Derives the record path from column paths: among non-attribute columns whose path
            // differs from their name, the one with the fewest "/" segments wins. "/catalog/book"
            // (3 segments) beats "/catalog/book/author" (4).
            String shortestNodePath = "";
            int shortestNodes = 0;
            for (NodeColumn col : dataNode.getColumns()) {
                if (col.getPathExpression().contains("@"))
                    continue;
                String[] colNodes = col.getPathExpression().split("/");
                if (shortestNodes == 0) {
                    shortestNodes = colNodes.length;
                    if(!col.getPathExpression().equals(col.getColumnName())){
                        shortestNodePath = col.getPathExpression();
                    }
                }
                if(col.getPathExpression().equals(col.getColumnName())) {
                    continue;
                }
                if (colNodes.length < shortestNodes) {
                    shortestNodes = colNodes.length;
                    shortestNodePath = col.getPathExpression();
                }
            }

            String recordXPath = (String) dataNode.getReaderOptions().get("RECORD_XPATH");
            // An explicit RECORD_XPATH other than "*" or "/" overrides the derived path.
            if(StringUtils.isNotEmpty(recordXPath) && !recordXPath.equals("*") && !"/".equals(recordXPath)){
                shortestNodePath = recordXPath;
            }

            // The slash is added before the JSON check, so an empty path becomes "/" and is then
            // replaced by "/response" for JSON.
            if(!shortestNodePath.startsWith("/"))
                shortestNodePath = "/"+shortestNodePath;

            if("JSON".equals(fileType) && (StringUtils.isEmpty(shortestNodePath) || "/".equals(shortestNodePath)))
                shortestNodePath = "/response";

            logger.debug("Shortest Node Path {}", shortestNodePath);

            // Builds two parallel fragments: the SELECT list of A."name" AS COLn and the XMLTABLE
            // COLUMNS clause. Each column's path has the record path removed and a leading slash
            // stripped, is cleared when equal to the column name, and gets "/name" appended unless
            // it is an attribute. With record "/catalog/book", column author with path
            // "/catalog/book" ends as PATH '/author'.
            StringBuilder fromExt = new StringBuilder();
            StringBuilder columnsVals = new StringBuilder();
            int colPos = 0;
            boolean comma = true;
            for (NodeColumn column : dataNode.getColumns()) {
                String colPath = column.getPathExpression().replace(shortestNodePath, "");
                String colName = column.getColumnName();
                String colAlias = "COL"+colPos;
                if (colPath.startsWith("/"))
                    colPath = colPath.substring(1);
                if ("".equals(colAlias)) colAlias = "COL"+colPos;
                if(colName.equals(colPath)) colPath = "";
                if(colPath.contains(shortestNodePath)) colPath = colPath.replace(shortestNodePath, "");

                String columnType = column.getDatatype();
                if (!columnType.equals(DataType.INTEGER) || !columnType.equals(DataType.STRING)) {
                    columnType = DataType.STRING.getName();
                }
                // The last column gets no trailing comma.
                if (colPos >= (dataNode.getColumns().size() - 1))
                    comma = false;
                if (!colPath.contains("@"))
                    colPath += "/" + column.getColumnName();

                // When the element before "/@" is the tail of the record path it is removed, so
                // "book/@id" under a record path ending in "book" becomes "/@id". replaceFirst
                // treats that element name as a regular expression.
                if(StringUtils.isNotEmpty(shortestNodePath) && colPath.contains("/@")){
                    try {
                        String colPathNode = colPath.substring(0, colPath.indexOf("/@"));
                        logger.debug("Found NodeTag :{}",colPathNode);
                        if(StringUtils.isNotEmpty(colPathNode) && shortestNodePath.endsWith(colPathNode)){
                            colPath = colPath.replaceFirst(colPathNode, "");
                        }
                    } catch (Exception e){
                        logger.error("Error when fetching attribute path ", e);
                    }
                }
                addFields(colName, " AS "+colAlias, colPath, columnsVals, fromExt, columnType, comma);
                colPos++;
            }
            server.deployVDB(vdbName, mmd1);
            teiidConn = server.getDriver().connect("jdbc:teiid:" + vdbName + ";showplan=on", null);

            stmt = teiidConn.createStatement();

            // Produces a query such as SELECT A."author" AS COL0 FROM (EXEC
            // json.getFiles('books.xml')) AS f, XMLTABLE('/catalog/book' PASSING XMLPARSE(DOCUMENT
            // f.file) COLUMNS "author" string PATH '/author' ) A. Any file type other than XML
            // takes the JSON form.
            String teiidFileQuery = "SELECT \n" +
                    columnsVals.toString()+" FROM (EXEC json.getFiles('" + dataFile.getName().replace("'", "''") + "')) AS f," +
                    ("XML".equals(fileType)
                            ? " XMLTABLE('" + shortestNodePath + "' PASSING XMLPARSE(DOCUMENT f.file) COLUMNS "
                            : " XMLTABLE('/response"+shortestNodePath+"' PASSING jsontoxml('response', jsonparse(f.file, TRUE)) COLUMNS ") +
                    fromExt.toString() + " ) A";

            logger.debug("Teiid File Query : {}", teiidFileQuery);

            int[] datatypes = new int[dataNode.getColumns().size()];
            int[] sqlDataTypes = new int[dataNode.getColumns().size()];
            int index = 0;
            for(NodeColumn column: dataNode.getColumns()) {
                if("DATE".equals(column.getDatatype()) || "DATETIME".equals(column.getDatatype())) {
                    datatypes[index] = 0;
                }else if("DECIMAL".equals(column.getDatatype())){
                    datatypes[index] = 1;
                }else if("INTEGER".equals(column.getDatatype())) {
                    datatypes[index] = 2;
                }else {
                    datatypes[index] = 3;
                }
                sqlDataTypes[index] = OrbitFileUtils.getSqlDataType(DataType.valueOf(column.getDatatype()));
                index++;
            }

            boolean hasResults = stmt.execute(teiidFileQuery);
            if (hasResults) {
                String insertQuery = OrbitFileUtils.getTableInsertQuery(dataNode);
                logger.debug("insertQuery=>{}", insertQuery);
                rs = stmt.getResultSet();
                ResultSetMetaData rsmd = rs.getMetaData();
                int noOfColumns = rsmd.getColumnCount();
                pstmt1 = conn.prepareStatement(insertQuery);
                // Result columns are positional, so column i of the result feeds node column i and
                // setPreparedStatmentValues is called with applyIndex false.
                while(rs.next()){
                    String[] record = new String[noOfColumns];
                    for(int i = 1; i <= noOfColumns ; i++) {
                        record[i-1] = rs.getString(i);
                    }
                    setPreparedStatmentValues(dataNode, pstmt1, datatypes, sqlDataTypes, record, false);
                    pstmt1.addBatch();
                    rowCount++;
                    // Full batches are executed as they fill, and a final executeBatch sends
                    // whatever remains.
                    if(rowCount%StagingDataService.INSERT_BATCH_SIZE == 0){
                        int[] rowsInserted = pstmt1.executeBatch();
                        logger.debug("batch insert of {} rows in table", rowsInserted.length);
                    }
                }
                int[] rowsInserted = pstmt1.executeBatch();
                logger.debug("batch insert of {} rows in table", rowsInserted.length);
                logger.debug("{} row(s) populated in the destination table {}", rowCount, dataNode.getTableName());
            }

        } catch (Exception e) {
            logger.error("Error when fetching metadata from XML/JSON", e);
            throw new RuntimeException("Error when fetching metadata from XML/JSON" + dataNode.getName() + " Error=>" + e.toString());
        } finally {
            DbUtils.closeQuietly(pstmt1);
            DbUtils.closeQuietly(teiidConn, stmt, rs);
            if (server != null) {
                server.undeployVDB(vdbName);
                server.stop();
            }
        }

        return rowCount;
    }

    /**
     * Creates a fresh embedded server for each call. One file translator is registered under both
     * "file" and "file-override", matching the source mappings of the two models, and its
     * connection factory, bound as java:/file, is rooted at the data file's parent folder. The
     * resultset and preparedplan caches expire entries after five minutes. The caller must
     * undeploy and stop the returned server.
     */
    private EmbeddedServer getEmbeddedServer(File dataFile) throws TranslatorException, ResourceException {
        EmbeddedServer server = new EmbeddedServer();
        FileExecutionFactory fileExecutionFactory = new FileExecutionFactory();
        fileExecutionFactory.start();
        server.addTranslator("file", fileExecutionFactory);

        FileManagedConnectionFactory managedconnectionFactory = new FileManagedConnectionFactory();
        managedconnectionFactory.setParentDirectory(dataFile.getParent());
        server.addConnectionFactory("java:/file", managedconnectionFactory.createConnectionFactory());
        server.addTranslator("file-override", fileExecutionFactory);

        EmbeddedConfiguration config = new EmbeddedConfiguration();
        EmbeddedCacheManager cacheManager = new DefaultCacheManager(true);
        ConfigurationBuilder cacheconfig = new ConfigurationBuilder();
        cacheconfig.expiration().lifespan(5, TimeUnit.MINUTES);
        cacheManager.createCache("resultset", cacheconfig.build());
        cacheManager.createCache("preparedplan", cacheconfig.build());
        CacheFactory cacheFactory = new InfinispanCacheFactory(cacheManager, getClass().getClassLoader());
        config.setCacheFactory(cacheFactory);
        server.start(config);
        return server;
    }

    /**
     * Appends one column to the SELECT list and one to the COLUMNS clause. Hyphens become
     * underscores in both quoted identifiers so they match, and the path gets a leading slash:
     * "first-name" with alias " AS COL1" and path "info/first-name" gives A."first_name" AS COL1
     * and "first_name"  string PATH '/info/first-name'. When stop is true, a newline and comma
     * separator follows in both builders.
     */
    public static void addFields(String field, String alias, String fieldPath, StringBuilder query, StringBuilder fromExt, String columnType, boolean stop) {
        if (!fieldPath.startsWith("/"))
            fieldPath = "/" + fieldPath;
        query.append("A.\"" + field.replace("-", "_") + "\"" + alias);
        fromExt.append("\"" + field.replace("-", "_") + "\"  " + columnType + " PATH '" + fieldPath + "'");
        if (stop) {
            query.append("\n,");
            fromExt.append("\n,");
        }
    }
}
