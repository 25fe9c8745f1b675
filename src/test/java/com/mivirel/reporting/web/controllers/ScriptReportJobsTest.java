/*
 * Runs script reports and a widget script through ScriptReportController, then checks the log,
 * output map and downloaded file each one gives back. One Python script, SCRIPT, serves the first
 * tests: it counts the lines of the file in ${DATA} and, when that placeholder is filled, of
 * ${IN}, and writes both counts to ${HTML}. Inputs are bound to placeholders by ScriptQuery
 * entries built with query(): either a query model over the fixture report, or a path to an
 * uploaded CSV. The last test saves a script report and runs it as a process through the job
 * support, to see each of its outputs completed.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.mivirel.reporting.JobRunSupport;
import com.mivirel.reporting.domain.metaobjects.report.script.ScriptBean;
import com.mivirel.reporting.domain.metaobjects.report.script.ScriptQuery;
import com.mivirel.reporting.dto.CustomWidgetDTO;
import com.mivirel.reporting.dto.FileUploadDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.job.ScriptReportRunJob;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * D13: upload a CSV, run a Python script report on it and on the report's query result, download the output the
 * script wrote; run a Python widget script on the widget's data. R is not installed here: its run reports the
 * failed start in the log, as the service does.
 */
class ScriptReportJobsTest extends JobRunSupport {

    /**
     * The script expects each placeholder to be replaced by a path. If ${IN} is left as written,
     * its text still starts with '$', so extra stays empty. The HTML gets the data row count
     * without the header line and the extra line count; the same data count is printed to the log.
     */
    private static final String SCRIPT = "rows = open(r'${DATA}').read().splitlines()\n"
            + "extra = open(r'${IN}').read().splitlines() if '${IN}'[0] != '$' else []\n"
            + "open(r'${HTML}', 'w').write('<p>%d %d</p>' % (len(rows) - 1, len(extra)))\n"
            + "print('rows', len(rows) - 1)\n";

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ScriptReportController controller;
    @Autowired
    private CustomWidgetController customWidgetController;
    @Autowired
    private ReportController reportController;

    @Test
    void runsAPythonScriptReportAndDownloadsItsOutput() throws Exception {
        signInAs(ADMIN);
        ReportOutputFixture fixture = ReportOutputFixture.get(context);
        // The upload is a commons-fileupload disk item holding a four-line CSV: the header A and
        // the values 1 to 3.
        FileItem item = new DiskFileItemFactory().createItem("fileContents", "text/csv", false, "in.csv");
        try (OutputStream out = item.getOutputStream()) {
            out.write("A\n1\n2\n3\n".getBytes(StandardCharsets.UTF_8));
        }
        FileUploadDTO upload = new FileUploadDTO();
        upload.setFileContents(new CommonsMultipartFile(item));
        upload.setReportId(fixture.reportId);
        // uploadCSV returns a result map whose path entry is where the CSV was stored; that path
        // becomes the IN input below.
        String csvPath = (String) controller.uploadCSV(upload, new BeanPropertyBindingResult(upload, "u"),
                new MockHttpServletRequest(), new MockHttpServletResponse()).getResult().get("path");

        ClientQueryModel model = new ClientQueryModel();
        model.setScriptBean(new ScriptBean());
        model.getScriptBean().setName("orders");
        model.getScriptBean().setScriptType("PYTHON");
        model.getScriptBean().setScriptLogic(SCRIPT);
        // DATA is fed from the fixture's query model; IN is a csv input whose sql field carries
        // the uploaded file's path.
        model.getScriptBean().getQueries().add(query("DATA", "orbitqe", null, fixture.query()));
        model.getScriptBean().getQueries().add(query("IN", "csv", csvPath, null));
        Map<String, Object> result = controller.runScriptReport(model, "orders");
        // Two data rows are expected in the log from the fixture query.
        assertThat((String) result.get("log")).contains("rows 2", "Script executed successfully");

        // The outputs map gives the written file name for each output placeholder; HTML is then
        // fetched by that name and its type.
        String fileName = ((Map<String, String>) result.get("outputs")).get("HTML");
        MockHttpServletResponse download = new MockHttpServletResponse();
        controller.downloadScriptReport(fileName, "html", download);
        // Worked out: 2 data rows from the query, and 4 lines from the upload, since
        // "A\n1\n2\n3\n" splits into four lines, the header included.
        assertThat(download.getContentAsString()).isEqualTo("<p>2 4</p>");

        // Only the type changes to R, so the same logic goes to Rscript, and the log must show the
        // start error naming that command.
        model.getScriptBean().setScriptType("R");
        assertThat((String) controller.runScriptReport(model, "orders").get("log"))
                .contains("Error while executing script=>[/usr/bin/Rscript");
    }

    @Test
    void runsAPythonWidgetScriptOnTheWidgetData() throws Exception {
        signInAs(ADMIN);
        ReportOutputFixture fixture = ReportOutputFixture.get(context);
        String name = "script widget " + UUID.randomUUID();
        CustomWidgetDTO widget = new CustomWidgetDTO();
        widget.setName(name);
        widget.setSourceLanguage("PYTHON");
        widget.setChartLibrary("matplotlib");
        widget.setCssCode("");
        // The widget's chart source is the same SCRIPT, so its log is checked for the same lines.
        widget.setChartSourceCode(SCRIPT);
        widget.setIconFileName("w.png");
        // The widget is saved with a one-byte icon file under the name set above.
        widget.setWidgetIcon(new MockMultipartFile("widgetIcon", "w.png", "image/png", new byte[] {1}));
        customWidgetController.saveCustomWidget(null, widget, new BeanPropertyBindingResult(widget, "w"));
        // The return of saveCustomWidget is not used; the new widget's id is found by its random
        // name in findAll.
        Long widgetId = customWidgetController.findAll().getRecords().stream().filter(w -> name.equals(w.getName()))
                .findFirst().orElseThrow().getId();

        // The widget script runs on the fixture query's data; with no IN input bound, extra stays
        // empty.
        Map<String, Object> result = controller.runWidgetScriptReport(fixture.query(), "orders", widgetId);
        assertThat((String) result.get("log")).contains("rows 2", "Script executed successfully");
    }

    @Test
    void reportsAPythonScriptThatFailsAsAnError() throws Exception {
        signInAs(ADMIN);
        ClientQueryModel model = new ClientQueryModel();
        model.setScriptBean(new ScriptBean());
        model.getScriptBean().setName("broken");
        model.getScriptBean().setScriptType("PYTHON");
        // The script prints before dividing by zero, so the log must hold the printed line and the
        // error but no success line.
        model.getScriptBean().setScriptLogic("print('started')\nprint(1 / 0)\n");
        assertThat((String) controller.runScriptReport(model, "broken").get("log"))
                .contains("started", "Error while executing script").doesNotContain("Script executed successfully");
    }

    @Test
    void aScheduledScriptReportCompletesEachOfItsOutputs() throws Exception {
        signInAs(ADMIN);
        ClientReport report = reportController.getReportDefinition(ReportOutputFixture.get(context).reportId,
                new MockHttpServletRequest());
        // The fixture definition is reused with its id cleared and a random name, then turned into
        // a script report.
        report.setReportId(null);
        report.setName("two outputs " + UUID.randomUUID());
        report.setReportType("script");
        report.setScriptBean(new ScriptBean());
        report.getScriptBean().setScriptType("PYTHON");
        // The script writes the HTML placeholder twice, and the run is expected to record two
        // outputs.
        report.getScriptBean().setScriptLogic("open(r'${HTML}', 'w').write('a')\nopen(r'${HTML}', 'w').write('b')\n");
        report.getScriptBean().getQueries().add(query("IN", "csv", "in.csv", null));
        // The process is built by the JobRunSupport helper for ScriptReportRunJob, then pointed at
        // the saved report's id.
        OrbitProcess run = orbitProcess(ScriptReportRunJob.class.getName(), "two-outputs", null);
        run.setReportId(reportController.saveReport(report, null, null).getReportId());

        // runNow runs the process; both of its outputs must end Completed with Success.
        assertThat(processService.getAllProcesseOutputs(runNow(run).getId()))
                .extracting(ScheduleOutput::getPhase, ScheduleOutput::getStatus)
                .containsExactly(tuple("Completed", "Success"), tuple("Completed", "Success"));
    }

    /**
     * Builds one script input: name is the placeholder it fills and type its source; sql carries a
     * file path for csv inputs and model a query model for orbitqe inputs, the unused one passed
     * as null.
     */
    private static ScriptQuery query(String name, String type, String sql, ClientQueryModel model) {
        ScriptQuery query = new ScriptQuery();
        query.setName(name);
        query.setType(type);
        query.setSql(sql);
        query.setClientQueryModel(model);
        return query;
    }
}
