/*
 * Walks a secure report link from publishing to opening, calling the view and download controllers
 * directly with a parameter map, as the servlet would. The administrator publishes the link, the
 * token is cut from its URL, and the security context is cleared so the calls after it start with
 * no signed-in user. Each controller answers with a view name and model that show whether
 * credentials were missing, wrong or accepted. One request goes over HTTP through TestRestTemplate
 * to see the download URL reach the licence check.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.web.download.controllers.SecureAuthReportDownloadController;
import com.mivirel.reporting.web.download.controllers.SecureReportDownloadController;
import com.mivirel.reporting.web.reporting.ReportAccessTypeData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * D9: a private (secure) report link asks for credentials; with them it opens the report page with a session for
 * the signed-in user, or (download link) goes on to the file download. Over HTTP these URLs stay behind the
 * licence check, so the controllers are called as the servlet would.
 */
class SecureReportLinkJobTest extends OrbitApplicationTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ReportController reportController;
    @Autowired
    private SecureAuthReportViewController viewController;
    @Autowired
    private SecureAuthReportDownloadController downloadPageController;
    @Autowired
    private SecureReportDownloadController downloadController;
    @Autowired
    private JotAuthTokenProvider tokenProvider;
    /**
     * Sends real HTTP requests to the running test server; used once for the download URL.
     */
    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    void opensAPrivateReportLinkWithCredentials() throws Exception {
        signInAs(ADMIN);
        Long reportId = ReportOutputFixture.get(context).reportId;
        // The third argument, true, asks for a private link; the other test passes false for a
        // public one.
        String url = reportController.publishLink(reportId, null, true, null, "secure link",
                new MockHttpServletRequest());
        assertThat(url).contains("/web/private/report?token=");
        // indexOf finds the start of "token=" and adding 6 skips those six characters, so the
        // token is the rest of the URL.
        String token = url.substring(url.indexOf("token=") + 6);
        // Cleared so the controllers see no signed-in user and must go by the credentials in the
        // parameters.
        SecurityContextHolder.clearContext();

        // With only the token, the entry page is shown, asking for credentials.
        assertThat(viewController.reportAuthView(params("token", token)).getViewName())
                .isEqualTo("secure-report-entry");
        ModelAndView refused = viewController.reportAuthView(params("token", token, "username", ADMIN,
                "password", "wrong"));
        assertThat(refused.getViewName()).isEqualTo("secure-report-entry");
        assertThat(refused.getModel()).containsEntry("invalidaccess", true);
        // An unknown token goes to invalid-token even with correct credentials.
        assertThat(viewController.reportAuthView(params("token", "no-such-token", "username", ADMIN, "password", ADMIN))
                .getViewName()).isEqualTo("invalid-token");

        // With the right password the report page opens, carrying the private-link flag and a
        // token from which the provider reads back the administrator's name.
        ModelAndView page = viewController.reportAuthView(params("token", token, "username", ADMIN, "password", ADMIN));
        assertThat(page.getViewName()).isEqualTo("reporting");
        ReportAccessTypeData data = (ReportAccessTypeData) page.getModel().get("accessTypeData");
        assertThat(data.getReportId()).isEqualTo(reportId);
        assertThat(data.isPrivateLink()).isTrue();
        assertThat(tokenProvider.getUsernameFromToken(data.getJotAuthToken())).isEqualTo(ADMIN);

        // the download link: sign-in page, then with credentials on to the file download
        assertThat(downloadPageController.getFileAsResponseStream(params("token", token)).getViewName())
                .isEqualTo("secure-report-page");
        assertThat(downloadController.getFileAsResponseStreamData(params("token", token, "username", ADMIN,
                "password", "wrong")).getModel()).containsEntry("invalidaccess", true);
        // Accepted credentials end in a redirect to the download URL, not the file itself.
        assertThat(downloadController.getFileAsResponseStreamData(params("token", token, "username", ADMIN,
                "password", ADMIN, "outputType", "PDF")).getViewName())
                .isEqualTo("redirect:/web/secure/report/download");
        // over HTTP that download passes the security chain, as its sibling /file does, up to the licence check
        ResponseEntity<String> download = restTemplate.getForEntity("/web/secure/report/download?token=" + token,
                String.class);
        assertThat(download.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(download.getBody()).contains("License not found");
    }

    /** A public report link opened on the private report page, with credentials, shows the invalid-link page. */
    @Test
    void aPublicLinkOnThePrivateReportPageShowsTheInvalidLinkPage() throws Exception {
        signInAs(ADMIN);
        Long reportId = ReportOutputFixture.get(context).reportId;
        String url = reportController.publishLink(reportId, null, false, null, "public link",
                new MockHttpServletRequest());
        String token = url.substring(url.indexOf("token=") + 6);
        SecurityContextHolder.clearContext();

        // The public link's token is not accepted on the private page, even with correct
        // credentials.
        assertThat(viewController.reportAuthView(params("token", token, "username", ADMIN, "password", ADMIN))
                .getViewName()).isEqualTo("invalid-token");
    }

    @Test
    void answersADownloadLinkWithAnUnknownTokenWithTheTokenMessage() throws Exception {
        // Called with no sign-in and an unknown token, the download still answers with a body;
        // writing it out yields the token error text.
        ResponseEntity<StreamingResponseBody> download = downloadController
                .downloadFileAsResponseStreamData(params("token", "no-such-token", "outputType", "PDF"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        download.getBody().writeTo(file);
        assertThat(file.toString(StandardCharsets.UTF_8)).contains("Token is expired", "no-such-token");
    }

    /**
     * Turns alternating keys and values into a map: params("token", t, "outputType", "PDF") gives
     * {token=t, outputType=PDF}. An odd count makes the last key throw
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }
}
