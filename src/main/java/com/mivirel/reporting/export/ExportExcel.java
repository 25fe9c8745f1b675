/*
 * Writes query results into a GrapeCity Excel workbook, either from a JDBC ResultSet through
 * WriteExcel or from an in-memory list of row maps. The ResultSet path loads a workbook from a
 * given stream or from the bundled template. It then uses the workbook overload, which deletes the
 * raw-data sheet, takes the output sheet and calls fillSheet. processDashboardExcel writes a
 * result list at a given row and reports how many rows it used. Template streams the class opens
 * itself are closed in finally blocks.
 */
package com.mivirel.reporting.export;

import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.Workbook;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.export.grapecity.CreateYargTemplate;
import com.mivirel.reporting.export.grapecity.TemplateVariableType;
import com.mivirel.reporting.export.grapecity.UtilsExcel;
import com.mivirel.reporting.export.grapecity.WriteExcel;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportExcel {
    private final Logger logger = LoggerFactory.getLogger(ExportExcel.class);

    @Autowired
    private ResourceLoader resourceLoader;
    @Autowired
    private WriteExcel writeExcel;
    @Autowired
    private UtilsExcel utilsExcel;
    @Autowired
    private CreateYargTemplate yargTemplate;

    /**
     * Returns the number of sheet rows written, one header row plus one per result, so a caller
     * can place the next block below. For example, 3 results written from row 5 fill rows 5 to 8
     * and return 4. Any exception is logged and yields 0.
     */
    public int processDashboardExcel(Workbook sWorkbook, IWorksheet sSheet, List resultsList,
                                     ClientQueryModel clientQueryModel, int fromRow) {
        try {
            if (!fillSheet(sWorkbook, sSheet, null, null, clientQueryModel, resultsList, fromRow))
                return 0;

            return resultsList.size() + 1;
        } catch (Exception ex) {
            logger.error("Error when processDashboardExcel {}", ex);
        }
        return 0;
    }

    /**
     * Exceptions are logged and not rethrown, so a failed export only shows in the log.
     */
    public void process(ResultSet rs, OutputStream outputStream, ClientQueryModel clientQueryModel, InputStream inputExcel) {
        InputStream templateStream = null;
        try {
            String retuenPage = "";

            if (retuenPage != null && "pivot".equalsIgnoreCase(retuenPage)) {
                yargTemplate.generateAnalysisWorkbook(clientQueryModel);
            } else {
                if (inputExcel == null) {
                    resourceLoader.setFilePath("templates/new_excel_template.xlsx");
                    inputExcel = resourceLoader.getResource();
                    // Kept in a separate variable so that finally closes only the template stream
                    // opened here, never a stream the caller passed in.
                    templateStream = inputExcel;
                }
                Workbook sWorkbook = utilsExcel.getWorkbook(inputExcel);
                process(sWorkbook, rs, outputStream, clientQueryModel);
            }
        } catch (Exception ex) {
            logger.error("Error when process {}", ex);
        } finally {
            if (templateStream != null) {
                IOUtils.closeQuietly(templateStream);
            }
        }
    }

    /**
     * With a null workbook, the bundled template is loaded instead. Unlike the stream overload,
     * failures are rethrown as a RuntimeException after logging.
     */
    public boolean process(Workbook sWorkbook, ResultSet rs, OutputStream outputStream, ClientQueryModel clientQueryModel) {
        InputStream inputExcel = null;
        try {
            if (sWorkbook == null) {
                resourceLoader.setFilePath("templates/new_excel_template.xlsx");
                inputExcel = resourceLoader.getResource();
                sWorkbook = utilsExcel.getWorkbook(inputExcel);
            }

            // Removes the raw-data sheet if the workbook has one, then writes into the output
            // sheet; TemplateVariableType supplies both sheet keys.
            IWorksheet reportOutput = sWorkbook.getWorksheets().get(TemplateVariableType.SheetRawData.getValue());
            if (reportOutput != null)
                reportOutput.delete();
            reportOutput = sWorkbook.getWorksheets().get(TemplateVariableType.SheetOutput.getValue());

            // Passing a null result list makes fillSheet take the ResultSet path through
            // writeData.
            return fillSheet(sWorkbook, reportOutput, rs, outputStream, clientQueryModel, null, 0);
        } catch (Exception ex) {
            logger.error("Error when generating excel", ex);
            throw new RuntimeException("Error when generating excel. Error=> {}", ex);
        } finally {
            if (inputExcel != null) {
                IOUtils.closeQuietly(inputExcel);
            }
        }
    }

    /**
     * A given results list is written from fromRow: the visible column names, then one row per
     * result (a row map by the column aliases COL0, COL1 and so on). Otherwise delegates to
     * writeData with the last flag false. It either returns true or throws, so callers never see
     * false.
     */
    public boolean fillSheet(Workbook sWorkbook, IWorksheet sSheet, ResultSet rs, OutputStream outputStream, ClientQueryModel clientQueryModel, List resultsList,
                             int fromRow) {
        try {
            if (resultsList != null) {
                List<ClientSelection> selections = clientQueryModel.getSelections();
                // hideColumns records, for each selection, whether its properties map holds
                // Boolean.TRUE under "hdn". A missing map or any other value keeps the column
                // visible.
                boolean[] hideColumns = new boolean[selections.size()];
                int column = 0;
                for (int i = 0; i < selections.size(); i++) {
                    Map<String, Object> properties = selections.get(i).getProperties();
                    hideColumns[i] = properties != null && Boolean.TRUE.equals(properties.get("hdn"));
                    if (!hideColumns[i]) {
                        // column advances only for visible selections, so hidden ones leave no
                        // gap. With selections A, hidden B and C, the header puts A in column 0
                        // and C in column 1.
                        sSheet.getRange(fromRow, column++).setValue(selections.get(i).getName());
                    }
                }
                for (int row = 0; row < resultsList.size(); row++) {
                    Map result = (Map) resultsList.get(row);
                    column = 0;
                    for (int i = 0; i < selections.size(); i++) {
                        if (!hideColumns[i]) {
                            // Data rows start one below the header. The value for selection i is
                            // read from key "COL" + i using its original index, so C in the
                            // example above reads COL2 but lands in column 1.
                            sSheet.getRange(fromRow + 1 + row, column++).setValue(result.get("COL" + i));
                        }
                    }
                }
                return true;
            }
            writeExcel.writeData(sWorkbook, sSheet, rs, clientQueryModel, outputStream, false);
            logger.debug("excel cells generated successfully and workbook streaming started.");
            return true;
        } catch (Exception ex) {
            logger.error("Error when generating excel", ex);
            throw new RuntimeException("Error when generating excel. Error=> {}", ex);
        }
    }
}
