/*
 * Builds an XLSX export of a client query with the YARG reporting engine. generateOutput first has
 * generateReportTemplate adapt a bundled workbook to the number of selected columns, adding
 * placeholder cells and the named ranges that the bands bind to. It then defines a band tree whose
 * header band is fed by inline Groovy and whose table band is fed by a custom SQL-type loader.
 * That loader ignores the query text and fetches rows from QueryResultService for the model passed
 * in the run params, so the model must be set as the clientQueryModel run parameter before
 * runReport is called.
 */
package com.mivirel.reporting.services.cuba;

import com.haulmont.yarg.formatters.factory.DefaultFormatterFactory;
import com.haulmont.yarg.loaders.ReportDataLoader;
import com.haulmont.yarg.loaders.factory.DefaultLoaderFactory;
import com.haulmont.yarg.loaders.impl.GroovyDataLoader;
import com.haulmont.yarg.loaders.impl.JsonDataLoader;
import com.haulmont.yarg.reporting.Reporting;
import com.haulmont.yarg.reporting.RunParams;
import com.haulmont.yarg.structure.BandData;
import com.haulmont.yarg.structure.BandOrientation;
import com.haulmont.yarg.structure.ReportBand;
import com.haulmont.yarg.structure.ReportOutputType;
import com.haulmont.yarg.structure.ReportQuery;
import com.haulmont.yarg.structure.ReportTemplate;
import com.haulmont.yarg.structure.impl.BandBuilder;
import com.haulmont.yarg.structure.impl.ReportImpl;
import com.haulmont.yarg.structure.impl.ReportTemplateImpl;
import com.haulmont.yarg.util.groovy.DefaultScriptingImpl;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean, so queryResultService is injected; the anonymous SQL loader below depends on it
 * being set.
 */
@Component
public class CubaReportService {

    /**
     * The operational reportgenerator only supports excel export
     */
    private static final String HTML_TEMPLATE = "templates/operational_table.html";

    /**
     * Classpath workbook adapted per request: the row holding a cell with the text TABLE_DATA
     * becomes the data row, and without such a cell row 0 is used.
     */
    private static final String EXCEL_TEMPLATE = "templates/operational_table.xlsx";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Source of table rows for the export; called once per tabledata band load.
     */
    @Autowired
    private QueryResultService queryResultService;

    // Escapes a value for use inside a single-quoted Groovy string literal
    private static String escapeGroovy(String value) {
        // Null is passed through unchanged, and string concatenation in the callers then writes it
        // as the text null.
        if (value == null) return null;
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; for example a'b becomes a\'b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds a Groovy list literal of one-entry maps, one per selection in order. For example,
     * selections Region and It's yield [['tableheader' : 'Region'],['tableheader' : 'It\'s']], and
     * an empty selection list yields [].
     */
    private String getHeaderData(ClientQueryModel clientQueryModel) {
        String header = "[";

        int index = 0;
        for (ClientSelection selection: clientQueryModel.getSelections()) {
            // The comma goes before the second and later entries only, so the literal has no
            // trailing comma.
            if (index > 0) header += ",";
            header += "['tableheader' : '" + escapeGroovy(selection.getName()) + "']";
            index++;
        }
        header += "]";
        return header;
    }

    public void generateOutput(String reportName, ClientQueryModel clientQueryModel, String outputType, OutputStream outputStream) throws OrbitMetadataException, QueryExecutorCreationException, DataSourceConnectionFailedException, IOException {
        InputStream inputStream = null;
        try {
            // The comparison is exact and case-sensitive, so only the string XLSX reaches the
            // report run below.
            if ("XLSX".equals(outputType))  {
                BandBuilder bandBuilder = new BandBuilder();
                bandBuilder = new BandBuilder();
                bandBuilder.name("space").orientation(BandOrientation.HORIZONTAL).build();
                // The header query runs as Groovy and returns one row whose reportname field is
                // the escaped report name followed by a space; escaping keeps a quote in the name
                // from ending the literal early.
                ReportBand head = bandBuilder.name("header")
                        .query("headerData","return [['reportname':'" + escapeGroovy(reportName) + " ']]","groovy")
                        .orientation(BandOrientation.HORIZONTAL)
                        .build();

                // The list produced by getHeaderData is returned by an inline Groovy script,
                // giving one row per selected column.
                bandBuilder.name("tableheader")
                        .query("Data_set_1","return " + getHeaderData(clientQueryModel),"groovy")
                        .orientation(BandOrientation.VERTICAL)
                        .build();

                // The text select is never parsed: sql-type queries are routed to the anonymous
                // loader set below, which takes its rows from the query model instead.
                ReportBand tabledata = bandBuilder.name("tabledata")
                        .query("mainQuery","select","sql")
                        .orientation(BandOrientation.HORIZONTAL)
                        .build();

                // Root holds the header and tabledata bands in that order; their names match the
                // named ranges header and tabledata that generateReportTemplate writes, and the
                // xlsx formatter places each band through the range of the same name.
                ReportBand root = bandBuilder
                        .name("Root")
                        .child(head)
                        .child(tabledata)
                        .build();

                //Template for the report
                Map<String, ReportTemplate> map = new HashMap<>();
                ResourceLoader loader = new ResourceLoader(EXCEL_TEMPLATE);
                // The template stream is closed in the finally block whether or not the run
                // succeeds.
                inputStream =  loader.getResource();
                ByteArrayOutputStream template = generateReportTemplate(inputStream,clientQueryModel);
                // The edited bytes are wrapped in a fresh in-memory stream; DEFAULT is the
                // template code used when the run params name no template.
                map.put("DEFAULT",
                        new ReportTemplateImpl("DEFAULT", "output.xlsx", "",
                                new ByteArrayInputStream(template.toByteArray()), ReportOutputType.xlsx));

                // No report parameters or field formats are declared; the model reaches the loader
                // only as a run param.
                ReportImpl report = new ReportImpl("ExportToExcel", map, root, new ArrayList<>(), new ArrayList<>());

                //output the report
                Reporting reporting = new Reporting();
                reporting.setFormatterFactory(new DefaultFormatterFactory());
                // The Groovy and JSON slots use the stock loaders; only the SQL slot is replaced,
                // which is what routes the tabledata query to QueryResultService.
                reporting.setLoaderFactory(new DefaultLoaderFactory()
                        .setGroovyDataLoader(new GroovyDataLoader(new DefaultScriptingImpl()))
                        .setJsonDataLoader(new JsonDataLoader())
                        .setSqlDataLoader(new ReportDataLoader() {
                            // Rows come from the query result service for the model in the run
                            // params. Any of the listed query exceptions is rethrown, so the export
                            // fails instead of writing no rows.
                            @Override
                            public List<Map<String, Object>> loadData(ReportQuery reportQuery, BandData parentBand, Map<String, Object> params) {
                                logger.debug("bandName=>{},queryName=>{}", parentBand.getName(), reportQuery.getName());
                                List<Map<String, Object>> resultMap;
                                try {
                                    // Read back from the run param set when runReport is called
                                    // below.
                                    ClientQueryModel clientQueryModel = (ClientQueryModel) params.get("clientQueryModel");
                                    OrbitQueryResult result = queryResultService.getQueryResult(clientQueryModel);
                                    resultMap = result.getRowMap();
                                    logger.debug("Returning result to template.");
                                    return resultMap;
                                } catch (DataSourceConnectionFailedException | OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException e) {
                                    logger.error("Failed to load data for band {}", parentBand.getName(), e);
                                    throw new IllegalStateException("Failed to load data for band " + parentBand.getName(), e);
                                }
                            }
                        }));

                // The clientQueryModel entry set here is the one the SQL loader casts and queries.
                reporting.runReport(new RunParams(report).param("clientQueryModel",clientQueryModel), outputStream);
            } else if ("HTML".equals(outputType) || "PDF".equals(outputType) || "DOC".equals(outputType)) {
                new ResourceLoader(HTML_TEMPLATE);
            }
        } finally {
            // closeQuietly accepts null, so this also covers runs where the stream was never
            // opened.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Opens the template, merges a title block, writes one placeholder per selected column into
     * the data row and defines the header and tabledata names, returning the edited workbook as
     * bytes.
     */
    private ByteArrayOutputStream generateReportTemplate(InputStream genericTemplate, ClientQueryModel clientQueryModel) throws IOException {

        try {
            XSSFWorkbook workbook = new XSSFWorkbook(genericTemplate);
            XSSFSheet sheet = workbook.getSheetAt(0);
            // The selection count sets the merge width, the number of placeholders and the width
            // of both named ranges.
            int noOfColumns = clientQueryModel.getSelections().size();

            //Merge the title area across the selected columns
            sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, noOfColumns -1));

            // Range formulas use the active sheet's name while edits go to sheet 0, so they refer
            // to the same sheet when the template's active sheet is its first.
            String sheetName = workbook.getSheetName(workbook.getActiveSheetIndex());
            XSSFRow row = null;
            XSSFCell cell = null;
            int dataRowIndex = 0;

            int endColumns = 0;
            Iterator rowIterator = sheet.rowIterator();
            // Every cell of every row is checked, and a later TABLE_DATA match overwrites an
            // earlier one, so the last match wins.
            while (rowIterator.hasNext()) {
                Row rows = (Row) rowIterator.next();
                Iterator<Cell> cellIterator = rows.cellIterator();
                while (cellIterator.hasNext()) {
                    Cell rowCell = cellIterator.next();
                    if (rowCell.toString().equals("TABLE_DATA")) {
                        dataRowIndex = rows.getRowNum();
                    }
                }
            }

            String startCellColRef = "";
            String startCellRowRef = "";
            String endCellColRef = "";
            String endCellRowRef = "";
            String range = "";

            endColumns = 0;
            row = sheet.getRow(dataRowIndex);
            for (int i=0; i < noOfColumns; i++) {
                // Cells 0 to n-1 of the data row become ${COL0}, ${COL1} and so on, which the
                // formatter fills from tabledata row fields of those names.
                cell = row.createCell((short) i);
                cell.setCellValue("${COL"+i+"}");
                // Column width is sized to the placeholder text, not to the loaded data.
                sheet.autoSizeColumn(i);
                endColumns++;
            }

            startCellColRef = CellReference.convertNumToColString(0);
            startCellRowRef = ""+(row.getRowNum()+1);
            endCellColRef = CellReference.convertNumToColString(endColumns-1);
            endCellRowRef = ""+(row.getRowNum()+1);
            // Example: sheet Sheet1, data row index 4 and 3 columns give Sheet1!$A$5:$C$5; one is
            // added to the row index because A1-style row numbers start at 1.
            range = sheetName + "!" + "$" + startCellColRef + "$" + startCellRowRef + ":" + "$" + endCellColRef + "$" + endCellRowRef;
            XSSFName namedRange = workbook.createName();
            namedRange.setNameName("tabledata");
            namedRange.setRefersToFormula(range);

            startCellColRef = CellReference.convertNumToColString(0);
            startCellRowRef = "1";
            endCellColRef = CellReference.convertNumToColString(endColumns-1);
            endCellRowRef = "3";
            // The header range is fixed to rows 1 to 3 over the same columns, for example
            // Sheet1!$A$1:$C$3 for three columns, covering the merged title rows 1 and 2.
            range = sheetName + "!" + "$" + startCellColRef + "$" + startCellRowRef + ":" + "$" + endCellColRef + "$" + endCellRowRef;
            namedRange = workbook.createName();
            namedRange.setNameName("header");
            namedRange.setRefersToFormula(range);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Written to memory so the caller can hand the bytes to ReportTemplateImpl.
            workbook.write(output);
            return output;
        } catch (Exception e) {
            // Any exception, including POI runtime ones, is logged with its stack and replaced by
            // a plain IOException.
            logger.error("Failed to generate report template", e);
            throw new IOException("Failed to generate report template");
        }
    }
}
