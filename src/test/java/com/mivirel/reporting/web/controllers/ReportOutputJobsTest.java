/*
 * Drives the output side of saved reports by calling controllers and services directly as admin:
 * templates, immediate and background exports, publisher runs, public links, integration run ids
 * and dashboard rendering, plus one request over HTTP. Most tests save their own report on a
 * ReportFixture that is built during the first setup and kept in a static field, under names
 * prefixed with the fixture's name. A background export returns process ids. These are polled
 * through ProcessController until their status leaves RUNNING, and the output of the wanted type
 * is then downloaded. exported wraps that loop; two tests write it out themselves because they
 * expect failure or skip the status check. A test that damages data builds its own fixture, and
 * the test that clears the security context relies on the next setup signing in again.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.dto.GenerateLinkDTO;
import com.mivirel.reporting.dto.ReportIntegrationVO;
import com.mivirel.reporting.dto.TemplateDTO;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.publisher.model.DashboardModel;
import com.mivirel.reporting.publisher.model.ImageModel;
import com.mivirel.reporting.publisher.service.TemplateEngineService;
import com.mivirel.reporting.repositories.ReportOutputIntegrationRepository;
import com.mivirel.reporting.schedule.vo.OrbitProcessDetail;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.OrbitRestServerService;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.web.reporting.ReportAccessTypeData;
import com.mivirel.reporting.web.request.publiclink.ExportReportRequestDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.servlet.ModelAndView;

/** Output jobs of a saved report: templates, export, publisher, public links. */
class ReportOutputJobsTest extends OrbitApplicationTest {

    /**
     * Static because JUnit creates a new test instance for every method by default; the fixture
     * built in the first setup is reused by all later tests in the class.
     */
    private static ReportFixture fixture;

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ReportController reportController;
    @Autowired
    private ProcessController processController;
    @Autowired
    private PublisherReportController publisherReportController;
    @Autowired
    private PublisherRestController publisherRestController;
    @Autowired
    private OrbitRestServerService orbitRestServerService;
    @Autowired
    private PublicReportViewController publicReportViewController;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private TestRestTemplate restTemplate;
    @Autowired
    private OrbitIntegrationRestController integrationController;
    @Autowired
    private ReportOutputIntegrationRepository integrationRepository;
    @Autowired
    private UserService userService;
    @Autowired
    private TemplateEngineService templateEngineService;
    @Autowired
    private QueryResultService queryResultService;

    /**
     * One mock request per test instance, shared by every controller call within that test.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest();

    @BeforeEach
    void signInAndModel() throws Exception {
        // Signing in comes first because the fixture saves its objects through controllers. It
        // also restores admin after a test that cleared the security context.
        signInAs(ADMIN);
        if (fixture == null) {
            fixture = new ReportFixture(context);
        }
    }

    private List<Template> templates(Long reportId) {
        // Copies the records into a list so tests can index them and filter on them.
        return new ArrayList<>(reportController.getAllTemplates(reportId).getRecords());
    }

    /**
     * The file name is code when it already ends in ".docx" and otherwise code plus ".xlsx", so
     * "mine" becomes "mine.xlsx" and "word.docx" stays as it is. The size threshold 1 << 20 is
     * 1,048,576 bytes, below which commons-fileupload keeps the item in memory. The output type is
     * "XLSX" for every upload.
     */
    private static TemplateDTO upload(Long reportId, String code, byte[] contents) throws Exception {
        DiskFileItem file = new DiskFileItem("fileContents", "application/octet-stream", false,
                code.endsWith(".docx") ? code : code + ".xlsx", 1 << 20, null);
        file.getOutputStream().write(contents);
        TemplateDTO dto = new TemplateDTO();
        dto.setReportId(reportId);
        dto.setName(code);
        dto.setCode(code);
        dto.setType("ORBIT");
        dto.setOutputType("XLSX");
        dto.setFileContents(new CommonsMultipartFile(file));
        return dto;
    }

    /** D5: generate the default YARG template, upload another, make it default, download it, delete it. */
    @Test
    void managesReportOutputTemplates() throws Exception {
        Long reportId = fixture.saveReport(reportController, fixture.name + " templates", null);
        // Generates a default template for the report, which starts with none.
        reportController.generateDefualtYargTemplate(reportId);
        Template generated = reportController.getORBITTemplates(reportId).getRecords().iterator().next();
        // The generated workbook already names the report's REGION column.
        assertThat(ReportFixture.excelText(generated.getFileContents())).contains("REGION");

        TemplateDTO dto = upload(reportId, "mine", generated.getFileContents());
        // Uploads the generated bytes unchanged under the code "mine"; the new id comes back under
        // "templateId".
        Long uploaded = (Long) reportController.saveTemplate(dto, new BeanPropertyBindingResult(dto, "t"), request,
                new MockHttpServletResponse()).getResult().get("templateId");
        // A second upload with code "MINE" and a single byte of content must come back with an
        // "errors" entry instead of a template id.
        assertThat(reportController.saveTemplate(upload(reportId, "MINE", new byte[] { 1 }),
                new BeanPropertyBindingResult(dto, "t"), request, new MockHttpServletResponse()).getResult()).containsKey("errors");
        // The rejected upload added nothing: exactly the generated and the uploaded template
        // remain.
        assertThat(templates(reportId)).extracting(Template::getId).containsExactlyInAnyOrder(generated.getId(), uploaded);

        assertThat(reportController.makeDefaultTemplate(reportId, uploaded)).isTrue();
        // After the switch, the uploaded template is the only one flagged default; the generated
        // one lost its flag.
        assertThat(templates(reportId)).filteredOn(Template::getDefaultFlag).extracting(Template::getId)
                .containsExactly(uploaded);
        MockHttpServletResponse download = new MockHttpServletResponse();
        reportController.templateGetFileDownload(uploaded, download);
        // The download must match the uploaded bytes exactly, and those were the generated
        // template's bytes.
        assertThat(download.getContentAsByteArray()).isEqualTo(generated.getFileContents());

        TemplateDTO delete = new TemplateDTO();
        delete.setId(uploaded);
        assertThat(reportController.deleteTemplate(delete).getMessage()).isEqualTo("success");
        assertThat(templates(reportId)).extracting(Template::getId).containsExactly(generated.getId());
    }

    /** The file of the given type that a background export wrote, once the export and its outputs have succeeded. */
    private byte[] exported(List<Long> processIds, String type) throws Exception {
        String status = "RUNNING";
        for (long until = System.currentTimeMillis() + 60000; "RUNNING".equals(status)
                && System.currentTimeMillis() < until; status = processController.processCompletePolling(processIds.get(0))) {
            Thread.sleep(200);
        }
        assertThat(status).isEqualTo("success");
        MockHttpServletResponse file = new MockHttpServletResponse();
        processController.monitoringReportFileDownload(processController.getAllProcesseOutputs(processIds.get(0))
                .getRecords().stream().filter(o -> type.equals(o.getOutputType())).findFirst().orElseThrow()
                .getProcessId(), null, file, request);
        return file.getContentAsByteArray();
    }

    /**
     * D6: export a report to Excel at once, and in the background to Excel and through a Word template; export a
     * data report, its query model sent as the client sends it (JSON), to PDF and HTML.
     */
    @Test
    void exportsAReport() throws Exception {
        Long reportId = fixture.saveReport(reportController, fixture.name + " export", null);
        ClientQueryModel query = reportController.getReportDefinition(reportId, request).getClientQueryModel();
        MockHttpServletResponse now = new MockHttpServletResponse();
        // Writes the workbook straight into the response; the sheet must show the "Sales" title
        // next to both regions.
        reportController.exportReportCuba("Sales", objectMapper.writeValueAsString(query), "XLSX", now, new MockHttpSession());
        assertThat(ReportFixture.excelText(now.getContentAsByteArray())).contains("Sales", "North", "South");

        List<Long> processIds = processController.exportReport(reportId, fixture.name + " export", query, "XLSX", request);
        byte[] xlsx = exported(processIds, "XLSX");
        // Reads page 1 with a limit of 50, so the new export must be among the first 50 export
        // processes listed.
        ExtDirectStoreReadRequest read = new ExtDirectStoreReadRequest();
        read.setPage(1);
        read.setLimit(50);
        @SuppressWarnings("unchecked")
        List<OrbitProcessDetail> exports = (List<OrbitProcessDetail>) processController.getExportProcesses(read).get("records");
        assertThat(exports).extracting(OrbitProcessDetail::getProcessId).contains(processIds.get(0));
        assertThat(ReportFixture.excelText(xlsx)).contains("North", "South");

        // A one-row, two-cell Word table. The first cell's "##band=ReportData" marker names the
        // band, and ${COL0} and ${COL1} are its fields. The check below expects both regions and
        // the amount 20 in the filled document.
        XWPFDocument word = new XWPFDocument();
        XWPFTableRow row = word.createTable(1, 2).getRow(0);
        row.getCell(0).setText("##band=ReportData ${COL0}");
        row.getCell(1).setText("${COL1}");
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        word.write(docx);
        TemplateDTO dto = upload(reportId, "word.docx", docx.toByteArray());
        reportController.saveTemplate(dto, new BeanPropertyBindingResult(dto, "t"), request, new MockHttpServletResponse());
        // Before this upload the report had no template, so the first one listed is the Word
        // template.
        Long wordId = templates(reportId).get(0).getId();
        try (XWPFDocument out = new XWPFDocument(new ByteArrayInputStream(exported(processController
                .exportReportWithTemplate(reportId, "Sales", query, "DOCX", wordId, request), "DOCX")))) {
            assertThat(new XWPFWordExtractor(out).getText()).contains("North", "South", "20");
        }

        ClientReport data = fixture.report(fixture.name + " data", "REGION", "AMOUNT");
        data.setReportType("oper");
        Long dataId = reportController.saveReport(data, null, null).getReportId();
        // The model is written to JSON and read back separately for the PDF and the HTML export,
        // so each export gets a newly deserialized copy, as a client would send it.
        String json = objectMapper.writeValueAsString(reportController.getReportDefinition(dataId, request).getClientQueryModel());
        try (PDDocument pdf = PDDocument.load(exported(processController.exportReport(dataId, "Data",
                objectMapper.readValue(json, ClientQueryModel.class), "PDF", request), "PDF"))) {
            assertThat(new PDFTextStripper().getText(pdf)).contains("North", "South");
        }
        assertThat(new String(exported(processController.exportReport(dataId, "Data",
                objectMapper.readValue(json, ClientQueryModel.class), "HTML", request), "HTML"), StandardCharsets.UTF_8))
                .contains("North", "South");
    }

    /** A data report with a grand total whose only visible column is REGION (AMOUNT hidden) exports its rows to Excel. */
    @Test
    void exportsAGrandTotalDataReportWithOneVisibleColumn() throws Exception {
        ClientReport data = fixture.report(fixture.name + " one visible", "REGION", "AMOUNT");
        data.setReportType("oper");
        Long reportId = reportController.saveReport(data, null, null).getReportId();
        ClientQueryModel query = reportController.getReportDefinition(reportId, request).getClientQueryModel();
        // The selections keep the order passed to report, so the first is REGION, marked "grntl",
        // and the second is AMOUNT, marked "hdn".
        query.getSelections().get(0).getProperties().put("grntl", true);
        query.getSelections().get(1).getProperties().put("hdn", true);
        String json = objectMapper.writeValueAsString(query);
        byte[] xlsx = exported(processController.exportReport(reportId, "One visible",
                objectMapper.readValue(json, ClientQueryModel.class), "XLSX", request), "XLSX");
        assertThat(ReportFixture.excelText(xlsx)).contains("North", "South");
    }

    /** D7: with no separate publisher node this node publishes the report into its template; download the file. */
    @Test
    void publishesAPixelPerfectReport() throws Exception {
        Long reportId = fixture.saveReport(reportController, fixture.name + " publish", null);
        reportController.generateDefualtYargTemplate(reportId);
        Long templateId = templates(reportId).get(0).getId();
        ClientQueryModel query = reportController.getReportDefinition(reportId, request).getClientQueryModel();

        // The publisher run returns a file name, which the download call then uses to find the
        // rendered workbook.
        String fileName = publisherReportController.runPublisherReport(query, "Sales", templateId, "xlsx");
        MockHttpServletResponse file = new MockHttpServletResponse();
        publisherReportController.downloadPublisherReport(fileName, "xlsx", file);
        assertThat(ReportFixture.excelText(file.getContentAsByteArray())).contains("North", "South");

        // the publisher node's own endpoint renders a run that a web node stored in the shared database
        Long runId = orbitRestServerService.getRunId(query, null, templateId, "xlsx", null);
        String nodeFile = publisherRestController.generateReport(runId, request, new MockHttpServletResponse(),
                new BeanPropertyBindingResult(runId, "runId"));
        MockHttpServletResponse nodeDownload = new MockHttpServletResponse();
        publisherReportController.downloadPublisherReport(nodeFile, "xlsx", nodeDownload);
        assertThat(ReportFixture.excelText(nodeDownload.getContentAsByteArray())).contains("North", "South");
    }

    /** A report whose query fails to run is neither exported through its template nor at once as if it had no rows. */
    @Test
    void failsAReportWhoseQueryFails() throws Exception {
        // A separate fixture, because the table dropped below would otherwise break the shared
        // one. Its name is both the H2 database name and the schema holding SALES.
        ReportFixture broken = new ReportFixture(context);
        Long reportId = broken.saveReport(reportController, broken.name + " broken", null);
        reportController.generateDefualtYargTemplate(reportId);
        Long templateId = templates(reportId).get(0).getId();
        ClientQueryModel query = reportController.getReportDefinition(reportId, request).getClientQueryModel();
        // Connects by name to the fixture's in-memory database, which is still alive. The table is
        // dropped only after the report, its template and its query are in place, so running the
        // query is the only step that fails.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:" + broken.name, "sa", "");
                Statement st = db.createStatement()) {
            st.execute("drop table " + broken.name + ".SALES");
        }

        Long processId = processController.exportReportWithTemplate(reportId, "Sales", query, "XLSX", templateId, request)
                .get(0);
        String status = "RUNNING";
        for (long until = System.currentTimeMillis() + 60000; "RUNNING".equals(status)
                && System.currentTimeMillis() < until; status = processController.processCompletePolling(processId)) {
            Thread.sleep(200);
        }
        // The process must have finished, so a 60 s timeout still fails the test, and it must not
        // have finished with "success".
        assertThat(status).isNotIn("RUNNING", "success");
        // The immediate export must throw, not write a workbook with no rows.
        assertThatThrownBy(() -> reportController.exportReportCuba("Sales", objectMapper.writeValueAsString(query),
                "XLSX", new MockHttpServletResponse(), new MockHttpSession()));
    }

    /** The prompt values a publisher report hands on in Oracle format: a date prompt in another format goes empty. */
    @Test
    void handsOnPromptValuesWithADateInAnotherFormat() {
        ClientQueryModel query = fixture.query("REGION", "AMOUNT");
        // Each row is {parameter name, datatype, value}. Each prompt gets a constraint whose bare
        // selection carries only the "datatype" property, plus a parameter with the same name.
        // "05/01/2024" must come out as "" and "North" unchanged.
        for (String[] prompt : new String[][] { { "day", "DATE", "05/01/2024" }, { "region", "STRING", "North" } }) {
            ClientSelection selection = new ClientSelection();
            selection.getProperties().put("datatype", prompt[1]);
            ClientConstraint constraint = new ClientConstraint();
            constraint.setClientSelection(selection);
            constraint.setOperator("=");
            constraint.setValue(prompt[2]);
            constraint.setValueType(3);
            constraint.setParameterName(prompt[0]);
            query.getConstraints().add(constraint);
            ClientParameter parameter = new ClientParameter();
            parameter.setName(prompt[0]);
            query.getParameters().add(parameter);
        }
        assertThat(queryResultService.getParametersInOracleFormat(query)).containsEntry("day", "")
                .containsEntry("region", "North");
    }

    /** D8: generate and save a public link; an anonymous visitor opens the report page and exports it. */
    @Test
    void sharesAReportByPublicLink() throws Exception {
        Long reportId = fixture.saveReport(reportController, fixture.name + " shared", null);
        GenerateLinkDTO link = new GenerateLinkDTO();
        link.setReportId(reportId);
        link.setLinkType(1);
        link.setLinkAccessType(1);
        // The returned DTO carries the token, a link to the public report page with that token,
        // and an embed script that contains it.
        link = reportController.generateLink(link, request);
        assertThat(link.getLink()).contains("/web/public/report?token=" + link.getToken());
        assertThat(link.getScript()).contains(link.getToken());
        // Publishes and stores the link, so the token resolves for the anonymous calls below.
        reportController.publishLinkAndSave(link, request);

        // Later calls run with no signed-in user; the next test's setup signs admin in again.
        SecurityContextHolder.clearContext();
        ModelAndView page = publicReportViewController.viewReportWithoutReportParameters(Map.of("token", link.getToken()));
        assertThat(page.getViewName()).isEqualTo("reporting");
        assertThat(((ReportAccessTypeData) page.getModel().get("accessTypeData")).getReportId()).isEqualTo(reportId);
        // An unknown token gets the "invalid-token" view rather than an exception.
        assertThat(publicReportViewController.viewReportWithoutReportParameters(Map.of("token", "none")).getViewName())
                .isEqualTo("invalid-token");

        ExportReportRequestDTO export = new ExportReportRequestDTO();
        export.setReportId(reportId);
        export.setReportName("Sales");
        // The shared fixture's query model is sent as JSON, the way the public page posts it.
        export.setQueryModel(objectMapper.writeValueAsString(fixture.query("REGION", "AMOUNT")));
        MockHttpServletResponse file = new MockHttpServletResponse();
        reportController.exportReportFromPublicLink(export, file,
                new MockHttpServletRequest("POST", "/web/public/exportReportFromPublicLink"), new MockHttpSession());
        assertThat(ReportFixture.excelText(file.getContentAsByteArray())).contains("North", "South");

        // over HTTP the public page stays behind the licence check
        assertThat(restTemplate.getForEntity("/web/public/report?token=" + link.getToken(), String.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    /**
     * A report with a yes/no and a whole-number parameter: a link made with the current values carries the yes/no
     * value, and a caller hands in a whole number beyond the int range under a run id.
     */
    @Test
    void takesYesNoAndLargeWholeNumberParameterValues() throws Exception {
        ClientReport report = fixture.report(fixture.name + " flagged", "REGION", "AMOUNT");
        ClientParameter flag = new ClientParameter();
        flag.setName("flag");
        flag.setType(DataType.BOOLEAN);
        flag.setComponentType("checkbox");
        ClientParameter minId = new ClientParameter();
        minId.setName("minId");
        minId.setType(DataType.INTEGER);
        minId.setComponentType("textfield");
        // Both parameters are added to the model before saving, so the saved report knows them
        // when the link and the run id are built.
        report.getClientQueryModel().getParameters().addAll(List.of(flag, minId));
        Long reportId = reportController.saveReport(report, null, null).getReportId();

        GenerateLinkDTO link = new GenerateLinkDTO();
        link.setReportId(reportId);
        link.setLinkType(1);
        link.setLinkAccessType(1);
        link.setIncludeCurrParamValues(true);
        link.setParameterValues(Map.of("flag", true));
        // The current value false/true of the yes/no parameter is appended as "&flag=true", after
        // the parts the link already has.
        assertThat(reportController.generateLink(link, request).getLink()).contains("&flag=true");

        ReportIntegrationVO vo = new ReportIntegrationVO();
        // An access token for the signed-in admin and this report, tagged "api", authorises the
        // integration call.
        vo.setToken(userService.createAccessToken(SecurityUtils.loggedInUser(), reportId, false, null, "api").getToken());
        // 3000000000 is above Integer.MAX_VALUE (2147483647). containsEntry compares with equals,
        // so the check below passes only if the stored value is the Long 3000000000, not an
        // Integer or a cut-down number.
        vo.setParameters(Map.of("minId", 3000000000L));
        String runId = integrationController.createRunIdAndPopulateParams(vo, new BeanPropertyBindingResult(vo, "vo"),
                new MockHttpServletRequest(), new MockHttpServletResponse());
        assertThat(integrationRepository.findOneByRunId(runId)).isNotNull();
        assertThat(integrationRepository.findOneByRunId(runId).getOutputParameters()).containsEntry("minId", 3000000000L);
    }

    /** A report run whose only output is TABULAR writes the report's rows as its JSON output. */
    @Test
    void runsAReportToATabularOutputAlone() throws Exception {
        Long reportId = fixture.saveReport(reportController, fixture.name + " tabular", null);
        ClientQueryModel query = reportController.getReportDefinition(reportId, request).getClientQueryModel();
        // TABULAR is the only output requested, so the process id is also the id used for the
        // download.
        Long processId = processController.exportReport(reportId, "Tabular", query, "TABULAR", request).get(0);
        // Waits for the status to leave "RUNNING", for at most 60 s, without asserting the final
        // status; the content check below is what fails if the run did not produce rows.
        for (long until = System.currentTimeMillis() + 60000; "RUNNING".equals(processController
                .processCompletePolling(processId)) && System.currentTimeMillis() < until;) {
            Thread.sleep(200);
        }
        MockHttpServletResponse file = new MockHttpServletResponse();
        processController.monitoringReportFileDownload(processId, null, file, request);
        assertThat(file.getContentAsString()).contains("North", "South");
    }

    /** A report exported through its template from a public link arrives in the response. */
    @Test
    void exportsAReportThroughItsTemplateFromAPublicLink() throws Exception {
        Long reportId = fixture.saveReport(reportController, fixture.name + " link template", null);
        reportController.generateDefualtYargTemplate(reportId);
        ExportReportRequestDTO export = new ExportReportRequestDTO();
        export.setReportId(reportId);
        export.setReportName("Sales");
        export.setQueryModel(objectMapper.writeValueAsString(reportController.getReportDefinition(reportId, request)
                .getClientQueryModel()));
        export.setOutputType("xlsx");
        // The generated default template is the only template the report has.
        export.setTemplateId(templates(reportId).get(0).getId());
        MockHttpServletResponse file = new MockHttpServletResponse();
        // Writes the rendered workbook straight into the response, with no background process.
        reportController.exportReportWithTemplateFromPublicLink(export, file);
        assertThat(ReportFixture.excelText(file.getContentAsByteArray())).contains("North", "South");
    }

    /** A single-page dashboard PDF of three half-width charts on the 12-column grid puts them two to a row. */
    @Test
    void laysOutHalfWidthDashboardChartsTwoToARow() {
        DashboardModel dashboard = new DashboardModel();
        dashboard.setPageType(DashboardModel.GenerationType.SINGLE_PAGE);
        dashboard.setColumnCount(12);
        // Three charts of width 6 on a 12-column grid: the first two fill one row (6 + 6 = 12) and
        // the third opens a second, so two "<fo:table-row>" elements are expected.
        for (int i = 0; i < 3; i++) {
            ImageModel chart = new ImageModel(home().resolve("chart" + i + ".jpg").toString());
            chart.setWidth(6);
            chart.setHeader("Chart " + i);
            chart.setBusinessUnitName("Sales");
            dashboard.getParts().add(chart);
        }
        // Only the generated XSL-FO text is checked, so the image files are never read.
        assertThat(StringUtils.countMatches(templateEngineService.getPDFTemplate(dashboard, null), "<fo:table-row>"))
                .isEqualTo(2);
    }

    /** A dashboard exported to HTML whose chart image is missing fails instead of leaving the chart out. */
    @Test
    void failsADashboardHtmlExportWhoseChartImageIsMissing() {
        DashboardModel dashboard = new DashboardModel();
        dashboard.setHeader("Sales");
        ImageModel chart = new ImageModel(home().resolve("missing-chart.jpg").toString());
        chart.setHeader("Sales chart");
        // The chart carries a report model under "report", so the export has a report to render
        // alongside the image that does not exist.
        chart.getProperties().put("report", fixture.report(fixture.name + " chart", "REGION", "AMOUNT"));
        dashboard.getParts().add(chart);
        // The missing image must surface as an IOException from the HTML export.
        assertThatThrownBy(() -> templateEngineService.dashExportHtml(dashboard, null, null, "HTML"))
                .isInstanceOf(IOException.class);
    }
}
