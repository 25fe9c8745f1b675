/*
 * Builds grouped Excel reports. Query results are copied into a table that is dropped afterwards,
 * and the report queries it through COLn column names. A workbook is opened from a stored xlsx
 * template or a built-in one, and the output sheet is filled with a header row, nested group
 * headings, detail rows, per-group subtotals and grand totals, each produced by SQL run against
 * that table. The public entry points populate the table, call generate and drop the table;
 * processExcel can also convert the saved xlsx to PDF or HTML. generate turns each selection's
 * property map into a ColumnProperties and locates the header and data cells, then calls
 * processGroups and processGrands in that order. Grouping recurses through triggerGroup, which
 * narrows the shared whereCols and params maps one group value at a time and writes below the
 * sheet's used range.
 */
package com.mivirel.reporting.export.grapecity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.grapecity.documents.excel.CellInfo;
import com.grapecity.documents.excel.HorizontalAlignment;
import com.grapecity.documents.excel.IName;
import com.grapecity.documents.excel.INames;
import com.grapecity.documents.excel.IRange;
import com.grapecity.documents.excel.IStyle;
import com.grapecity.documents.excel.ITextRun;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.Workbook;
import com.grapecity.documents.excel.drawing.HtmlSaveOptions;
import com.mivirel.reporting.domain.metaobjects.business.types.Alignment;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientOrder;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.ConditionalFormat;
import com.mivirel.reporting.export.ExcelUtils;
import com.mivirel.reporting.export.OrbitInternalDataPopulator;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.repositories.TemplateRepository;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.shaded.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExcelGrouping {

    private final Logger logger = LoggerFactory.getLogger(ExcelGrouping.class);
    /**
     * Name of the raw-data sheet in the built-in template; generate deletes it when no template
     * stream is supplied, so that output keeps only the report sheets.
     */
    private final static String SheetRawData = "RawData";
    /**
     * Sheet that generate starts writing into; a data band whose reference names another sheet
     * replaces it as the target for all later writes.
     */
    private final static String SheetOutput = "ReportOutput";
    /**
     * Matches any string containing at least one comma, e.g. "SUM,AVG"; generate uses it to decide
     * whether a grpsu string is split into several summaries.
     */
    private final static Pattern pattern = Pattern.compile("^.*[,].*$");
    /**
     * Accepts a single identifier with optional surrounding spaces, such as "SUM" or
     * "COUNT_DISTINCT", and rejects "SUM(COL1)" or "SUM;X". Summary names are spliced into SQL as
     * function names, so every aggregate built in this class passes this check first.
     */
    private final static Pattern aggregateNamePattern = Pattern.compile("^\\s*[A-Za-z_][A-Za-z0-9_]*\\s*$");
    /**
     * Workbook style names read before the bands are resolved; the band handling in generate
     * replaces both with styles named after each band key plus "Style".
     */
    private final static String TableHeaderStyle = "TableHeaderStyle";
    private final static String DataStyle = "DataStyle";
    /**
     * Holds a file path set through setFilePath and read by getResource, so generate sets the path
     * immediately before reading the built-in template.
     */
    @Autowired
    private ResourceLoader resourceLoader;
    @Autowired
    private UtilsExcel utilsExcel;
    /**
     * Supplies stored templates whose file-name extension and byte contents decide the workbook
     * source.
     */
    @Autowired
    private TemplateRepository templateRepository;
    /**
     * Creates and drops the table the report queries, and runs every SQL statement built here
     * through getResultSet callbacks.
     */
    @Autowired
    private OrbitInternalDataPopulator orbitInternalDataPopulator;
    /**
     * Converts each loose conditional-format rule object from the model properties into a
     * ConditionalFormat.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Answers true when any selection asks for grouping, a group total or a grand total, as
     * decided by optsExist.
     */
    public boolean checkforComplexExcelExists(Long processId, ClientQueryModel clientQueryModel) {
        return (optsExist(clientQueryModel));
    }

    /**
     * Scans selections in order and returns on the first one whose grpin, grptl or grntl property
     * is true. A value that is not a Boolean fails the cast, and a key present with a null value
     * throws when the || test unboxes it; the catch logs either case and moves to the next
     * selection, so one malformed selection never ends the scan early.
     */
    private boolean optsExist(ClientQueryModel clientQueryModel) {
        for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
            Boolean group = false, sub = false, grand = false;

            try {
                // Each flag is read only when its key exists; an absent key leaves that flag
                // false.
                if (clientSelection.getProperties().containsKey("grpin")) {
                    group = (Boolean) clientSelection.getProperties().get("grpin");
                }
                if (clientSelection.getProperties().containsKey("grptl")) {
                    sub = (Boolean) clientSelection.getProperties().get("grptl");
                }
                if (clientSelection.getProperties().containsKey("grntl")) {
                    grand = (Boolean) clientSelection.getProperties().get("grntl");
                }

                if (group || sub || grand) {
                    return true;
                }
            } catch (Exception e) {
                logger.error("the request groupby or subtotal are not avaliable in client Model properties", e);
                continue;
            }
        }
        return false;
    }

    /**
     * Writes a grouped xlsx for a bursting run. The SQL and its parameters are copied into a new
     * table, an optional stored template is loaded, generate writes to a new file at
     * outputFilePath, and the new table is then dropped. Report queries run against the copy's
     * table name returned by copyDatatoNewTable.
     */
    public void generateBurstingReport(String querySql, Map<String, Object> params, String outputFilePath, ClientQueryModel clientQueryModel,
                                       String tableName, Long templateId) {

        // Stays xlsx when no stored template is used.
        String templateType = "xlsx"; // default template type is excel
        // We are supporting inbuilt template or Custom template.
        InputStream templateStream = null;
        try {
            String newTableName = orbitInternalDataPopulator.copyDatatoNewTable(querySql, params);

            // A templateId of -1 means no stored template, and generate then falls back to the
            // built-in one.
            if (templateId != -1l) {
                Template template = templateRepository.getOne(templateId);
                if (template != null) {
                    logger.debug("templateName=>{}", template.getName());
                    // Takes the text after the last dot, e.g. "sales.xlsx" gives "xlsx"; a file
                    // name without a dot yields the whole name because lastIndexOf returns -1.
                    templateType = template.getFileName().substring(template.getFileName().lastIndexOf(".") + 1);
                    if (!"xlsx".equals(templateType)) {
                        logger.error("Report with Excel Grouping Feature supports only Excel template but found {} ", templateType);
                    }
                    logger.debug("Templatetype=>{}", templateType);
                    // The template's bytes are wrapped in memory; generate opens the workbook from
                    // this stream.
                    templateStream = new ByteArrayInputStream(template.getFileContents());
                }
            }
            // generate closes the stream it is given in its finally block, so this
            // FileOutputStream is not left open by this method.
            generate(clientQueryModel, newTableName, templateStream, new FileOutputStream(outputFilePath), templateType);
            orbitInternalDataPopulator.dropTable(newTableName);

        } catch (Exception e) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing.", e);
        }
    }

    /**
     * Streams a grouped xlsx to the caller's stream using the built-in template and the model's
     * own query, and returns false after logging on any failure. generate closes outputStream, so
     * the caller gets it back closed.
     */
    public boolean processExcelLink(ClientQueryModel clientQueryModel, OutputStream outputStream) {
        try {
            // The true flag is passed through to the populator; the returned name is the table
            // every report query targets and the one dropped afterwards.
            String tableName = orbitInternalDataPopulator.populateOrbitInternalData(clientQueryModel, true);
            generate(clientQueryModel, tableName, null, outputStream, "xlsx");
            logger.debug("Data Report table from database has been removed if exists :{}", tableName);
            orbitInternalDataPopulator.dropTable(tableName);
            return true;
        } catch (Exception e) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing.", e);
        }
        return false;
    }

    /**
     * Produces a grouped report from a stored xlsx template and writes xlsx, PDF or HTML to
     * outputFilePath, chosen by templateOpExtension compared in lower case. PDF and HTML are made
     * by first writing an xlsx beside the target, reopening and converting it, then deleting that
     * intermediate file. Returns false when the template is not xlsx or when any step throws.
     */
    public boolean processExcel(ClientQueryModel clientQueryModel, String outputFilePath, Long templateId,String templateOpExtension) {
        String tempPath = outputFilePath;
        String outputReportExtension = templateOpExtension.toLowerCase();
        try {
            Template template = templateRepository.getOne(templateId);
            logger.debug("templateName=>{}", template.getName());
            InputStream templateStream = null;
            if (template != null) {
                logger.debug("templateName=>{}", template.getName());
                // Only templates whose file name ends in xlsx continue; any other extension
                // returns false before the table is populated.
                String templateType = template.getFileName().substring(template.getFileName().lastIndexOf(".") + 1);
                if (!"xlsx".equals(templateType)) {
                    logger.error("Report with Excel Grouping Feature supports only Excel template but found {} ", templateType);
                    return false;
                }
                logger.debug("Templatetype=>{}", templateType);
                templateStream = new ByteArrayInputStream(template.getFileContents());
            }
            logger.debug("Report with Excel Grouping running on Template Based output: {}", outputReportExtension);
       // Example: outputFilePath /out/report.pdf gives the intermediate /out/report.xlsx, which
       // generate writes and the conversion below reads back.
       if("pdf".equals(outputReportExtension) || "html".equals(outputReportExtension))
        { //we first need to cretae excel file only
           String withoutExtensionPath = FilenameUtils.removeExtension(tempPath);
           tempPath = withoutExtensionPath + ".xlsx";
        }
            // The table is populated only after the template has passed the xlsx check, so a
            // rejected template leaves nothing to drop.
            String tableName = orbitInternalDataPopulator.populateOrbitInternalData(clientQueryModel, true);
            generate(clientQueryModel, tableName, templateStream, new FileOutputStream(tempPath), outputReportExtension);
            logger.debug("Data Report table from database has been removed if exists :{}", tableName);
            // The table is dropped before conversion, which reads only the saved xlsx file.
            orbitInternalDataPopulator.dropTable(tableName);

            // generate keeps its workbook local, so the saved file at tempPath is opened again in
            // a new Workbook for conversion.
            if("pdf".equals(outputReportExtension) || "html".equals(outputReportExtension)) {
                try {
                Workbook workbook = new com.grapecity.documents.excel.Workbook();
                workbook.open(tempPath);
                if("pdf".equals(outputReportExtension)) {
                    // The converted output goes to the originally requested path, not to the .xlsx
                    // path used for generation.
                    try (FileOutputStream pdfStream = new FileOutputStream(outputFilePath)) {
                        workbook.save(pdfStream, com.grapecity.documents.excel.SaveFileFormat.Pdf);
                    }

                }
                else if("html".equals(outputReportExtension))
                {
                    HtmlSaveOptions options = new HtmlSaveOptions();
                    try
                    {
                        // Exports the active sheet; if reading it throws, the first worksheet's
                        // name is used instead.
                        options.setExportSheetName(workbook.getActiveSheet().getName());
                    }
                    catch(Exception e)
                    {
                        options.setExportSheetName(workbook.getWorksheets().get(0).getName());
                    }
                    // Images are embedded as base64 and CSS is kept inline, so the HTML at
                    // outputFilePath needs no companion files.
                    options.setExportImageAsBase64(true);
                    options.setExportCssSeparately(false);
                    options.setExportSingleTab(false);
                    try (FileOutputStream htmlStream = new FileOutputStream(outputFilePath)) {
                        workbook.save(htmlStream, options);
                    }
                }
                } finally {
                // Runs whether or not conversion succeeded, so the intermediate xlsx does not
                // remain after any PDF or HTML request that reached this block.
                if (new File(tempPath).exists()) {
                    logger.debug("Removing the temporary created file path  :{}", tempPath);
                    Files.delete(Paths.get(tempPath));
                }
                }
            }


            return true;
        } catch (Exception e) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing.", e);
        }
        return false;
    }

    /**
     * Writes a grouped xlsx from the built-in template to outputFilePath; returns true on success
     * and false, after logging, on any exception.
     */
    public boolean processExcel(ClientQueryModel clientQueryModel, String outputFilePath) {
        try {
            File outputPath = new File(outputFilePath);
            String tableName = orbitInternalDataPopulator.populateOrbitInternalData(clientQueryModel, true);
            generate(clientQueryModel, tableName, null, new FileOutputStream(outputPath), "xlsx");
            logger.debug("Data Report table from database has been removed if exists :{}", tableName);
            orbitInternalDataPopulator.dropTable(tableName);
            return true;
        } catch (Exception e) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing.", e);
        }
        return false;
    }

    /**
     * Fills the workbook and saves it to outputStream, then closes that stream in the finally
     * block whether or not saving worked. Any failure after the template step is logged and
     * rethrown as IllegalStateException, which the public callers catch. The return value is the
     * same stream cast to FileOutputStream, already closed, or null for other stream types.
     */
    public FileOutputStream generate(ClientQueryModel clientQueryModel, String tableName, InputStream templateStream, OutputStream outputStream, String saveFileExtension) {
        IWorksheet groupSheet = null;
        Workbook workbook = null;
        try {
            try {
                boolean templateBased = true;               // when template is passed from editor, by default it is true
                // Without a template stream the built-in templates/new_excel_template.xlsx is
                // loaded through resourceLoader; the path has to be set before getResource reads
                // it.
                if (templateStream == null) {                // the below code is used only for report with Excel Grouping (alone not template based)
                    templateBased = false;                   // when only new_excel_template is taken
                    resourceLoader.setFilePath("templates/new_excel_template.xlsx");
                    templateStream = resourceLoader.getResource();
                }
                if (templateStream != null) {
                    workbook = utilsExcel.getWorkbook(templateStream);
                    groupSheet = workbook.getWorksheets().get(SheetOutput);
                    // Only the built-in template has its RawData sheet removed; a stored template
                    // keeps all its sheets.
                    if (!templateBased) {
                        IWorksheet worksheetOut = workbook.getWorksheets().get(SheetRawData);
                        worksheetOut.delete();
                        logger.debug("Found Raw Sheet in template , so removed it ");
                    }
                }

            } catch (FileNotFoundException e) {
                logger.error("FileNotFoundException error when creating EXCEL file. Stopping further processing. FileNotFoundException ", e);
            } catch (Exception e) {
                logger.error("Unknown error when creating EXCEL file. Stopping further processing. IOException ", e);
            }

            logger.debug("reading data from the clientQuerymodel...");

            IStyle tableHeaderStyle = workbook.getStyles().get(TableHeaderStyle);
            IStyle dataStyle = workbook.getStyles().get(DataStyle);

            // -1 marks a band position that was not found; each band block below overwrites its
            // pair only when its cell is located.
            int reportNameRow = -1, reportNameCol = -1, tableHeaderRow = -1, tableHeaderCol = -1, reportDataRow = -1, reportDataCol = -1;
            String KeyReportName = TemplateVariableType.ReportHeader.getValue(), KeyHeaderName = TemplateVariableType.TableHeader.getValue(), KeyDataName = TemplateVariableType.ReportData.getValue();
            String cellInfos = null, reportNameRange = null, tableHeaderRange = null, dataRange = null;

            // Each band is resolved the same way: first a workbook name ending with the band key,
            // whose RefersTo gives the cell and which is then deleted so the name does not stay in
            // the saved report; if that fails, the sheet is scanned for a cell holding ${key}.
            if (workbook != null) {
                INames names = workbook.getNames();
                logger.debug("Total NameRange formulae :{}", names.getCount());

                String fullRange = null;
                try {
                    try {
                        // getBandName returns null when no name matches, and the call on that null
                        // throws, which routes control to the cell scan in the catch.
                        IName reportBand = getBandName(names, KeyReportName);
                        // Strips the sheet prefix, e.g. =ReportOutput!$B$2 becomes $B$2, so the
                        // address can be used directly on groupSheet.
                        reportNameRange = getActualCellRange(reportBand.getRefersTo());
                        reportBand.delete();
                    } catch (Exception e) {
                        logger.error("Couldn't find the {} so searching in cells of used range. {} ,{} ", KeyReportName, e); // no band exists, so search the cells
                        fullRange = findRange(KeyReportName, groupSheet);
                        reportNameRange = getActualCellRange(fullRange);
                    }

                    // The report title replaces the placeholder in that cell; if neither lookup
                    // finds the band, the exception is logged and no title is written.
                    groupSheet.getRange(reportNameRange).setValue(clientQueryModel.getReportName());
                } catch (Exception e) {
                    logger.error("Couldn't find the {} , so continuing ", KeyReportName); // don;t do anything
                }
                try {
                    try {
                        IName tableHeaderBand = getBandName(names, KeyHeaderName);
                        tableHeaderRange = getActualCellRange(tableHeaderBand.getRefersTo());
                        tableHeaderBand.delete();
                    } catch (Exception e) {
                        logger.error("Couldn't find the {} so searching in cells of used range.", KeyHeaderName); // no band exists, so search the cells
                        fullRange = findRange(KeyHeaderName, groupSheet);
                        tableHeaderRange = getActualCellRange(fullRange);
                    }

                    // Header cells take the workbook style named after the band key with a "Style"
                    // suffix.
                    tableHeaderStyle = workbook.getStyles().get(KeyHeaderName + "Style");

                    // Only the band's top-left row and column are kept; header cells are laid out
                    // rightwards from this column, one per visible selection.
                    tableHeaderRow = groupSheet.getRange(tableHeaderRange).getRow();
                    tableHeaderCol = groupSheet.getRange(tableHeaderRange).getColumn();

                    logger.debug("TableHeader : Row = {}, Column ={}", tableHeaderRow, tableHeaderCol);
                } catch (Exception e) {
                    logger.error("Couldn't find the {} , so continuing ", KeyHeaderName);
                }
                try {
                    try {
                        IName reportDataBand = getBandName(names, KeyDataName);
                        fullRange = reportDataBand.getRefersTo();
                        // A name that exists but refers to nothing falls back to the cell scan
                        // just like a missing name.
                        if (StringUtils.isEmpty(fullRange)) {
                            logger.error("Couldn't find the {} so searching in cells of used range.", KeyDataName); // no band exists, so search the cells
                            fullRange = findRange(KeyDataName, groupSheet);
                        }
                        dataRange = getActualCellRange(fullRange);
                        reportDataBand.delete();
                    } catch (Exception e) {
                        logger.error("Couldn't find the {} so searching in cells of used range.", KeyDataName); // no band exists, so search the cells
                        fullRange = findRange(KeyDataName, groupSheet);
                        dataRange = getActualCellRange(fullRange);
                    }
                    //if sheet name has changed
                    String sheetName = getRangeSheetName(fullRange);
                    // The data band may refer to another sheet, e.g. =Summary!$A$5 switches
                    // groupSheet to Summary; the header, data and totals are all written there
                    // afterwards. A reference without '!' makes getRangeSheetName throw, which
                    // skips the rest of this block and leaves the data position at -1.
                    if (StringUtils.isNotEmpty(sheetName)) {
                        groupSheet = workbook.getWorksheets().get(sheetName);
                    }
                    dataStyle = workbook.getStyles().get(KeyDataName + "Style");
                    // reportDataRow is where grouped output starts; the template row holding the
                    // data placeholder is deleted before anything is written.
                    reportDataRow = groupSheet.getRange(dataRange).getRow();
                    reportDataCol = groupSheet.getRange(dataRange).getColumn();

                    logger.debug("DataRange : Row = {}, Column ={}", reportDataRow, reportDataCol);
                } catch (Exception e) {
                    logger.error("Couldn't find the {} , so continuing ", KeyDataName);
                }
            }

            // Multi mode is one report-wide switch from widgetProperties.groupingMode and is
            // copied into every column; it suppresses group heading text and repeated grouping
            // values in detail rows.
            boolean isMultiGrouping = false;
            if (clientQueryModel.getProperties() != null && clientQueryModel.getProperties().containsKey("widgetProperties")) {
                // widgetProperties is cast to a Map, and groupingMode must equal "multi" exactly
                // to enable the mode.
                Map<String, Object> wProp = (Map<String, Object>) clientQueryModel.getProperties().get("widgetProperties");
                if (wProp != null && wProp.containsKey("groupingMode") && "multi".equals((String) wProp.get("groupingMode"))) // set this only for multi grid
                {
                    isMultiGrouping = true;
                }
            }
            logger.debug("Is MultiGrouping Enabled ={}", isMultiGrouping);
            ColumnProperties objects;
            // Maps logical column id to operator for IS NULL constraints only; such a column
            // filters with COLn IS NULL in WHERE clauses and binds no parameter for its group
            // value.
            Map<Long, String> contraints = new HashMap<>();    //constrains mapping

            // Constraints are scanned before columns are built, so each column can look up its
            // operator by logical column id.
            for (ClientConstraint consts : clientQueryModel.getConstraints()) {
                if ("IS NULL".equals(consts.getOperator())) {
                    ClientSelection selCol = consts.getClientSelection();
                    contraints.put(selCol.getLogicalColumnId(), consts.getOperator());
                }
            }

            List<ColumnProperties> colsProperties = new ArrayList<>();
            // hideColumns is indexed by selection position and read again by the autofit loop, so
            // both loops must walk the selections in the same order.
            int noOfColumns = clientQueryModel.getSelections().size();
            boolean[] hideColumns = new boolean[noOfColumns];
            List<String> summaryList = null;
            // The meta* variables cache the model-level default format per data type for this
            // call: the first DATE column looks up dpmo and later DATE columns reuse it, though a
            // null lookup result is looked up again for the next such column.
            String dataType, columnName, summaryType, displayText, displayTextSep, nullDisplay, cellformat, cellStyleformat, metaDateFormat = null, metaDateTimeFormat = null, metaIntegerFormat = null, metaDecimalFormat = null;
            logger.debug("No of Columns Selection ={}", noOfColumns);
            String sortOrder;
            Object alignmenttype;
            String alignment;
            // colPos counts every selection and becomes the COLn suffix in queries; cellPos counts
            // only visible selections and is the sheet column. Example: visible A, hidden B,
            // visible C give A as COL0 in column 0 and C as COL2 in column 1.
            int colPos = 0, cellPos = 0;
            for (int i = 0; i < noOfColumns; i++) {
                ClientSelection clientSelection = clientQueryModel.getSelections().get(i);
                dataType = null;
                columnName = null;
                summaryType = null;
                displayText = null;
                displayTextSep = null;
                nullDisplay = null;
                cellformat = null;
                cellStyleformat = null;
                boolean hasGroupBy = false, hasSubTot = false, hasGrand = false;

                if (clientSelection != null) {
                    // A hdn key with a null value counts as visible; a non-Boolean value fails the
                    // cast and ends generate through the outer catch.
                    if (clientSelection.getProperties() != null && clientSelection.getProperties().containsKey("hdn")) {
                        if (clientSelection.getProperties() != null && clientSelection.getProperties().get("hdn") != null)
                            hideColumns[i] = (Boolean) clientSelection.getProperties().get("hdn");
                        else
                            hideColumns[i] = false;
                    }

                    // Hidden selections get no ColumnProperties at all, so colsProperties holds
                    // visible columns only, in selection order.
                    if (!hideColumns[i]) {
                        // A fresh empty list per visible column; it gains entries only when grpsu
                        // holds a comma-separated string or a list.
                        summaryList = new ArrayList<>();

                        columnName = clientSelection.getName();

                        // grpsu may be a string or a list. "SUM,AVG" splits into two summaries;
                        // "SUM" alone leaves summaryList empty and is added later through
                        // summaryType; a list value fails the String cast and is taken as the list
                        // in the catch.
                        if (clientSelection.getProperties().containsKey("grpsu") && !utilsExcel.isEmptyorNull(clientSelection.getProperties().get("grpsu"))) {
                            try {
                                summaryType = (String) clientSelection.getProperties().get("grpsu");
                                if (pattern.matcher(summaryType).matches()) {
                                    summaryList = Arrays.asList(summaryType.split(","));
                                }
                            } catch (Exception e) {
                                summaryList = (List<String>) clientSelection.getProperties().get("grpsu");
                            }
                        }
                        // datatype may be a DataType object, whose name is used, or a plain
                        // string; later steps compare it with DATE, DATETIME, INTEGER and DECIMAL.
                        if (clientSelection.getProperties().containsKey("datatype") && !utilsExcel.isEmptyorNull(clientSelection.getProperties().get("datatype"))) {
                            Object type = clientSelection.getProperties().get("datatype");
                            if (type instanceof DataType) {
                                dataType = ((DataType) type).getName();
                            } else {
                                dataType = (String) type;
                            }
                        }

                        if (clientSelection.getProperties().containsKey("nd") && !utilsExcel.isEmptyorNull(clientSelection.getProperties().get("nd"))) {
                            nullDisplay = (String) clientSelection.getProperties().get("nd");
                        }

                        if (clientSelection.getProperties().containsKey("stotdesc") && !utilsExcel.isEmptyorNull(clientSelection.getProperties().get("stotdesc"))) {
                            displayText = (String) clientSelection.getProperties().get("stotdesc");
                        }
                        // Unlike the other properties, an empty stotdescsep string is kept, so an
                        // empty separator can replace the default " : " in total rows.
                        if (clientSelection.getProperties().containsKey("stotdescsep") && (clientSelection.getProperties().get("stotdescsep") != null)) {
                            displayTextSep = (String) clientSelection.getProperties().get("stotdescsep");
                        }

                        if (clientSelection.getProperties().containsKey("grpin") && !utilsExcel.isEmptyorNull(clientSelection.getProperties().get("grpin"))) {
                            hasGroupBy = (Boolean) clientSelection.getProperties().get("grpin");
                        }
                        if (clientSelection.getProperties().containsKey("grptl") && !utilsExcel.isEmptyorNull(clientSelection.getProperties().get("grptl"))) {
                            hasSubTot = (Boolean) clientSelection.getProperties().get("grptl");
                        }
                        if (clientSelection.getProperties().containsKey("grntl") && !utilsExcel.isEmptyorNull(clientSelection.getProperties().get("grntl"))) {
                            hasGrand = (Boolean) clientSelection.getProperties().get("grntl");
                        }

                        // Without an explicit fmt the format comes from the model-level default
                        // for the data type, falling back to fixed Java patterns; other data types
                        // get no format.
                        if (utilsExcel.isEmptyorNull(clientSelection.getProperties().get("fmt"))) {

                            // populate cell format for columns with formats not present
                            if ("DATE".equals(dataType)) {
                                if (metaDateFormat == null) {
                                    cellformat = utilsExcel.getMetaObjectDefaultFormat(clientQueryModel, "dpmo");
                                    metaDateFormat = cellformat;
                                } else {
                                    cellformat = metaDateFormat;
                                }
                                if (StringUtils.isEmpty(cellformat))
                                    cellformat = "MM/dd/yyyy";

                            } else if ("DATETIME".equals(dataType)) {
                                if (metaDateTimeFormat == null) {
                                    cellformat = utilsExcel.getMetaObjectDefaultFormat(clientQueryModel, "dtmo");
                                    metaDateTimeFormat = cellformat;
                                } else {
                                    cellformat = metaDateTimeFormat;
                                }
                                if (StringUtils.isEmpty(cellformat))
                                    cellformat = "MM/dd/yyyy hh:mm:ss a";
                            } else if ("INTEGER".equals(dataType)) {
                                if (metaIntegerFormat == null) {
                                    cellformat = utilsExcel.getMetaObjectDefaultFormat(clientQueryModel, "ipmo");
                                    metaIntegerFormat = cellformat;
                                } else {
                                    cellformat = metaIntegerFormat;
                                }
                                if (StringUtils.isEmpty(cellformat))
                                    cellformat = "#,##0";
                            } else if ("DECIMAL".equals(dataType)) {
                                if (metaDecimalFormat == null) {
                                    cellformat = utilsExcel.getMetaObjectDefaultFormat(clientQueryModel, "cpmo");
                                    metaDecimalFormat = cellformat;
                                } else {
                                    cellformat = metaDecimalFormat;
                                }
                                if (StringUtils.isEmpty(cellformat))
                                    cellformat = "#,##0.00";
                            }

                        } else {
                            // An explicit fmt is used as given, whatever the data type.
                            cellformat = (String) clientSelection.getProperties().get("fmt");
                        }
                        objects = new ColumnProperties();

                        // Each conditional-format rule whose formatColumn matches this selection,
                        // by category and logical column id or by an equal formula, is attached to
                        // the column and later applied to every detail cell it writes.
                        if (clientQueryModel.getProperties().containsKey("cfrules")) {
                            List<Object> cfrules = (List<Object>) clientQueryModel.getProperties().get("cfrules");
                            if (CollectionUtils.isNotEmpty(cfrules)) {

                                for (Object obj : cfrules) {
                                    // Rules are converted from the model's generic objects once
                                    // for each visible column.
                                    ConditionalFormat conditionalFormat = objectMapper.convertValue(obj, ConditionalFormat.class);
                                    ClientSelection formatColumn = conditionalFormat.getFormatColumn();
                                    logger.debug(clientSelection.getName() + "=>" + formatColumn.getName());
                                    if (clientSelection != null && ((clientSelection.getLogicalColumnId() != null && clientSelection.getCategoryId().equals(formatColumn.getCategoryId()) && clientSelection.getLogicalColumnId().equals(formatColumn.getLogicalColumnId()))
                                            || (clientSelection.getFormula() != null && clientSelection.getFormula().equals(formatColumn.getFormula())))) {
                                        objects.getConditionalFormat().add(conditionalFormat);
                                    }
                                }
                            }
                        }
                        //extract alignment property.
                        alignmenttype = clientSelection.getProperties().get("aln");
                        // Alignment defaults to LEFT; an Alignment object contributes its code,
                        // and any other non-null value is cast to String.
                        alignment = "LEFT";
                        if (alignmenttype != null) {
                            if (alignmenttype instanceof Alignment) {
                                Alignment aln = (Alignment) alignmenttype;
                                alignment = aln.getCode();
                            } else {
                                alignment = (String) alignmenttype;
                            }
                        }
                        // Only an empty aln string reaches this test, since the LEFT default is
                        // non-empty; number columns then align right.
                        if (utilsExcel.isEmptyorNull(alignment) && ("INTEGER".equals(dataType) || "DECIMAL".equals(dataType))) // right align the number columns when not defined
                        {
                            alignment = "right";
                        }

                        // here we are forming the cellstyle format
                        if ("0".equals(cellformat)) {
                            cellStyleformat = null;
                        } else if (StringUtils.isNotEmpty(cellformat) && "DATE".equals(dataType) || "DATETIME".equals(dataType)) {
                            cellStyleformat = ExcelUtils.getExelDateFormat(cellformat);
                        } else if (StringUtils.isNotEmpty(cellformat) && "DECIMAL".equals(dataType) || "INTEGER".equals(dataType)) {
                            cellStyleformat = cellformat;
                            // When nnbr is true the pattern gains a negative section, e.g.
                            // #,##0.00 becomes #,##0.00;(#,##0.00), which in both Excel and
                            // DecimalFormat syntax shows negatives in parentheses; the Java format
                            // is changed to match.
                            if (clientSelection.getProperties().get("nnbr") != null && (Boolean) clientSelection.getProperties().get("nnbr")) {
                                cellStyleformat = cellformat + ";(" + cellformat + ")";
                                cellformat = cellStyleformat;
                            }
                        }
                        //if summary type is not mentioned for Number and string columns then set default summary type
                        if (StringUtils.isEmpty(summaryType) && summaryList.size() == 0) {
                            if ("DECIMAL".equals(dataType) || "INTEGER".equals(dataType)) {
                                summaryList = new ArrayList<>();
                                summaryList.add("SUM");
                            } else {
                                summaryList = new ArrayList<>();
                                summaryList.add("COUNT");
                            }
                        }
                        // Escapes percent signs for two consumers: the Excel format gets \% so
                        // Excel shows a literal percent, and the Java format gets '%' so
                        // DecimalFormat prints it without multiplying by 100. Example: 0.00%
                        // becomes 0.00\% for the cell and 0.00'%' for Java.
                        if (StringUtils.isNotBlank(cellStyleformat)) {
                            cellStyleformat = cellStyleformat.replaceAll("%", "\\\\%");
                            if (StringUtils.isNotEmpty(cellformat))
                                cellformat = cellformat.replaceAll("%", "\'%\'");
                        }

                        if (StringUtils.isNotEmpty(displayText))
                            objects.setDisplayText(displayText);

                        objects.setDisplayTextSep(displayTextSep);
                        objects.setColumnName(columnName);
                        objects.setColumnPosition(colPos);
                        objects.setNullDisplay(nullDisplay);
                        objects.setCellPosition(cellPos);
                        objects.setAggregation(clientSelection.getAggregation());
                        objects.setHasGrandTotal(hasGrand);
                        objects.setHasGrouping(hasGroupBy);
                        objects.setHasGroupTotal(hasSubTot);
                        objects.setMultiGrouped(isMultiGrouping);
                        objects.setDataType(dataType);
                        // Only IS NULL constraints give an operator; other columns get null and
                        // filter by a bound value.
                        objects.setOperator(contraints.getOrDefault(clientSelection.getLogicalColumnId(), null));

                        // An ASC or DESC order on this column wins; a grouping column without one
                        // sorts ASC NULLS LAST, and other columns keep no sort.
                        sortOrder = getSortOrder(clientSelection, clientQueryModel.getOrders());
                        if (sortOrder != null) {
                            objects.setSort(sortOrder);
                        } else if (hasGroupBy) {
                            objects.setSort("ASC NULLS LAST");
                        }

                        objects.setFormat(cellStyleformat);
                        objects.setJavaformat(cellformat);
                        //save alignment value
                        objects.setAlignment(alignment);
                        // Summaries come from the split or defaulted list when it has entries,
                        // otherwise the single grpsu string is appended to the column's own list.
                        if (summaryList != null && summaryList.size() > 0) {
                            objects.setSummarys(summaryList);
                        } else if (summaryType != null) {
                            objects.getSummarys().add(summaryType);
                        }

                        cellPos = cellPos + 1;
                        colsProperties.add(objects);
                    }
                }
                colPos = colPos + 1;
            }

            // Header cells go rightwards from the header band's column, one per visible column, in
            // colsProperties order.
            int tableHeaderTempCol = tableHeaderCol;
            for (ColumnProperties column : colsProperties) {
                cellInfos = CellInfo.CellIndexToName(tableHeaderRow, tableHeaderTempCol);
                // Each header cell written also sets its row height to 30.
                groupSheet.getRange(cellInfos).setRowHeight(30);
                groupSheet.getRange(cellInfos).setValue(column.getColumnName());

                // A null header style leaves the template's cell formatting in place.
                if (tableHeaderStyle != null)
                    groupSheet.getRange(cellInfos).setStyle(tableHeaderStyle);
                tableHeaderTempCol = tableHeaderTempCol + 1;
            }
            cellInfos = CellInfo.CellIndexToName(reportDataRow, reportDataCol);
            // Deletes the whole template row containing the data band's top-left cell, so its
            // placeholder text never appears in the output.
            groupSheet.getRange(cellInfos).getEntireRow().delete();

            // Groups and detail rows must be written before grand totals, because processGrands
            // places its rows after the used range that processGroups leaves.
            processGroups(clientQueryModel, colsProperties, groupSheet, tableName, dataStyle, reportDataRow);
            processGrands(colsProperties, tableName, groupSheet);

            try {

                String startCellPos;
                double colWidth;
                int col = 0;
                // j walks all selections so hideColumns lines up, while col advances only for
                // visible ones and indexes both colsProperties and the sheet column starting at
                // column 0. Date columns get a fixed width of 22; other columns are auto-fitted
                // and raised to 19 when narrower than 18.
                for (int j = 0; j < noOfColumns; j++) // auto-fit is skipped only for hidden columns
                {
                    logger.debug("Applying autofit for column :{}", col);
                    if (!hideColumns[j]) {
                        try {
                            dataType = colsProperties.get(col).getDataType();
                            startCellPos = CellInfo.ColumnIndexToName(col);
                            col = col + 1;
                            if ("DATETIME".equals(dataType) || "DATE".equals(dataType)) {
                                groupSheet.getRange(startCellPos + ":" + startCellPos).setColumnWidth(22);
                            } else {
                                groupSheet.getRange(startCellPos + ":" + startCellPos).getColumns().autoFit();
                                colWidth = groupSheet.getRange(startCellPos + ":" + startCellPos).getColumnWidth();
                                if (colWidth < 18) {
                                    groupSheet.getRange(startCellPos + ":" + startCellPos).setColumnWidth(19);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("EATEN : To continue without autofit of columns, Cause is: {}", e.getMessage());
                        }
                    }
                }

                logger.info("Autofit completed");
            } catch (Exception e) {
                logger.error("EATEN : To continue without autofit of columns, Cause is: {}", e.getMessage());

            }

            // Adds the details sheet before saving, so it is part of the saved workbook.
            utilsExcel.createDetailsSheet(workbook, clientQueryModel, null);
            workbook.save(outputStream);
        } catch (Exception e) {
            logger.error("Unknown error when creating Multi EXCEL file. Stopping further processing.", e);
            // Wraps any failure so that callers see one exception type.
            throw new IllegalStateException("Could not create the grouped Excel report", e);
        } finally {
            // Closes the caller's stream on every path, including failures; an IOException from
            // close is ignored.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return outputStream instanceof FileOutputStream ? (FileOutputStream) outputStream : null;
    }

    /**
     * Returns the first workbook name, in index order, whose name ends with key, or null when none
     * does. Suffix matching lets a prefixed or sheet-qualified name match, e.g. a name Report_X
     * matches key X.
     */
    private IName getBandName(INames names, String key) {
        int noOfBands = names.getCount();
        logger.debug("No of Bands Exists in Workbook : {}", noOfBands);

        IName name;
        for (int i = 0; i < noOfBands; i++) {
            name = names.get(i);
            logger.debug("{} , Band Name : {}", i, name.getName());
            if (name.getName().endsWith(key)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Returns ASC or DESC from the first order entry that targets this selection, matched either
     * by equal category and logical column id or by an equal non-null formula. Orders with any
     * other type are passed over, and null tells the caller to apply its own default.
     */
    private String getSortOrder(ClientSelection clientSelection, List<ClientOrder> orders) {
        for (ClientOrder order : orders) {
            if (clientSelection != null && ((clientSelection.getLogicalColumnId() != null &&
                    clientSelection.getCategoryId().equals(order.getClientSelection().getCategoryId()) && clientSelection.getLogicalColumnId().equals(order.getClientSelection().getLogicalColumnId()))
                    || (clientSelection.getFormula() != null && clientSelection.getFormula().equals(order.getClientSelection().getFormula()))) && ("ASC".equals(order.getType()) || "DESC".equals(order.getType()))) {
                return order.getType();
            }
        }

        return null;
    }

    /**
     * Writes grand totals below everything processGroups produced. It is skipped only in multi
     * mode when no column asks for a grand total. Otherwise each grand-total column runs one query
     * per summary, e.g. SELECT SUM(COL3) AS COL_3 FROM tbl, and summary k goes k rows below the
     * first free row, in that column's sheet position. Summary names failing the identifier check
     * are logged and still use up a row slot, keeping rows aligned across columns.
     */
    private void processGrands(List<ColumnProperties> colsProperties, String tableName, IWorksheet groupSheet) {
        List<ColumnProperties> subCols = new ArrayList<>();
        boolean isMultiGrouping = false, isGrandTotExist = true;

        List<Boolean> isGroupTotalList = new ArrayList<>();
        int noofSummarys = 0;
        for (ColumnProperties col : colsProperties) {
            // Any multi-grouped column enables multi mode here, and since generate copies one
            // model-wide flag into every column, the columns are all multi-grouped or none are.
            if (col.isMultiGrouped() && !isMultiGrouping)
                isMultiGrouping = true;
            if (col.isMultiGrouped() && !col.isHasGrandTotal())
                isGroupTotalList.add(false);
            if (col.getSummarys() != null && !col.getSummarys().isEmpty() && col.getSummarys().size() >= noofSummarys) {
                noofSummarys = col.getSummarys().size();
            }

        }
        if (isMultiGrouping && (isGroupTotalList.size() == colsProperties.size()))
            isGrandTotExist = false;

        if (isGrandTotExist) {
            // The used range's row count is taken as the index of the first row after the written
            // output.
            int currentRow = getRowCount(groupSheet);
            String cellRange = null;
            for (ColumnProperties columns : colsProperties) {
                if (columns.isHasGrandTotal()) {
                    if (columns.getCellPosition() == 0) {
                    }
                    // Only columns with at least one summary produce grand-total rows.
                    if (columns.getSummarys().size() > 0) {
                        List<String> query = null;
                        int sumPos = 0;
                        for (String summary : columns.getSummarys()) {
                            if (!isAggregateName(summary)) {
                                logger.error("Unsupported summary function for column {}", columns.getColumnName());
                                sumPos = sumPos + 1;
                                continue;
                            }
                            query = new ArrayList<>();
                            query.add("SELECT");
                            query.add(summary + "(COL" + columns.getColumnPosition() + ") AS COL_" + columns.getColumnPosition());
                            query.add("FROM");
                            query.add(tableName);

                            String queryBuild = StringUtils.join(query, " ");
                            writeGrandsRecords(columns, queryBuild, summary, groupSheet, currentRow + sumPos);
                            sumPos = sumPos + 1;
                        }
                    }

                }
            }
        }
    }


    /**
     * Runs one grand-total query and writes a bold label-plus-value cell at rowPos in the column's
     * sheet position for each returned row. The label comes from the column's total description
     * with the placeholders {label}, {aggr}, {output} and {NOTEXT}; {value} is always removed
     * because a grand total has no group value. A null aggregate writes nothing.
     */
    private void writeGrandsRecords(ColumnProperties foundColumn, String query, String summary, IWorksheet groupSheet, int rowPos) {
        try {
            logger.debug("Grand query :> ", query);
            // An empty parameter map: grand totals run unfiltered over the whole table.
            orbitInternalDataPopulator.getResultSet(null, query, new HashMap<>(), new ResultSetCallbackHandler() {

                @Override
                public void processResultSet(java.sql.ResultSet rs) throws SQLException {
                    String cellRange;
                    while (rs.next()) {
                        // The alias COL_n set in processGrands is how the aggregate is read back.
                        Object value = rs.getObject("COL_" + foundColumn.getColumnPosition());
                        if (value == null)
                            continue;
                        // A "null" string result is shown as a blank.
                        if (value instanceof String) {
                            if ("null".equals((String) value)) {
                                value = " ";
                            }
                        }
                        Object showValue = "";
                        boolean isOutputshow = false;
                        String displayTxt = foundColumn.getDisplayText();
                        String columnLabel = foundColumn.getColumnName();
                        if (StringUtils.isEmpty(displayTxt)) {
                            // Without a custom description the default template is used; a custom
                            // one gets {output} appended, which becomes the separator before the
                            // value. Example: description "Total" with the default separator gives
                            // "Total : " followed by the formatted value.
                            displayTxt = "{label} {value} {aggr} : {output}";
                        } else {
                            displayTxt = displayTxt + "{output}";
                        }
                        String displayTextSep = foundColumn.getDisplayTextSep();

                        // A null separator means " : "; an empty one set through stotdescsep is
                        // kept as empty.
                        if (displayTextSep == null)
                            displayTextSep = " : ";
                        if (StringUtils.isNotEmpty(displayTxt)) {
                            if (displayTxt.contains("{value}")) {
                                displayTxt = displayTxt.replace("{value}", "");
                            }
                            if (displayTxt.contains("{label}")) {
                                displayTxt = displayTxt.replace("{label}", "" + foundColumn.getColumnName());
                            }
                            if (displayTxt.contains("{aggr}")) {
                                displayTxt = displayTxt.replace("{aggr}", getAggr(summary));
                            }

                            if (displayTxt.contains("{output}")) {
                                displayTxt = displayTxt.replace("{output}", displayTextSep);
                                isOutputshow = true;
                            }
                            // {NOTEXT} anywhere in the label discards the whole label and leaves
                            // only the value.
                            if (displayTxt.contains("{NOTEXT}")) {
                                displayTxt = "";
                                isOutputshow = true;
                            }
                        }
                        // Columns that are not grouping columns always show their value after the
                        // label.
                        if (!foundColumn.isHasGrouping()) {
                            isOutputshow = true;
                        }

                        // With totalDisplay true, numbers come back as formatted text, e.g. 1234.5
                        // with format #,##0.00 becomes 1,234.50, ready to append to the label.
                        showValue = getDisplayFormat(value, foundColumn, summary, true, true);

                        if (showValue == null && StringUtils.isNotBlank(foundColumn.getNullDisplay())) //null show for grand total
                        {
                            showValue = "\'" + foundColumn.getNullDisplay();
                        }

                        // Row from the caller, sheet column from the column's visible position.
                        cellRange = CellInfo.CellIndexToName(rowPos, foundColumn.getCellPosition());
                        String cellData = "";
                        if (isOutputshow) {
                            cellData = displayTxt + showValue;
                        } else {
                            cellData = displayTxt;
                        }
                        if (StringUtils.isNotEmpty(foundColumn.getAlignment())) {

                            // Alignment codes map to the spreadsheet's horizontal alignments; an
                            // unrecognised code leaves alignment untouched.
                            HorizontalAlignment cellAlign = null;
                            if (Alignment.LEFT.getCode().equals(foundColumn.getAlignment()))
                                cellAlign = com.grapecity.documents.excel.HorizontalAlignment.Left;
                            else if (Alignment.RIGHT.getCode().equals(foundColumn.getAlignment()))
                                cellAlign = com.grapecity.documents.excel.HorizontalAlignment.Right;
                            else if (Alignment.CENTERED.getCode().equals(foundColumn.getAlignment()))
                                cellAlign = com.grapecity.documents.excel.HorizontalAlignment.Center;
                            if (cellAlign != null)
                                groupSheet.getRange(cellRange).setHorizontalAlignment(cellAlign);

                        }
                        groupSheet.getRange(cellRange).setValue(cellData);
                        // Grand-total cells are made bold after the value is set.
                        groupSheet.getRange(cellRange).getFont().setBold(true);

                    }
                }
            });
        } catch (DataSourceConnectionFailedException e) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing. DataSourceConnectionFailedException ", e);
        } catch (SQLException e) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing. SQLException ", e);
        }
    }

    /**
     * Starts data output. With no grouping column, all rows are written as one block after the
     * used range; otherwise the recursion starts from the first grouping column at the data band's
     * row. whereCols and params begin empty and are shared, and mutated, by the whole recursion.
     */
    private void processGroups(ClientQueryModel clientQueryModel, List<ColumnProperties> colsProperties,
                               IWorksheet groupSheet, String tableName, IStyle recordStyle, final int dataRowPosition) {
        Map<String, Object> params = new HashMap<>();

        Map<String, ColumnProperties> whereCols = new HashMap<>();


        List<ColumnProperties> groupCols = new ArrayList<>();
        // Grouping order follows selection order, so the first grouping column is the outermost
        // level.
        for (ColumnProperties group : colsProperties) {
            if (group.isHasGrouping()) {
                groupCols.add(group);
            }
        }
        ColumnProperties grp = null;
        if (groupCols.size() > 0) {
            grp = groupCols.get(0);
        } else {
            // Without grouping, detail rows start at the used range's row count, right after the
            // existing header and title output.
            IRange usedrange = groupSheet.getUsedRange();
            int currRowPostion = usedrange.getRows().getCount();
            writeDataRecords(groupSheet, tableName, whereCols, params, colsProperties, groupCols, null, currRowPostion, false);
        }

        if (grp != null) {
            triggerGroup(groupSheet, tableName, colsProperties, groupCols, grp, 0, whereCols, params, recordStyle, dataRowPosition, true);
        }
    }

    /**
     * Handles one grouping level. It queries the distinct values of currentGroup under the filters
     * in whereCols and params, ordered by the group's sort, and for each value writes a heading,
     * adds the value to the shared filters and goes one level deeper; at the last level, asking
     * groupCols for the next index throws and the catch writes the detail rows instead. After all
     * values it removes its own filter and, if outer levels remain, writes the enclosing level's
     * subtotal. Example with groups Region then City: East, City C1 rows and subtotal, C2 rows and
     * subtotal, then East's subtotal.
     */
    private void triggerGroup(IWorksheet groupSheet, String tableName, List<ColumnProperties> colsProperties, List<ColumnProperties> groupCols,
                              ColumnProperties currentGroup, int groupPos, Map<String, ColumnProperties> whereCols,
                              Map<String, Object> params, IStyle recordStyle,
                              int rowPostion, boolean isgroup) {

        try {
            // The query and its parameters are built from the shared maps at call time, so filters
            // added by outer levels narrow this level's distinct values.
            orbitInternalDataPopulator.getResultSet(null, getQuery(currentGroup, whereCols, colsProperties, tableName, isgroup),
                    params, new ResultSetCallbackHandler() {

                        @Override
                        public void processResultSet(java.sql.ResultSet rs)
                                throws SQLException {
                            int currRowPostion = rowPostion;
                            while (rs.next()) {
                                // Each value's heading row is the used range's row count, the row
                                // after current output; only a starting position of 1 is used as
                                // passed, for the first value.
                                if (currRowPostion != 1) {
                                    IRange usedrange = groupSheet.getUsedRange();
                                    currRowPostion = usedrange.getRows().getCount();
                                }
                                // Every call from this class passes isgroup as true, so each
                                // result row is one distinct group value.
                                if (isgroup) {
                                    Object Value = rs.getObject("COL"
                                            + currentGroup.getColumnPosition());

                                    Object showValue = "";

                                    // Date grouping values are formatted with the column's Java
                                    // pattern; others go through number formatting that keeps
                                    // numbers numeric.
                                    if ("DATE".equals(currentGroup.getDataType())
                                            || "DATETIME".equals(currentGroup.getDataType())) {
                                        showValue = getFormattedDate(
                                                currentGroup, Value);
                                    } else {
                                        showValue = getValueFormat(Value, currentGroup, null, true);
                                    }

                                    String colName = currentGroup.getColumnName();
                                    // The heading goes in the group column's sheet position on the
                                    // current row.
                                    String cellRange = CellInfo.CellIndexToName(currRowPostion, currentGroup.getCellPosition());
                                    IRange groupHead = groupSheet.getRange(cellRange);


                                    // In multi mode no heading text is written; the grouping value
                                    // appears in the detail rows instead, once per run of equal
                                    // values.
                                    if (!currentGroup.isMultiGrouped()) {
                                        // A null group value shows the column's null-display text
                                        // when set, else nothing after the colon.
                                        if (showValue == null && StringUtils.isNotBlank(currentGroup.getNullDisplay())) {
                                            showValue = currentGroup.getNullDisplay();
                                        }
                                        groupHead.setRowHeight(25);
                                        groupHead.setValue(colName
                                                + ": "
                                                + (showValue != null ? showValue
                                                : ""));
                                        logger.debug("GroupHead {}, Value {}", groupHead, colName + showValue);


                                        // Bolds the characters after "Name: ", using the raw
                                        // value's string length; any failure leaves the heading
                                        // unbolded.
                                        try {
                                            ITextRun run = groupHead.characters((colName + ": ").length(),
                                                    String.valueOf(Value)
                                                            .length());
                                            run.getFont().setBold(true);
                                        } catch (Exception e) {
                                        }
                                    }
                                    // Advances past the heading row for the next level, in multi
                                    // mode as well.
                                    currRowPostion++;
                                    // Stores the current value on the group column;
                                    // getWhereCondition reads it to choose between COLn=? and COLn
                                    // IS NULL, so it has to be set before the deeper query is
                                    // built.
                                    currentGroup.setValue(Value);
                                    whereCols.put("COL"
                                            + currentGroup.getColumnPosition(), currentGroup);

                                    // IS NULL columns filter through their operator and bind no
                                    // parameter.
                                    if (currentGroup.getOperator() == null)
                                        params.put("COL" + currentGroup.getColumnPosition(), Value);

                                    // Copies the current group value to this column and clears the
                                    // value of every non-grouping column, so {value} in later
                                    // total rows refers to the group being processed; other
                                    // grouping columns keep their values.
                                    for (ColumnProperties prop : colsProperties) {
                                        if (prop.getColumnPosition() == currentGroup.getColumnPosition()) {
                                            prop.setValueProperties(currentGroup);
                                            prop.setValue(Value);
                                        } else if (!prop.isHasGrouping()) {
                                            prop.setValueProperties(null);
                                            prop.setValue(null);
                                        }
                                    }

                                    int groupTotal = groupCols.size() - 1;
                                    if (groupPos <= groupTotal) {
                                        //now get the next group
                                        ColumnProperties nextGroup;
                                        try {
                                            // An index past the last grouping column throws
                                            // IndexOutOfBoundsException, which is how the
                                            // innermost level reaches the detail-row branch in the
                                            // catch.
                                            nextGroup = groupCols.get(groupPos + 1);
                                            logger.debug("Fetching for GroupWhere {} and GroupParam {}", currentGroup.getColumnName(), nextGroup.getColumnName());
                                            if (nextGroup != null) {
                                                triggerGroup(groupSheet, tableName,
                                                        colsProperties, groupCols,
                                                        nextGroup, groupPos + 1,
                                                        whereCols, params, recordStyle,
                                                        currRowPostion, true);


                                            }
                                        } catch (Exception e) {
                                            // Columns still without a value and without a bound
                                            // parameter take the innermost group's value for their
                                            // total labels.
                                            for (ColumnProperties prop : colsProperties) {
                                                boolean isexsit = false;
                                                for (Map.Entry<String, Object> parEntry : params.entrySet()) {
                                                    if (("COL" + prop.getColumnPosition()).equals(parEntry.getKey())) {
                                                        isexsit = true;
                                                        break;
                                                    }
                                                }
                                                if (prop.getValue() == null && !isexsit) {
                                                    prop.setValueProperties(currentGroup);
                                                    prop.setValue(Value);
                                                }
                                            }
                                            // Writes the detail rows and the innermost subtotal
                                            // for the current combination of group values.
                                            currRowPostion = writeDataRecords(groupSheet,
                                                    tableName, whereCols, params,
                                                    colsProperties, groupCols,
                                                    currentGroup, currRowPostion, false);
                                            // Unbinds this level's value so the next distinct
                                            // value starts from the outer filters only; the
                                            // whereCols entry is replaced on the next iteration by
                                            // put with the same key.
                                            params.remove("COL" + currentGroup.getColumnPosition());

                                        }
                                    }
                                }
                            }
                            // Leaving this level: its filter is removed, so any remaining entries
                            // are the enclosing levels.
                            whereCols.remove("COL"
                                    + currentGroup.getColumnPosition());
                            // Custom Summaries
                            if (whereCols.size() > 0) {

                                // Builds the enclosing level's subtotal columns: the filter
                                // columns plus every other column that wants group totals and has
                                // summaries.
                                List<ColumnProperties> subCols = new ArrayList<>();
                                ColumnProperties groupCol = null;
                                try {
                                    for (Map.Entry gg : whereCols.entrySet()) {
                                        groupCol = (ColumnProperties) gg.getValue();
                                        subCols.add(groupCol);
                                    }
                                } catch (Exception e) {
                                }
                                // Adds total-wanting columns other than the level just finished
                                // and the filter columns already present.
                                for (ColumnProperties col : colsProperties) {
                                    if (!subCols.contains(col)) {
                                        if ((col.isHasGroupTotal())
                                                && col != currentGroup
                                                && col.getSummarys() != null
                                                && col.getSummarys().size() > 0)
                                            subCols.add(col);
                                    }

                                }

                                // Keeps the first filter entry in whereCols iteration order and
                                // removes every other filter column from subCols, so only one
                                // grouping column is labelled in the subtotal row.
                                Iterator<Map.Entry<String, ColumnProperties>> wheres = whereCols
                                        .entrySet().iterator();
                                String mapKey = null;
                                ColumnProperties mapValue = null;
                                if (wheres.hasNext()) {
                                    Map.Entry<String, ColumnProperties> entry = wheres.next();
                                    mapKey = entry.getKey();
                                    mapValue = whereCols.get(mapKey);
                                }
                                if (mapKey != null) {
                                    Map<String, ColumnProperties> subwhereCols = new HashMap<>();
                                    subwhereCols.put(mapKey, mapValue);
                                    Map<String, Object> subparams = new HashMap<>();
                                    subparams.put(mapKey, params.get(mapKey));
                                    while (wheres.hasNext()) {
                                        Map.Entry<String, ColumnProperties> entry = wheres.next();
                                        if (!entry.getKey().equals(mapKey))
                                            subCols.remove(entry.getValue());
                                    }

                                    ColumnProperties nextGroup = null;
                                    try {
                                        // With n filters remaining the enclosing level is
                                        // groupCols[n-1]; non-grouping columns take its value for
                                        // {value} in the subtotal labels, and if that lookup fails
                                        // the values stay as they are.
                                        nextGroup = groupCols.get(whereCols.size() - 1);
                                        for (ColumnProperties prop : colsProperties) {
                                            if (!prop.isHasGrouping()) {
                                                prop.setValueProperties(nextGroup);
                                                prop.setValue(nextGroup.getValue());
                                            }
                                        }
                                    } catch (Exception e) {
                                    }

                                    // Writes the enclosing level's subtotal under the remaining
                                    // filters.
                                    processTotalRecords(nextGroup, subCols, whereCols,
                                            params, tableName, groupSheet, false);

                                    // Removes one bound parameter, whichever entry params yields
                                    // first, after the subtotal is written.
                                    Iterator<Map.Entry<String, Object>> entries = params.entrySet().iterator();
                                    mapKey = null;
                                    if (entries.hasNext()) {
                                        Map.Entry<String, Object> entry = entries.next();
                                        mapKey = entry.getKey();
                                    }
                                    if (mapKey != null && params.containsKey(mapKey))
                                        params.remove(mapKey);
                                }
                            }
                        }
                    });
        } catch (DataSourceConnectionFailedException e) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing. DataSourceConnectionFailedException ", e);
        } catch (SQLException e) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing. SQLException ", e);
        }
    }


    /**
     * Selects every visible column, in colsProperties order, for the rows matching whereCols and
     * params and writes them from rowPostion downward. Result column i is formatted with
     * colsProperties.get(i), which lines up because getQuery lists the columns in that same order.
     * Each cell gets alignment, number format and conditional formats, and when at least one row
     * was written a subtotal for currentGroup follows.
     */
    protected int writeDataRecords(IWorksheet groupSheet, String tableName,
                                   Map<String, ColumnProperties> whereCols, Map<String, Object> params,
                                   final List<ColumnProperties> colsProperties,
                                   List<ColumnProperties> groupCols, final ColumnProperties currentGroup, int rowPostion, boolean isgroup) {

        try {
            orbitInternalDataPopulator.getResultSet(null,
                    getQuery(currentGroup, whereCols, colsProperties, tableName, isgroup), params,
                    new ResultSetCallbackHandler() {

                        @Override
                        public void processResultSet(ResultSet resultSet) throws SQLException {
                            logger.debug("Started writing data to excel.");

                            int curRowPostion = rowPostion;
                            String cellRange;
                            Object value = null;
                            ColumnProperties properties = null;
                            boolean recordsInserted = false;
                            // One result column per visible column, since getQuery selects exactly
                            // those.
                            int cols = resultSet.getMetaData().getColumnCount();

                            // holds the last value written for each column
                            Object[] valueExists = new Object[cols];
                            while (resultSet.next()) {
                                recordsInserted = true;
                                for (int i = 0; i < cols; i++) {
                                    // ResultSet columns are 1-based while colsProperties is
                                    // 0-based.
                                    value = resultSet.getObject(i + 1);
                                    properties = null;
                                    try {
                                        properties = colsProperties.get(i);
                                        // Numbers are rounded through the column format but stay
                                        // numeric, and dates become LocalDate or LocalDateTime
                                        // with no pattern applied; a missing ColumnProperties
                                        // entry leaves the raw value.
                                        value = getValueFormat(value, properties, null, false);

                                    } catch (Exception e) {
                                    }
                                    // Cells of multi-grouped columns are written one row above the
                                    // current row position.
                                    cellRange = CellInfo.CellIndexToName(curRowPostion - (properties != null && properties.isMultiGrouped() ? 1 : 0), i);
                                    if (StringUtils.isNotEmpty(properties.getAlignment())) {

                                        HorizontalAlignment cellAlign = null;
                                        if (Alignment.LEFT.getCode().equals(properties.getAlignment()))
                                            cellAlign = HorizontalAlignment.Left;
                                        else if (Alignment.RIGHT.getCode().equals(properties.getAlignment()))
                                            cellAlign = HorizontalAlignment.Right;
                                        else if (Alignment.CENTERED.getCode().equals(properties.getAlignment()))
                                            cellAlign = HorizontalAlignment.Center;
                                        if (cellAlign != null)
                                            groupSheet.getRange(cellRange).setHorizontalAlignment(cellAlign);


                                    }
                                    // for multi-grouped grouping columns, a value equal to the last written one is skipped
                                    if (properties.isMultiGrouped() && properties.isHasGrouping()) {
                                        // A null grouping value is never written here. Example:
                                        // East, East, West writes East on the first row only and
                                        // West on the third.
                                        if (value == null || (valueExists[i] != null && value.equals(valueExists[i]))) {
                                            continue;
                                        }
                                        valueExists[i] = value;
                                        groupSheet.getRange(cellRange).setValue(value);
                                    }
                                    else{
                                        groupSheet.getRange(cellRange).setValue(value);
                                    }

                                    if (properties != null) {
                                        // Applies the Excel-side format; a format the library
                                        // rejects is logged at debug and the cell keeps its
                                        // unformatted value.
                                        if (StringUtils.isNotEmpty(properties.getFormat())) {
                                            try {
                                                groupSheet
                                                        .getRange(cellRange)
                                                        .setNumberFormat(properties.getFormat());
                                            } catch (Exception e) {
                                                logger.debug("Column {} not able to apply NumberFormat {}", properties.getColumnName(), properties.getFormat());

                                            }
                                        }
                                        // Conditional formats get both the written cell and the
                                        // address at the current row in the column's sheet
                                        // position.
                                        String range = CellInfo.CellIndexToName(curRowPostion, properties.getCellPosition());
                                        ApplyConditionalFormat(groupSheet, properties, cellRange, range);


                                    }
                                }
                                curRowPostion++;
                            }
                            // Custom Summaries

                            if (recordsInserted) {
                                // Subtotal columns are those that group or want group totals and
                                // have at least one summary.
                                List<ColumnProperties> subCols = new ArrayList<>();
                                for (ColumnProperties col : colsProperties) {
                                    if ((col.isHasGrouping() || col.isHasGroupTotal())
                                            && col.getSummarys() != null
                                            && col.getSummarys().size() > 0)
                                        subCols.add(col);
                                }
                                // The filters are still those of the enclosing recursion, so the
                                // subtotal covers exactly the rows just written.
                                processTotalRecords(currentGroup, subCols, whereCols,
                                        params, tableName, groupSheet, false);
                            }
                        }


                    });
        } catch (DataSourceConnectionFailedException e) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing. DataSourceConnectionFailedException ", e);
        } catch (SQLException e) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing. SQLException ", e);
        }
        return 0;
    }


    /**
     * Adds every conditional-format rule attached to the column to the given cell; the rule's
     * condition and properties are handed to utilsExcel to interpret.
     */
    protected void ApplyConditionalFormat(IWorksheet groupSheet, ColumnProperties properties, String cellRange, String Range) {
        for (ConditionalFormat conditionalFormat : properties.getConditionalFormat()) {
            ClientConstraint cond = conditionalFormat.getCondition();
            utilsExcel.createConditionalFormat(groupSheet, cond, conditionalFormat.getProperties(), properties.getDataType(), cellRange, Range);

        }
    }

    /**
     * Writes total rows for the current filter combination: one query per summary index i, up to
     * the largest summary count among subCols, each selecting the i-th aggregate of every
     * qualifying column, e.g. SELECT SUM(COL3) AS COL_3,COUNT(COL4) AS COL_4 FROM tbl WHERE
     * COL0=?, passed to writeTotalRecords. A column whose summary list is shorter than i, or whose
     * name fails the identifier check, is left out of that query by the catch blocks. In multi
     * mode it writes nothing when no subtotal column wants group totals.
     */
    protected void processTotalRecords(final ColumnProperties currentGroup,
                                       final List<ColumnProperties> subCols,
                                       Map<String, ColumnProperties> whereCols,
                                       Map<String, Object> params, String tableName,
                                       final IWorksheet groupSheet, final boolean forGrandTotal) {
        boolean isMultiGrouping = false, isGroupTotalExist = true;

        List<Boolean> isGroupTotalList = new ArrayList<>();
        int noofSummarys = 0;
        // Same multi-mode test as processGrands, but on group totals for subCols.
        for (ColumnProperties col : subCols) {
            if (col.isMultiGrouped() && !isMultiGrouping)
                isMultiGrouping = true;
            if (col.isMultiGrouped() && !col.isHasGroupTotal())
                isGroupTotalList.add(false);
            if (col.getSummarys() != null && !col.getSummarys().isEmpty() && col.getSummarys().size() >= noofSummarys) {
                noofSummarys = col.getSummarys().size();
            }

        }
        if (isMultiGrouping && (isGroupTotalList.size() == subCols.size()))
            isGroupTotalExist = false;


        if (isGroupTotalExist) {


            StringBuilder query = null;
            int decimalPlaces;
            boolean isGroupDisplayTextOnce = false;
            // One query and one output row per summary index; e.g. a column with SUM and AVG plus
            // one with only COUNT gives two passes, the second without the COUNT column.
            for (int i = 0; i < noofSummarys; i++) {

                query = new StringBuilder();
                query.append("SELECT ");
                // A set, so identical expressions appear once and select order is unspecified;
                // writeTotalRecords matches result columns by alias, not position.
                Set<String> colInfo = new HashSet<String>();
                List<ColumnProperties> colRec = new ArrayList<>();
                if (currentGroup != null && !colRec.contains(currentGroup)) {
                    if ((currentGroup.isHasGroupTotal() || !currentGroup.isHasGrandTotal() || forGrandTotal)) {
                        // A non-multi group with group totals, or a group with grand totals during
                        // a grand-total pass, selects its i-th aggregate; when that fails, a
                        // group-total column is selected raw once so its label row still appears.
                        if ((!currentGroup.isMultiGrouped() && currentGroup
                                .isHasGroupTotal())
                                || (currentGroup.isHasGrandTotal() && forGrandTotal)) {
                            String colsummary = null;
                            try {
                                colsummary = requireAggregateName(currentGroup.getSummarys().get(i));
                                colInfo.add(colsummary + "(COL" + currentGroup
                                        .getColumnPosition() + ") AS COL_" + currentGroup.getColumnPosition());
                                colRec.add(currentGroup);
                            } catch (Exception e) {
                                if (currentGroup.isHasGroupTotal() && !isGroupDisplayTextOnce) {
                                    colInfo.add("(COL" + currentGroup
                                            .getColumnPosition() + ") AS COL_" + currentGroup.getColumnPosition());
                                    colRec.add(currentGroup);
                                    isGroupDisplayTextOnce = true;
                                }
                            }
                        } else if ((currentGroup.isHasGroupTotal() || (currentGroup.isHasGrandTotal() && forGrandTotal))
                                && currentGroup.getSummarys() != null
                                && currentGroup
                                .getSummarys().size() > 0) {
                            // Reached by multi-grouped group columns that want group totals; they
                            // also select their i-th aggregate, with COUNT_DISTINCT turned into
                            // COUNT(DISTINCT(...)).
                            try {
                                String colsummary = requireAggregateName(currentGroup.getSummarys().get(i));

                                decimalPlaces = 2;
                                String formatter = "ROUND(";
                                if (StringUtils.isEmpty(currentGroup.getFormat())) {
                                    decimalPlaces = 0;
                                    formatter = "";
                                } else if (currentGroup.getFormat() != null) {
                                    if ("DATE".equals(currentGroup.getDataType()) || "DATETIME".equals(currentGroup.getDataType())) {
                                        decimalPlaces = 0;
                                        formatter = "";
                                    } else {
                                        decimalPlaces = 0;
                                    }
                                }

                                if ("COUNT".equalsIgnoreCase(colsummary) || "COUNT_DISTINCT".equalsIgnoreCase(colsummary)) {
                                    if ("COUNT_DISTINCT".equalsIgnoreCase(colsummary))
                                        colInfo.add("COUNT(DISTINCT(COL" + currentGroup
                                                .getColumnPosition() + ")) AS COL_" + currentGroup.getColumnPosition());
                                    else
                                        colInfo.add(colsummary.toUpperCase() + "(COL" + currentGroup
                                                .getColumnPosition() + ") AS COL_" + currentGroup.getColumnPosition());
                                } else {
                                    colInfo.add(formatter
                                            + ""
                                            + colsummary.toUpperCase()
                                            + "(COL"
                                            + currentGroup.getColumnPosition()
                                            + ""
                                            + (decimalPlaces == 0 ? "" : "),"
                                            + decimalPlaces) + ") AS COL_" + currentGroup.getColumnPosition());
                                }
                                colRec.add(currentGroup);
                            } catch (Exception e) {
                            }

                        } else if (currentGroup.isHasGrouping() && i == 0 && !forGrandTotal) {
                            if (checkExistinWhere(currentGroup, whereCols)) {
                                colInfo.add("(COL" + currentGroup
                                        .getColumnPosition() +
                                        ") AS COL_" + currentGroup.getColumnPosition());
                                colRec.add(currentGroup);
                            }
                        }
                    }
                }
                for (int j = 0; j < subCols.size(); j++) {

                    ColumnProperties col = subCols.get(j);

                    boolean isProceed = false;
                    // currentGroup was handled above, so it is not added a second time.
                    if (currentGroup == null)
                        isProceed = true;
                    else if (currentGroup != null && !currentGroup.equals(col))
                        isProceed = true;

                    // A column that both groups and wants a grand total is left to the grand-total
                    // pass.
                    if ((col.isHasGrandTotal() && col.isHasGrouping())) {
                        if (!forGrandTotal)
                            continue;
                    }

                    if (isProceed && col.getSummarys() != null && col.getSummarys().size() > 0 && (col.isHasGrandTotal() || col.isHasGroupTotal())) {
                        try {
                            String colsummary = requireAggregateName(col.getSummarys().get(i));
                            decimalPlaces = 2;
                            String formatter = "ROUND(";
                            // Decimal places follow the Excel format: #,##0.00 has its last '.' at
                            // index 5 of 8 characters, giving 8-5-1 = 2 and ROUND(SUM(COL3),2) AS
                            // COL_3; no format gives a bare SUM(COL3) AS COL_3, and date columns
                            // are not rounded.
                            if (StringUtils.isEmpty(col.getFormat())) {
                                decimalPlaces = 0;
                                formatter = "";
                            } else if (col.getFormat() != null) {
                                if (!"DATE".equals(col.getDataType()) && !"DATETIME".equals(col.getDataType())) {
                                    int integerPlaces = col.getFormat().lastIndexOf('.');
                                    decimalPlaces = col.getFormat().length() - integerPlaces - 1;
                                } else if ("DATE".equals(col.getDataType()) || "DATETIME".equals(col.getDataType())) {
                                    decimalPlaces = 0;
                                    formatter = "";
                                }
                            }
                            // Counts are never rounded; COUNT_DISTINCT on column 4 becomes
                            // COUNT(DISTINCT(COL4)) AS COL_4.
                            if ("COUNT".equalsIgnoreCase(colsummary) || "COUNT_DISTINCT".equalsIgnoreCase(colsummary)) {
                                decimalPlaces = 0;
                                formatter = "";
                                if ("COUNT_DISTINCT".equalsIgnoreCase(colsummary)) {
                                    colInfo.add("COUNT(DISTINCT(COL" + col
                                            .getColumnPosition() + ")) AS COL_" + col.getColumnPosition());
                                } else
                                    colInfo.add(colsummary.toUpperCase() + "(COL"
                                            + col.getColumnPosition()
                                            + ") AS COL_" + col.getColumnPosition());

                            } else {
                                colInfo.add(formatter
                                        + ""
                                        + colsummary.toUpperCase()
                                        + "(COL"
                                        + col.getColumnPosition()
                                        + ""
                                        + (decimalPlaces == 0 ? "" : "),"
                                        + decimalPlaces) + ") AS COL_" + col.getColumnPosition());
                            }
                            colRec.add(col);
                        } catch (Exception e) {
                        }
                    } else if (col.isMultiGrouped() && !isGroupDisplayTextOnce && !col.isHasGrouping()) {
                        colInfo.add("(COL" + col.getColumnPosition()
                                + ") AS COL_" + col.getColumnPosition());
                        colRec.add(col);
                        isGroupDisplayTextOnce = true;
                    }
                }
                if (colInfo.size() > 0) {
                    query.append("" + StringUtils.join(colInfo, ","));
                } else {
                    // With nothing selected the query becomes SELECT *, and since colRec is then
                    // empty too, writeTotalRecords writes no cells.
                    query.append("*");
                }
                query.append(" ");
                query.append("FROM");
                query.append(" ");
                query.append(tableName);
                // The same filters as the rows being totalled, so each aggregate covers only the
                // current group.
                query.append(getWhereCondition(whereCols));
                logger.debug("Total Query :{}", query.toString());

                // i tells writeTotalRecords which summary name each column's label uses.
                writeTotalRecords(query.toString(), currentGroup, colRec, params, groupSheet, i, forGrandTotal);
            }

        }


    }

    /**
     * Null fails; otherwise the whole string must be one identifier.
     */
    private boolean isAggregateName(String summary) {
        return summary != null && aggregateNamePattern.matcher(summary).matches();
    }

    /**
     * Gate for summary names spliced into SQL; callers catch the exception and drop that column
     * from the query.
     */
    private String requireAggregateName(String summary) {
        if (!isAggregateName(summary)) {
            throw new IllegalArgumentException("Unsupported summary function");
        }
        return summary;
    }

    /**
     * True when a filter entry has the same column name as currentGroup; a null map counts as no
     * match.
     */
    private boolean checkExistinWhere(ColumnProperties currentGroup, Map<String, ColumnProperties> whereCols) {

        if (whereCols == null)
            return false;

        for (Map.Entry gg : whereCols.entrySet()) {
            ColumnProperties gCol = (ColumnProperties) gg.getValue();
            if (gCol != null && currentGroup.getColumnName().equals(gCol.getColumnName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs a total query and writes one bold cell per selected column on the row after current
     * output, labelled from the column's description template with {value} filled from the group
     * value the recursion stored on the column. All cells of a result go on one row, and later
     * calls for higher summary indexes land lower because the used range grows. An error in one
     * cell is logged and the other cells are still written.
     */
    private void writeTotalRecords(String querySql, final ColumnProperties currentGroup,
                                   final List<ColumnProperties> colRec, Map<String, Object> params,
                                   final IWorksheet groupSheet, int summaryPos, boolean forGrandTotal) {
        try {
            // params is passed with the query and matches the COLn=? conditions built from the
            // same filters.
            orbitInternalDataPopulator.getResultSet(null, querySql, params, new ResultSetCallbackHandler() {

                @Override
                public void processResultSet(java.sql.ResultSet rs)
                        throws SQLException {

                    java.sql.ResultSetMetaData rsmd = rs.getMetaData();
                    int noOfColumns = rsmd.getColumnCount();
                    int currentRow = 0;
                    String cellRange;
                    // Every cell of this result is written to this one row.
                    currentRow = getRowCount(groupSheet);


                    while (rs.next()) {
                        for (int i = 0; i < noOfColumns; i++) {


                            try {
                                // Matches the result column to a ColumnProperties by alias COL_n
                                // or plain COLn, both lower-cased, so either letter case returned
                                // by the database is accepted.
                                String columnName = rsmd.getColumnName(i + 1).toLowerCase();
                                logger.debug("Column Name : "+ columnName);
                                ColumnProperties foundColumn = null;
                                for (ColumnProperties prop : colRec) {
                                    if ((("COL_" + prop.getColumnPosition()).toLowerCase() ).equals(columnName) || ("COL" + prop.getColumnPosition()).toLowerCase().equals(columnName) ) {
                                        foundColumn = prop;
                                        break;
                                    }

                                }
                                // Only multi-grouped or group-total columns are written; other
                                // entries of colRec are ignored.
                                if (foundColumn != null && (foundColumn.isMultiGrouped() || foundColumn.isHasGroupTotal())) {

                                    String cellValue = null;
                                    String summary = null;
                                    boolean isOutputshow = false;
                                    try {
                                        // A column with fewer summaries than summaryPos is skipped
                                        // for this row.
                                        if (summary == null)
                                            summary = foundColumn.getSummarys().get(summaryPos);
                                    } catch (Exception e) {
                                        summary = "";
                                        continue;
                                    }


                                    String displayTxt = foundColumn.getDisplayText();

                                    String displayTextSep = foundColumn.getDisplayTextSep();
                                    if (displayTextSep == null)
                                        displayTextSep = " : ";
                                    if (StringUtils.isEmpty(displayTxt)) {
                                        // Default label template; e.g. column Amount with group
                                        // value East and SUM reads "Amount East Sum  : " before
                                        // the value.
                                        displayTxt = "{label} {value} {aggr} {output}";
                                    } else {
                                        displayTxt = displayTxt + "{output}";
                                    }


                                    String dateformatted = null;
                                    if ("DATE".equals(foundColumn.getDataType())
                                            || "DATETIME".equals(foundColumn.getDataType())) {
                                        dateformatted = getFormattedDate(foundColumn, params.getOrDefault("COL"
                                                + foundColumn.getColumnPosition(), ""));
                                    }
                                    if (StringUtils.isNotEmpty(displayTxt)) {
                                        if (displayTxt.contains("{value}")) {
                                            Object dValue = "";

                                            ColumnProperties valueProp = foundColumn.getValueProperties();
                                            // The group value is formatted as a date with the
                                            // group column's pattern when possible, otherwise
                                            // through number formatting; the column's value and
                                            // value properties were set during the recursion.
                                            dateformatted = getFormattedDate(valueProp, foundColumn.getValue());
                                            if (StringUtils.isEmpty(dateformatted)) {
                                                dValue = getValueFormat(foundColumn.getValue(), valueProp, summary, true);
                                            }
                                            displayTxt = displayTxt.replace("{value}", dateformatted != null ? dateformatted : "" + (dValue != null ? dValue : ""));
                                        }
                                        if (displayTxt.contains("{label}")) {
                                            displayTxt = displayTxt.replace("{label}", "" + foundColumn.getColumnName());
                                        }
                                        if (displayTxt.contains("{aggr}")) {
                                            displayTxt = displayTxt.replace("{aggr}", "" + getAggr(summary));
                                        }

                                        if (displayTxt.contains("{output}")) {
                                            displayTxt = displayTxt.replace("{output}", displayTextSep);
                                            isOutputshow = true;
                                        }
                                        // {NOTEXT} anywhere discards the whole label and leaves
                                        // only the value.
                                        if (displayTxt.contains("{NOTEXT}")) {
                                            displayTxt = "";
                                            isOutputshow = true;
                                        }
                                        cellValue = displayTxt;
                                    } else {
                                        cellValue = dateformatted != null ? dateformatted : "" + params.getOrDefault("COL"
                                                + foundColumn.getColumnPosition(), "");
                                        summary = " Total";
                                    }
                                    if (!foundColumn.isHasGrouping()) {
                                        isOutputshow = true;
                                    }

                                    // Read by the same index whose column name matched
                                    // foundColumn.
                                    Object value = rs.getObject(i + 1);

                                    // A null aggregate in a group-total column: COUNT and SUM show
                                    // a formatted 0 for non-date columns, while other aggregates
                                    // use the column's null-display text when one is set.
                                    if (value == null && foundColumn.isHasGroupTotal()) {
                                        cellRange = CellInfo.CellIndexToName(currentRow, foundColumn.getCellPosition());
                                        groupSheet.getRange(cellRange).getFont().setBold(true);

                                        if (!"COUNT".equalsIgnoreCase(summary) && !"SUM".equalsIgnoreCase(summary)) {
                                            if (value == null && StringUtils.isNotBlank(foundColumn.getNullDisplay())) {
                                                value = "" + foundColumn.getNullDisplay();
                                            } else {
                                                value = null;
                                            }
                                        } else {
                                            if ("DATE".equals(foundColumn.getDataType())
                                                    || "DATETIME".equals(foundColumn.getDataType())) {
                                            } else {
                                                value = 0;
                                                value = getValueFormat(value, foundColumn, summary, true);
                                            }

                                        }

                                        // The bold label and value are written here and the
                                        // regular path below is skipped.
                                        groupSheet.getRange(cellRange).setValue(cellValue + value);
                                        continue;
                                    }
                                    // Formats the aggregate as text so it can be appended to the
                                    // label.
                                    value = getDisplayFormat(value, foundColumn, summary, true, true);


                                    cellRange = CellInfo.CellIndexToName(currentRow, foundColumn.getCellPosition());
                                    groupSheet.getRange(cellRange).getFont().setBold(true);


                                    if (StringUtils.isNotEmpty(foundColumn.getAlignment())) {

                                        HorizontalAlignment cellAlign = null;
                                        if (Alignment.LEFT.getCode().equals(foundColumn.getAlignment()))
                                            cellAlign = com.grapecity.documents.excel.HorizontalAlignment.Left;
                                        else if (Alignment.RIGHT.getCode().equals(foundColumn.getAlignment()))
                                            cellAlign = com.grapecity.documents.excel.HorizontalAlignment.Right;
                                        else if (Alignment.CENTERED.getCode().equals(foundColumn.getAlignment()))
                                            cellAlign = com.grapecity.documents.excel.HorizontalAlignment.Center;
                                        if (cellAlign != null)
                                            groupSheet.getRange(cellRange).setHorizontalAlignment(cellAlign);
                                    }

                                    // Grouping columns: multi-grouped ones without any totals
                                    // write nothing; non-multi ones with totals write label plus
                                    // value; the rest write only when the value is to be shown,
                                    // with every " : " removed from a label that ends in it.
                                    if (foundColumn.isHasGrouping()) {
                                        if (foundColumn.isMultiGrouped() && !foundColumn.isHasGrandTotal() && !foundColumn.isHasGroupTotal()) {
                                            continue;
                                        } else if (!foundColumn.isMultiGrouped() && (foundColumn.isHasGrandTotal() || foundColumn.isHasGroupTotal())) {
                                            groupSheet.getRange(cellRange).setValue(StringUtils.isNotEmpty(cellValue) ? cellValue + "" + value : value);
                                            continue;
                                        } else {
                                            if (StringUtils.isNotEmpty(cellValue)) {
                                                if (isOutputshow) {
                                                    if (cellValue.endsWith(" : "))
                                                        cellValue = cellValue.replace(" : ", "");
                                                    groupSheet.getRange(cellRange).setValue(StringUtils.isNotEmpty(cellValue) ? cellValue + "" + value : value);
                                                }
                                            }
                                            continue;

                                        }


                                    } else {
                                        // Non-grouping columns write the label, followed by the
                                        // value when it is to be shown.
                                        if (cellValue != null) {
                                            boolean alreadyExists = false;
                                            if (!alreadyExists) {
                                                String cellData = "";
                                                if (isOutputshow) {
                                                    cellData = cellValue + value;
                                                } else {
                                                    cellData = cellValue;
                                                }
                                                groupSheet.getRange(cellRange).setValue(cellData);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                logger.error("Unknown error when creating EXCEL file. Stopping further processing. Exception ", e);
                            }
                        }
                    }
                }

            });
        } catch (DataSourceConnectionFailedException e) {
            logger.error("DataSourceConnectionFailedException Error occurred while inserting date  : {}", e);
        } catch (SQLException e) {
            logger.error("SQLException lError occurred while inserting date  : {}", e);
        }
    }

    /**
     * Turns a summary name into a label word: AVG in any case gives Average, otherwise the first
     * letter is upper-cased and the rest kept, e.g. sum gives Sum and COUNT stays COUNT; null or
     * empty is returned unchanged.
     */
    private String getAggr(String aggregation) {

        if (aggregation != null && !aggregation.isEmpty()) {
            if ("AVG".equals(aggregation.toUpperCase()))
                return "Average";
            else
                return aggregation.substring(0, 1).toUpperCase() + aggregation.substring(1);
        } else
            return aggregation;
    }

    /**
     * Value formatting for cells that stay typed: numbers are rounded and parsed back to a Number
     * rather than returned as text.
     */
    private Object getValueFormat(Object value, ColumnProperties foundColumn, String summary, boolean shouldFormat) {
        return getDisplayFormat(value, foundColumn, summary, shouldFormat, false);
    }

    /**
     * Formats a cell or total value by data type and summary. Null with a null-display text
     * returns that text prefixed by an apostrophe; DATE and DATETIME columns go through
     * getDateValue; counts return unchanged; numbers use the Excel format, or the Java format when
     * the Excel one contains %, or # for INTEGER and #,##0.00 otherwise. With totalDisplay the
     * formatted text is returned, else it is parsed back, e.g. 1234.567 with #,##0.00 gives
     * "1,234.57" or 1234.57. Other values, and any failure, return the input as is.
     */
    private Object getDisplayFormat(Object value, ColumnProperties foundColumn, String summary, boolean shouldFormat, boolean totalDisplay) {
        try {
            if (value == null && StringUtils.isNotBlank(foundColumn.getNullDisplay())) {
                return "\'" + foundColumn.getNullDisplay();
            }

            if ("DATE".equals(foundColumn.getDataType())
                    || "DATETIME".equals(foundColumn.getDataType())) {
                return getDateValue(foundColumn, value, shouldFormat);
            } else if (("COUNT".equalsIgnoreCase(summary) || "COUNT".equalsIgnoreCase(foundColumn.getAggregation()))
                    || ("COUNT_DISTINCT".equalsIgnoreCase(summary) || "COUNT_DISTINCT".equalsIgnoreCase(foundColumn.getAggregation()))) {
                return value;
            } else if (value instanceof Date && summary != null)
                return "COUNT".equalsIgnoreCase(summary) ? value : getDateValue(foundColumn, value, shouldFormat);
            else if (value instanceof Number) {
                String format = null;
                if (foundColumn.getFormat() != null && !StringUtils.isBlank(foundColumn.getFormat())) {
                    if (foundColumn.getFormat().contains("%"))
                        format = foundColumn.getJavaformat();
                    else
                        format = foundColumn.getFormat();

                } else {
                    if ("INTEGER".equals(foundColumn.getDataType())) {
                        format = "#";
                    } else {
                        format = "#,##0.00";
                    }
                }

                DecimalFormat decimalFormat = new DecimalFormat(format);
                // HALF_UP rounding, e.g. 2.5 with format # gives 3 instead of the DecimalFormat
                // default HALF_EVEN result 2.
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                try {
                    if (totalDisplay) {
                        value = decimalFormat.format(value);
                    } else {
                        value = decimalFormat.parseObject(decimalFormat
                                .format(value));
                    }
                } catch (ParseException e) {
                    // When parsing fails the formatted text is used instead, so the cell gets
                    // text.
                    value = decimalFormat.format(value);
                    logger.error("EATEN : Error while parsing integer value with default format #. counldn't parse, so continuing  ", e);

                }


            }
        } catch (Exception e) {
            logger.error("EATEN : Error {}", e.toString());
        }

        return value;
    }


    /**
     * Formats a java.util.Date with the column's Java pattern. Returns null when the column is
     * null, has no Excel format, or the value is not a Date, since the cast then throws and the
     * error is logged. Callers such as writeTotalRecords treat null as not formatted and fall back
     * to number formatting.
     */
    private String getFormattedDate(ColumnProperties column, Object value) {
        String targetTaskDate;
        try {
            if (!StringUtils.isNotBlank(column.getFormat()))
                return null;
            // SimpleDateFormat uses the Java pattern, not the Excel format whose presence was
            // checked above.
            DateFormat targetFormat = new SimpleDateFormat(column.getJavaformat());
            targetTaskDate = targetFormat.format((java.util.Date) value);
            return targetTaskDate;
        } catch (Exception e) {
            logger.error("Error occurred while formatting date : " + e);
        }
        return null;
    }

    /**
     * Converts a value of a DATE or DATETIME column. DATETIME: LocalDateTime is used directly,
     * Long is returned untouched, anything else is cast to Timestamp; the result is formatted text
     * when a pattern applies, else LocalDateTime. DATE: LocalDateTime becomes an unformatted
     * LocalDate, Long is returned untouched, any java.util.Date becomes a LocalDate, formatted
     * when a pattern applies. Null values, other column types and failed casts give null.
     */
    private Object getDateValue(ColumnProperties foundColumn, Object value, boolean shouldFormat) {

        if ("DATE".equals(foundColumn.getDataType())
                || "DATETIME".equals(foundColumn.getDataType())) {
            DateTimeFormatter formatter = null;
            // shouldFormat false leaves the formatter null, so callers get date objects instead of
            // text.
            if (shouldFormat && StringUtils.isNotBlank(foundColumn.getJavaformat())) {
                formatter = DateTimeFormatter.ofPattern(foundColumn
                        .getJavaformat());
            }
            try {
                if ("DATETIME".equals(foundColumn.getDataType())) {
                    if (value != null) {
                        LocalDateTime datetimeValue;
                        if (value instanceof LocalDateTime) {
                            datetimeValue = (LocalDateTime) value;
                            return formatter != null ? formatter
                                    .format(datetimeValue) : datetimeValue;
                        } else if (value instanceof Long)
                            return value;

                        Timestamp ts = (Timestamp) value;
                        datetimeValue = ts.toLocalDateTime();

                        return formatter != null ? formatter
                                .format(datetimeValue) : datetimeValue;
                    }
                } else if ("DATE".equals(foundColumn.getDataType())) {
                    if (value != null) {
                        LocalDate datetimeValue;
                        if (value instanceof LocalDateTime) {
                            datetimeValue = ((LocalDateTime) value).toLocalDate();
                            return datetimeValue;
                        } else if (value instanceof Long)
                            return value;

                        Timestamp ts = new Timestamp(((java.util.Date) value).getTime());

                        datetimeValue = ts.toLocalDateTime().toLocalDate();
                        if (formatter == null)
                            return datetimeValue;
                        else
                            return datetimeValue.format(formatter);
                    }
                }
            } catch (Exception ex) {
                logger.error("{} has null value , so skipping due to error: {}", foundColumn.getDataType(), ex);
            }
        }
        return null;
    }

    /**
     * The used range's row count, which callers use as the index of the row after current output.
     */
    private int getRowCount(IWorksheet groupSheet) {
        IRange usedrange = groupSheet.getUsedRange();
        return usedrange.getRows().getCount();
    }

    /**
     * Builds the SELECT for the grouping recursion: for a group level, DISTINCT COLn ordered by
     * the group's sort when it has one; for detail rows, every visible column in colsProperties
     * order, e.g. positions 0, 2 and 3 give SELECT COL0,COL2,COL3 FROM tbl followed by the WHERE
     * clause. An empty column list selects *. When isGroup is true grp must be non-null, since its
     * sort is read.
     */
    private String getQuery(ColumnProperties grp,
                            Map<String, ColumnProperties> where, List<ColumnProperties> colsProperties, String tableName, boolean isGroup) {
        String fields = null;
        if (isGroup) {
            if (grp != null) {
                // DISTINCT yields one row per group value, with all null values forming a single
                // row.
                fields = "DISTINCT COL" + grp.getColumnPosition();
            } else {
                fields = " * ";
            }
        } else {

            StringBuilder query = new StringBuilder();
            int noofColumns = colsProperties.size() - 1;
            int colPos = 0;
            for (ColumnProperties props : colsProperties) {

                query.append("COL" + props.getColumnPosition());
                // A comma follows every column except the last.
                if (colPos != noofColumns)
                    query.append(",");
                colPos++;
            }

            // noofColumns is the size minus one, so -1 means there are no visible columns.
            if (noofColumns < 0) {
                fields = " * ";
            } else {
                fields = query.toString();
            }

        }
        if (isGroup && grp.getSort() != null)
            return "SELECT " + fields + " FROM " + tableName + " "
                    + getWhereCondition(where) + getOrderby(grp);
        else
            return "SELECT " + fields + " FROM " + tableName + " "
                    + getWhereCondition(where);
    }

    /**
     * Example: position 2 with sort ASC NULLS LAST gives ORDER BY COL2 ASC NULLS LAST.
     */
    private String getOrderby(ColumnProperties grp) {
        StringBuilder query = new StringBuilder();
        query.append(" ORDER BY ");
        query.append("COL" + grp.getColumnPosition() + " " + grp.getSort());
        return query.toString();
    }

    /**
     * Joins one condition per filter entry with AND: the column's operator when set (IS NULL
     * constraints), COLn IS NULL for a null group value, otherwise COLn=? for a bound parameter.
     * Example: COL0 with value East and COL2 with operator IS NULL give WHERE COL0=? AND COL2 IS
     * NULL, in map iteration order. A null or empty map gives an empty string.
     */
    private String getWhereCondition(Map<String, ColumnProperties> where) {
        if (where != null && where.size() > 0) {
            StringBuilder query = new StringBuilder();
            query.append(" WHERE ");
            int wherePos = 0;
            int totalCount = where.size();
            for (Map.Entry cols : where.entrySet()) {
                ColumnProperties cVal = (ColumnProperties) cols.getValue();
                if (cVal.getOperator() != null) {
                    query.append("COL" + cVal.getColumnPosition() + " " + cVal.getOperator());
                } else {
                    if (cVal.getValue() == null) {
                        query.append("COL" + cVal.getColumnPosition() + " IS NULL");
                    } else
                        query.append("COL" + cVal.getColumnPosition() + "=?");
                }

                // Returns as soon as the last entry is appended, so no trailing AND is left.
                if (wherePos == totalCount - 1)
                    return query.toString();
                query.append(" AND ");
                wherePos = wherePos + 1;
            }
        } else
            return "";
        return "";
    }

    /**
     * Looks for a cell whose text is exactly ${key} and returns it as =Sheet!A1, the same form as
     * a name's RefersTo, or null when absent. Indexes start at the used range's top-left cell.
     */
    private String findRange(String findValue, IWorksheet worksheet) {
        // row starts at the used range's first row and advances per data row; col is reset to the
        // used range's first column at each row, so both track the sheet position of rec.
        int row = worksheet.getUsedRange().getRow(), col = 0;
        // Reads the whole used range as a row-major array of cell values.
        Object[][] data = (Object[][]) worksheet.getRange(getActualCellRange(worksheet.getUsedRange().toString())).getValue();
        for (Object[] root : data) {
            col = worksheet.getUsedRange().getColumn();
            for (Object rec : root) {
                if (rec != null && ("${" + findValue + "}").equals(rec)) {
                    logger.debug("Found Cell for {} at {}", findValue, CellInfo.CellIndexToName(row, col));
                    return "=" + worksheet.getName() + "!" + CellInfo.CellIndexToName(row, col);
                }
                col++;
            }
            row++;
        }

        return null;
    }

    /**
     * Drops everything up to the first '!', e.g. =ReportOutput!$B$2 gives $B$2; a range without
     * '!' comes back whole because indexOf returns -1, and null stays null.
     */
    private String getActualCellRange(String range) {
        if (range == null) {
            return null;
        } else {
            return range.substring(range.indexOf("!") + 1, range.length());
        }
    }

    /**
     * Takes the text between the first character and the first '!', e.g. =Summary!$A$5 gives
     * Summary; it expects a leading = and throws StringIndexOutOfBoundsException when there is no
     * '!'.
     */
    private String getRangeSheetName(String range) {
        return range.substring(1, range.indexOf("!"));
    }
}
