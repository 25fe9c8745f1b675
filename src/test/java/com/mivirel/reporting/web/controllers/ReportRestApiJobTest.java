/*
 * Drives the report REST controllers directly, as a machine caller would, with mock servlet
 * requests and sessions in place of HTTP. Each test that needs a user signs in as the
 * administrator and takes the shared report from ReportOutputFixture. It then reaches that report
 * either by report id or by an access token that UserService issues for it. The tests check what
 * the controllers return, the files those results point to, and what the integration repository
 * stores under a run id. Each analysis-output test reads the path the call returns as the error
 * file it wrote.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.api.controllers.ReportProcessingRESTController;
import com.mivirel.reporting.dto.ReportIntegrationVO;
import com.mivirel.reporting.dto.ReportRequestDto;
import com.mivirel.reporting.dto.ReportResponseDto;
import com.mivirel.reporting.dto.RunReportRequestVO;
import com.mivirel.reporting.dto.RunReportResponseVO;
import com.mivirel.reporting.repositories.ReportOutputIntegrationRepository;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.web.reporting.ReportAccessType;
import com.mivirel.reporting.web.reporting.ReportAccessTypeData;
import com.mivirel.reporting.web.reporting.ReportAccessTypeDataContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.servlet.ModelAndView;

/**
 * D10: machine callers run a report, submit it and poll its status, get an operational report's rows, and hand in
 * parameters under a run id.
 */
class ReportRestApiJobTest extends OrbitApplicationTest {

    /**
     * The context handed to ReportOutputFixture.get and saveReport, which build the shared report
     * and its saved copies from it.
     */
    @Autowired
    private ApplicationContext context;
    @Autowired
    private ReportProcessingRESTController restController;
    @Autowired
    private OrbitIntegrationRestController integrationController;
    @Autowired
    private RunReportRestController runReportRestController;
    @Autowired
    private ReportOutputIntegrationRepository integrationRepository;
    @Autowired
    private UserService userService;
    /**
     * Builds the ReportAccessTypeData for a report link; used to see whether a run id's stored
     * parameters reach the report page.
     */
    @Autowired
    private ReportAccessTypeDataContext accessTypeDataContext;
    /**
     * Serves public report links; called directly to open a link whose run id is unknown.
     */
    @Autowired
    private PublicReportViewController publicReportViewController;

    @Test
    @SuppressWarnings("unchecked")
    void runsSubmitsAndPollsAReport() throws Exception {
        signInAs(ADMIN);
        ReportOutputFixture fixture = ReportOutputFixture.get(context);
        ReportRequestDto request = new ReportRequestDto();
        request.setReportId(fixture.reportId);
        // The run takes the parameter as REGION with the single value South; each parameter is a
        // map of a name and a values list.
        request.setParameters(List.of(Map.of("name", "REGION", "values", List.of("South"))));

        // Each call gets a fresh binding result over the request, as a Spring validation step
        // would supply, and the data comes back inline.
        ReportResponseDto run = restController.runReport(request, new BeanPropertyBindingResult(request, "r"),
                new MockHttpServletRequest(), new MockHttpSession());
        assertThat(run.getStatus()).isEqualTo("success");
        // The data is text here, so the filter is checked by which region names appear in it.
        assertThat((String) run.getData()).contains("South").doesNotContain("North");

        // submitted as XLSX (the default), the parameter is named as the report names it
        request.setParameters(List.of(Map.of("name", "region", "values", List.of("South"))));
        ReportResponseDto submit = restController.submitReport(request, new BeanPropertyBindingResult(request, "r"),
                new MockHttpServletRequest());
        // submitReport answers at once with a list of process ids; only the first one is polled.
        Long processId = ((List<Long>) submit.getData()).get(0);
        List<ScheduleOutput> outputs = List.of();
        // Polls every 300 ms for up to 60 seconds and leaves early once the first output reaches
        // phase Completed. On timeout the asserts below see whatever the last poll returned, so an
        // empty or unfinished output fails them.
        for (long until = System.currentTimeMillis() + 60000; System.currentTimeMillis() < until; Thread.sleep(300)) {
            outputs = (List<ScheduleOutput>) restController.getProcessDetails(processId, new MockHttpServletRequest())
                    .getData();
            if (!outputs.isEmpty() && "Completed".equals(outputs.get(0).getPhase())) {
                break;
            }
        }
        assertThat(outputs).isNotEmpty();
        assertThat(outputs.get(0).getStatus()).isEqualTo("Success");
        // The submitted run wrote an XLSX file; its path comes from the output record, and the
        // sheet text is checked for the same filter.
        assertThat(ReportFixture.excelText(Files.readAllBytes(Path.of(outputs.get(0).getOutputFilePath()))))
                .contains("South").doesNotContain("North");
    }

    @Test
    @SuppressWarnings("unchecked")
    void returnsTheRowsOfAnOperationalReport() throws Exception {
        signInAs(ADMIN);
        ReportOutputFixture fixture = ReportOutputFixture.get(context);
        RunReportRequestVO vo = new RunReportRequestVO();
        // The request carries only this token, so the report to run is known through it alone.
        vo.setToken(userService.createAccessToken(SecurityUtils.loggedInUser(), fixture.reportId, false, null, "api")
                .getToken());
        // The fixture report is not operational, so this call returns a response object with an
        // error message instead of rows.
        assertThat(((RunReportResponseVO) runReportRestController.getOperationalReportData(vo,
                new MockHttpServletRequest(), new MockHttpServletResponse(), new BeanPropertyBindingResult(vo, "vo")))
                .getErrorMsg()).startsWith("It is not the operational report");

        // A copy of the fixture report saved under a new name with the "oper" argument; this copy
        // is the one accepted as operational.
        Long operationalId = fixture.saveReport(context, fixture.name + " operational", "oper");
        vo.setToken(userService.createAccessToken(SecurityUtils.loggedInUser(), operationalId, false, null, "api")
                .getToken());
        // For an operational report the same method returns the rows themselves, as maps from
        // column name to value, so its result is cast differently from the error case above.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) runReportRestController
                .getOperationalReportData(vo, new MockHttpServletRequest(), new MockHttpServletResponse(),
                        new BeanPropertyBindingResult(vo, "vo"));
        // Exactly two rows are expected from this copy, both with REGION North.
        assertThat(rows).extracting(row -> row.get("REGION")).containsExactly("North", "North");
    }

    @Test
    void answersAnAnalysisReportRequestWithAnUnknownTokenWithTheErrorFile() throws Exception {
        // Runs without signing in, with a token that was never issued.
        RunReportRequestVO vo = new RunReportRequestVO();
        vo.setToken("no-such-token");
        vo.setOutputType("PDF");
        // getAnalysisReportOutput returns a file path even on failure; the error text, naming the
        // token, is written into that file.
        String errorFile = runReportRestController.getAnalysisReportOutput(vo, new MockHttpServletRequest(),
                new MockHttpServletResponse());
        assertThat(Files.readString(Path.of(errorFile))).contains("Token is expired", "no-such-token");
    }

    @Test
    void answersAnAnalysisReportRequestWhoseRunYieldsNoFileOfTheTypeWithTheErrorFile() throws Exception {
        signInAs(ADMIN);
        ReportOutputFixture fixture = ReportOutputFixture.get(context);
        RunReportRequestVO vo = new RunReportRequestVO();
        // The token is for a copy saved with the "pub" argument; asking that copy for TXT yields
        // no file of that type, which the controller reports in its error file.
        vo.setToken(userService.createAccessToken(SecurityUtils.loggedInUser(),
                fixture.saveReport(context, fixture.name + " publisher", "pub"), false, null, "api").getToken());
        vo.setOutputType("TXT");
        // The call may wait for a run to finish, so it is cut off after 90 seconds.
        // assertTimeoutPreemptively runs the lambda on another thread, which does not see the
        // sign-in made on this one, so the lambda signs in again.
        String errorFile = assertTimeoutPreemptively(Duration.ofSeconds(90), () -> {
            signInAs(ADMIN);
            return runReportRestController.getAnalysisReportOutput(vo, new MockHttpServletRequest(),
                    new MockHttpServletResponse());
        });
        assertThat(Files.readString(Path.of(errorFile))).contains("Output file of type TXT is not generated");
    }

    @Test
    void createsARunIdAndStoresTheParameters() throws Exception {
        signInAs(ADMIN);
        ReportOutputFixture fixture = ReportOutputFixture.get(context);
        String token = userService.createAccessToken(SecurityUtils.loggedInUser(), fixture.reportId, false, null, "api")
                .getToken();
        ReportIntegrationVO vo = new ReportIntegrationVO();
        vo.setToken(token);
        // Parameters go in as a flat name-to-value map, here under the lower-case name the report
        // uses.
        vo.setParameters(Map.of("region", "South"));
        // Returns the new run id as a string; the parameters are stored against it in the
        // integration repository.
        String runId = integrationController.createRunIdAndPopulateParams(vo, new BeanPropertyBindingResult(vo, "vo"),
                new MockHttpServletRequest(), new MockHttpServletResponse());
        assertThat(integrationRepository.findOneByRunId(runId).getOutputParameters()).containsEntry("region", "South");
        // the report link opened with the run id hands the parameters to the report page
        assertThat(accessTypeDataContext.buildReportAccessTypeData(Map.of("token", token, "runId", runId),
                ReportAccessType.getPublicNavigationReportContext()).getExternalReportParams()).contains("South");

        // An unknown parameter name: the string the call returns then mentions that name.
        vo.setParameters(Map.of("nosuch", "x"));
        assertThat(integrationController.createRunIdAndPopulateParams(vo, new BeanPropertyBindingResult(vo, "vo"),
                new MockHttpServletRequest(), new MockHttpServletResponse())).contains("nosuch");
    }

    @Test
    void aReportLinkWithAnUnknownRunIdOpensTheReportWithoutParameters() throws Exception {
        signInAs(ADMIN);
        ReportOutputFixture fixture = ReportOutputFixture.get(context);
        String token = userService.createAccessToken(SecurityUtils.loggedInUser(), fixture.reportId, false, null, "api")
                .getToken();
        // Opens the link directly through the public view controller; the unknown run id does not
        // stop the report page from opening.
        ModelAndView page = publicReportViewController
                .viewReportWithoutReportParameters(Map.of("token", token, "runId", "no-such-run"));
        assertThat(page.getViewName()).isEqualTo("reporting");
        ReportAccessTypeData data = (ReportAccessTypeData) page.getModel().get("accessTypeData");
        assertThat(data.getReportId()).isEqualTo(fixture.reportId);
        // With no stored run, the page gets no external parameters at all: null, not an empty
        // value.
        assertThat(data.getExternalReportParams()).isNull();
    }
}
