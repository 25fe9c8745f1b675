/*
 * Builds the filter directly from a RouterDataFilter settings object, passes mock requests through
 * it, and then inspects the request the MockFilterChain received. The JSON test parses the
 * forwarded body and checks field by field that only the description, which is not white-listed,
 * lost its script. The form test sends the same content both as a raw body and as parameters, and
 * checks every way of reading a parameter. The filter holds no per-request state, so both tests
 * share one instance.
 */
package com.mivirel.reporting.web.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.security.config.OrbitHttpSecurity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

/**
 * The router data filter as WebMvcConfiguration registers it (non-strict, white list "id,name"):
 * script in a JSON or form body reaches the router cleaned, white-listed fields and the rest of the
 * body arrive unchanged.
 */
class ExtDirectRouterDataCheckFilterTest {

    /**
     * The filter is given only isStrict and getWhiteListFields from these settings, so the first
     * constructor argument plays no part here.
     */
    private final OrbitHttpSecurity.RouterDataFilter settings =
            new OrbitHttpSecurity.RouterDataFilter(true, false, Arrays.asList("id", "name"));
    private final ExtDirectRouterDataCheckFilter filter =
            new ExtDirectRouterDataCheckFilter(settings.isStrict(), settings.getWhiteListFields());

    @Test
    void jsonBodyWithScriptReachesTheRouterCleaned() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/reporting/router");
        request.setContentType("application/json");
        // "name" holds markup but is white-listed and must pass unchanged. "description" is not,
        // so its script must go while the text "Sales" stays; "action", "tid" and "id" check that
        // the rest of the body is kept.
        request.setContent(("{\"action\":\"MetaObjectController\",\"method\":\"saveFolder\",\"tid\":7,"
                + "\"data\":[{\"id\":12,\"name\":\"<b>Q1</b>\",\"description\":\"<script>alert(1)</script>Sales\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        MockFilterChain chain = new MockFilterChain();

        filter.doFilter(request, new MockHttpServletResponse(), chain);

        // MockFilterChain keeps the request it was called with, which is the wrapped request the
        // filter passed on.
        HttpServletRequest forwarded = (HttpServletRequest) chain.getRequest();
        JsonNode body = new ObjectMapper().readTree(StreamUtils.copyToString(forwarded.getInputStream(), StandardCharsets.UTF_8));
        assertThat(body.at("/action").asText()).isEqualTo("MetaObjectController");
        assertThat(body.at("/tid").asInt()).isEqualTo(7);
        assertThat(body.at("/data/0/id").asLong()).isEqualTo(12L);
        assertThat(body.at("/data/0/name").asText()).isEqualTo("<b>Q1</b>");
        assertThat(body.at("/data/0/description").asText()).contains("Sales").doesNotContain("<script");
        // a second read (the reader) sees the same cleaned body
        assertThat(new ObjectMapper().readTree(forwarded.getReader())).isEqualTo(body);
    }

    @Test
    void formBodyWithScriptReachesTheRouterCleaned() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/reporting/router");
        request.setContentType("application/x-www-form-urlencoded");
        // MockHttpServletRequest does not parse a body into parameters, so the same three values
        // are added again below as parameters.
        request.setContent("extAction=UserController&name=%3Ci%3EAnn%3C%2Fi%3E&description=%3Cscript%3Ealert(1)%3C%2Fscript%3EAdmin"
                .getBytes(StandardCharsets.UTF_8));
        request.addParameter("extAction", "UserController");
        request.addParameter("name", "<i>Ann</i>");
        request.addParameter("description", "<script>alert(1)</script>Admin");
        MockFilterChain chain = new MockFilterChain();

        filter.doFilter(request, new MockHttpServletResponse(), chain);

        HttpServletRequest forwarded = (HttpServletRequest) chain.getRequest();
        assertThat(forwarded.getParameter("extAction")).isEqualTo("UserController");
        assertThat(forwarded.getParameter("name")).isEqualTo("<i>Ann</i>");
        assertThat(forwarded.getParameter("description")).contains("Admin").doesNotContain("<script");
        // getParameter, getParameterValues and getParameterMap are each checked, because a request
        // wrapper can override each one on its own and any of them could still expose the script.
        assertThat(forwarded.getParameterValues("description")[0]).doesNotContain("<script");
        assertThat(forwarded.getParameterMap().get("description")[0]).doesNotContain("<script");
        assertThat(forwarded.getParameterMap()).containsKeys("extAction", "name", "description");
    }
}
