/*
 * Drives the Excel add-in flow end to end, and lists the installed add-ons. The add-in first signs
 * in with a bearer token and reads a report definition. It then prepares a run with a region
 * parameter, which yields a run id. That run id, together with the same MockHttpSession, is passed
 * to reportParams and runReport, so the run must be prepared first and in that session. Separate
 * tests cover reading parameters without a type and listing the add-ons recorded on a saved
 * version.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.common.OrbitVersion;
import com.mivirel.reporting.repositories.OrbitVersionRepository;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.web.controllers.addons.AddonController;
import com.mivirel.reporting.web.controllers.addons.AddonDTO;
import com.mivirel.reporting.web.exception.UnauthorisedFileDownloadException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.servlet.mvc.support.RedirectAttributesModelMap;

/**
 * D11: the Excel add-in signs in with a token, reads a report's definition, prepares a run with parameters, reads
 * them back and streams the rows as CSV/JSON; the add-ons of the installed version are listed.
 */
class ExcelEdgeJobTest extends OrbitApplicationTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ExcelController excelController;
    @Autowired
    private AuthTokenValidatorController authTokenValidatorController;
    @Autowired
    private AddonController addonController;
    @Autowired
    private JotAuthTokenProvider tokenProvider;
    @Autowired
    private OrbitVersionRepository orbitVersionRepository;

    @Test
    void runsAReportIntoExcel() throws Exception {
        signInAs(ADMIN);
        Long reportId = ReportOutputFixture.get(context).reportId;
        MockHttpServletRequest login = new MockHttpServletRequest("GET", "/web/public/excel-auth-redirect");
        // A token generated for ADMIN is sent as a bearer header, the form the validator reads
        // from the login request.
        login.addHeader("Authorization", "Bearer " + tokenProvider.generateToken(ADMIN, null));
        // With no request parameters, a valid token is expected to redirect to the home page with
        // excel=Y.
        assertThat(authTokenValidatorController.authValidator(Map.of(), login, new MockHttpServletResponse(),
                new RedirectAttributesModelMap()).getViewName()).isEqualTo("redirect:/web/secure/home?excel=Y");

        MockHttpServletResponse definition = new MockHttpServletResponse();
        excelController.fetchReportDefinitionByReportId(reportId, false, new MockHttpServletRequest(), definition);
        // The definition is written into the response as text, holding the quoted column names
        // REGION and AMOUNT and the parameter name region.
        assertThat(definition.getContentAsString()).contains("\"REGION\"", "\"AMOUNT\"", "\"region\"");

        MockHttpSession session = new MockHttpSession();
        // Each parameter is a map with name and value keys; region=South limits the run to the
        // South rows.
        String run = excelController.prepareRun(reportId, List.of(Map.of("name", "region", "value", "South")), Map.of(),
                session);
        // The answer has the form Edge|reportId|runId; for example, "Edge|42|7" means report 42
        // and run 7.
        assertThat(run).startsWith("Edge|" + reportId + "|");
        // The run id is whatever follows the last '|', so "Edge|42|7" gives 7.
        Long runId = Long.valueOf(run.substring(run.lastIndexOf('|') + 1));
        MockHttpServletResponse params = new MockHttpServletResponse();
        // The same session used to prepare the run is passed here, and the stored South value
        // comes back.
        excelController.reportParams(runId, "Edge", session, params);
        assertThat(params.getContentAsString()).contains("South");

        MockHttpServletResponse csv = new MockHttpServletResponse();
        excelController.runReport(runId, "csv", null, session, csv);
        // After trimming, the output is split on any line break. Two lines are expected: a header
        // and the single South row.
        assertThat(csv.getContentAsString().trim().split("\\R")).hasSize(2).anyMatch(line -> line.contains("South"));
        MockHttpServletResponse json = new MockHttpServletResponse();
        excelController.runReport(runId, "json", null, session, json);
        // JSON output is filtered the same way, so North must not appear in it.
        assertThat(json.getContentAsString()).contains("South").doesNotContain("North");
    }

    /** The add-in may read a run's parameters without the optional type. */
    @Test
    void readsReportParamsWithoutAType() throws Exception {
        signInAs(ADMIN);
        MockHttpServletResponse params = new MockHttpServletResponse();
        // A run id with no run in a fresh session and no type still answers 200, with the JSON
        // text null as the body.
        excelController.reportParams(1L, null, new MockHttpSession(), params);
        assertThat(params.getStatus()).isEqualTo(200);
        assertThat(params.getContentAsString()).isEqualTo("null");
    }

    @Test
    void listsTheAddOns() throws Exception {
        signInAs(ADMIN);
        OrbitVersion version = new OrbitVersion();
        // A random suffix keeps this version row distinct from any saved before.
        version.setOrbitVersion("d11-" + UUID.randomUUID().toString().substring(0, 8));
        version.setOrbitBuild("d11");
        version.setDateInstalled(new Date());
        version.setGlSenseName("GLSense");
        version.setGlSenseVersion("2.0");
        version.setXlEdgeName("XLEdge");
        version.setXlEdgeVersion("3.1");
        orbitVersionRepository.save(version);
        // The add-ons come from the saved version's GLSense and XLEdge fields. Names appear as
        // saved, keys in upper case, and the order is GLSENSE then XLEDGE.
        assertThat(addonController.getAllAddons().getRecords()).extracting(AddonDTO::getKey, AddonDTO::getName)
                .containsExactly(tuple("GLSENSE", "GLSense"), tuple("XLEDGE", "XLEdge"));
        // An unknown manifest key is refused with UnauthorisedFileDownloadException rather than
        // served.
        assertThatThrownBy(() -> addonController.downloadExcelEdgeManifest("NOSUCH", new MockHttpServletRequest(),
                new MockHttpServletResponse())).isInstanceOf(UnauthorisedFileDownloadException.class);
    }
}
