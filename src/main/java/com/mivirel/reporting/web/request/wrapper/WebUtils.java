/*
 * Neutralizes markup in request strings, either by sanitizing through an OWASP policy or by
 * escaping HTML or sanitizing JSON.
 */
package com.mivirel.reporting.web.request.wrapper;

import com.google.json.JsonSanitizer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

public class WebUtils {

    public static String cleanXSS(boolean sanitize, String data) {
        if (StringUtils.isBlank(data)) {
            return data;
        }

        // Only the first character decides: a body with a space before its opening brace is
        // escaped as HTML, not JSON.
        boolean isJson = (data.startsWith("{"));
        if (sanitize) {
            PolicyFactory sanitizer = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS);
            data = sanitizer.sanitize(data);
        } else {
            data = ((isJson) ? JsonSanitizer.sanitize(data) : StringEscapeUtils.escapeHtml(data));
        }
        return data;
    }

}
