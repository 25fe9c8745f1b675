/*
 * Cleans parameter values on every read rather than once: getParameter and getParameterValues pass
 * the values of names not on the white list through WebUtils.cleanXSS with the strictFiltering
 * flag. getParameterMap is rebuilt from getParameterValues, so the map and the single-name reads
 * always agree.
 */
package com.mivirel.reporting.web.request.wrapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Serves the request parameters (form fields) cleaned through WebUtils.cleanXSS, except those whose
 * names are white-listed.
 */
public class FormDataRequestWrapper extends HttpServletRequestWrapper {

    private final boolean strictFiltering;
    private final List<String> whiteListFields;

    public FormDataRequestWrapper(HttpServletRequest request, boolean strictFiltering, List<String> whiteListFields) {
        super(request);
        this.strictFiltering = strictFiltering;
        this.whiteListFields = whiteListFields;
    }

    @Override
    public String getParameter(String name) {
        String value = super.getParameter(name);
        return whiteListFields.contains(name) ? value : WebUtils.cleanXSS(strictFiltering, value);
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = super.getParameterValues(name);
        // A missing parameter stays null, and a white-listed one is returned exactly as the
        // request holds it; any other values are copied into a new array, so the request's own
        // array is never overwritten.
        if (values == null || whiteListFields.contains(name)) {
            return values;
        }
        String[] cleaned = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            cleaned[i] = WebUtils.cleanXSS(strictFiltering, values[i]);
        }
        return cleaned;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A new LinkedHashMap is built on each call, in the order of the request's own map;
        // changes made to it do not reach the request.
        Map<String, String[]> cleaned = new LinkedHashMap<>();
        for (String name : super.getParameterMap().keySet()) {
            cleaned.put(name, getParameterValues(name));
        }
        return cleaned;
    }
}
