/*
 * Checks how errors are rendered, in two ways. A real HTTP request through TestRestTemplate asks
 * for a missing resource. OrbitErrorHandling.handleError is also called directly, with requests
 * that carry the error details. The direct calls show that the view name follows the status code
 * and that an access-denied parameter picks the 401 page.
 */
package com.mivirel.reporting.web.exception;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * H1: a servlet error is shown through /error on the error page of its status, and an access-denied
 * forward gets the 401 page.
 */
class ErrorPageJobsTest extends OrbitApplicationTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private OrbitErrorHandling orbitErrorHandling;

    @Test
    void rendersTheErrorPageOfTheStatus() {
        // This request goes through the running server, so the body is the fully rendered 404
        // page.
        ResponseEntity<String> missing = restTemplate.getForEntity("/resources/no-such-file.txt", String.class);
        assertThat(missing.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(missing.getBody()).contains("<h1>Not found</h1>").contains("Resource not found");

        MockHttpServletRequest failed = new MockHttpServletRequest("GET", "/error");
        // These are the standard servlet error attribute names; the exception's message ends up as
        // the model's "error" entry.
        failed.setAttribute("javax.servlet.error.status_code", 500);
        failed.setAttribute("javax.servlet.error.exception", new IllegalStateException("boom"));
        ModelAndView page = orbitErrorHandling.handleError(failed);
        assertThat(page.getViewName()).isEqualTo("error/500");
        assertThat(page.getModel()).containsEntry("error", "boom");

        MockHttpServletRequest denied = new MockHttpServletRequest("GET", "/error");
        // No status attribute is set, only the parameter, yet the 401 page is chosen.
        denied.setParameter("access-denied", "true");
        assertThat(orbitErrorHandling.handleError(denied).getViewName()).isEqualTo("error/401");
    }
}
