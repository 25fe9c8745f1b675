package com.mivirel.reporting.web.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.collections4.MapUtils;

/**
 * This is Orbit Web Sanitize Util Class  
 *
 */
public class WebDataSanitizeUtil {

     /**
     * @param cachedBodyHttpServletRequest
     *            - CachedBodyHttpServletRequest to filter a request body
     * @param extInternalCoreFields
     *            - Extension and Internal filterable fields
     * @param whiteListFields
     *            - White List Fields
     * @param strictFiltering
     *            - If true filter all the fields else only for extension and internal filterable fields</br>
     *            filter request parameters for harmful string in the data
     * @param badData
     *            - false , If harmful string to be identified
     * @return boolean - true if harmful string identified in a parameter or false
     */
    public static boolean filterParameterMap(HttpServletRequestWrapper cachedBodyHttpServletRequest, Set<String> extInternalCoreFields,Set<String> whiteListFields, boolean strictFiltering, boolean badData) {

        // An earlier positive result short-circuits the scan.
        if(badData) {
            return badData;
        }

        Map<String, String[]> map = cachedBodyHttpServletRequest.getParameterMap();
        if (MapUtils.isNotEmpty(map)) {
            // anyMatch stops at the first flagged parameter. Because the stream is parallel, the
            // field sets are read from several threads at once.
            badData = map.entrySet().parallelStream().anyMatch((item) -> {
                boolean isHtmlTagExist = false;
                if (!isHtmlTagExist) {
                    String key = item.getKey();
                    String[] values = item.getValue();
                    if (values != null && values.length > 0) {
                        for (String input : values) {
                            // A key is checked under strict filtering or when it is a listed
                            // field. A whitelisted key is never checked, even under strict
                            // filtering.
                            if ((strictFiltering || extInternalCoreFields.contains(key)) && !whiteListFields.contains(key)) {
                                isHtmlTagExist =  OrbitWebUtils.isHtmlTagExist(input);
                                if (isHtmlTagExist) {
                                    return isHtmlTagExist;
                                }
                            }
                        }
                    }
                }
                return isHtmlTagExist;
            });
        }
        return badData;
    }

    /**
     * @param cachedBodyHttpServletRequest
     *            - CachedBodyHttpServletRequest to filter a request body
     * @param extInternalCoreFields
     *            - Extension and Internal filterable fields
     * @param whiteListFields
     *            - White List Fields
     * @param strictFiltering
     *            - If true filter all the fields else only for extension and internal filterable fields</br>
     *            filter request header for harmful string in the data
     * @param badData
     *            - false , If harmful string to be identified
     * @return boolean - true if harmful string identified in a header or false

     */
    public static boolean filterHeaders(HttpServletRequestWrapper cachedBodyHttpServletRequest, Set<String> extInternalCoreFields,Set<String> whiteListFields, boolean strictFiltering, boolean badData) {

        // Header names come back lower-cased, so both field sets must hold lower-case header names
        // to match.
        Map<String, String> headers = getHeaders(cachedBodyHttpServletRequest);

        if (MapUtils.isNotEmpty(headers)) {
            // An earlier positive badData is kept; otherwise it is replaced by this scan's result. With
            // no headers, it is returned unchanged.
            badData = badData || headers.entrySet().parallelStream().anyMatch((item) -> {
                boolean isHtmlTagExist = false;
                if (!isHtmlTagExist) {
                    String key = item.getKey();
                    String value = item.getValue();
                    if((strictFiltering || extInternalCoreFields.contains(key)) && !whiteListFields.contains(key)) {
                        isHtmlTagExist = OrbitWebUtils.isHtmlTagExist(value);
                    }
                }
                return isHtmlTagExist;
            });
        }
        return badData;
    }

    /**
     * @param cachedBodyHttpServletRequest
     *            - CachedBodyHttpServletRequest to filter a request body
     * @param extInternalCoreFields
     *            - Extension and Internal filterable fields
     * @param whiteListFields
     *            - White List Fields
     * @param strictFiltering
     *            - If true filter all the fields else only for extension and internal filterable fields</br>
     *           filter request data for harmful string in the data
     * @param badData
     *            - false , If harmful string to be identified
     * @return boolean - true if harmful string identified in a parameter or header or false
     */
    public static boolean filterRequestData(HttpServletRequestWrapper cachedBodyHttpServletRequest, Set<String> extInternalCoreFields, Set<String> whiteListFields, boolean strictFiltering, boolean badData) {
        // Headers are scanned first; parameters are scanned only when the headers are clean.
        badData = filterHeaders(cachedBodyHttpServletRequest, extInternalCoreFields,whiteListFields, strictFiltering, badData);

        if (!badData) {
            badData = filterParameterMap(cachedBodyHttpServletRequest, extInternalCoreFields,whiteListFields, strictFiltering, badData);
        }
        return badData;
    }

    /**
     * Get the headers paased in cachedBodyHttpServletRequest
     * 
     * @param cachedBodyHttpServletRequest
     *            - CachedBodyHttpServletRequest to filter a request body
     * @return Map<String, String> - the headers passed in cachedBodyHttpServletRequest
     *
     */
    private static Map<String, String> getHeaders(HttpServletRequestWrapper cachedBodyHttpServletRequest) {
        Map<String, String> headers = new HashMap<>();
        // Locale.ENGLISH keeps lower-casing independent of the server locale. getHeader gives only
        // the first value of a repeated header, and names differing only in case collapse to the
        // last one read.
        Collections.list(cachedBodyHttpServletRequest.getHeaderNames()).forEach(headerName ->
                headers.put(headerName.toLowerCase(Locale.ENGLISH),cachedBodyHttpServletRequest.getHeader(headerName)));
        return headers;
    }
}
