package com.mivirel.reporting.web.util;

import org.springframework.web.util.HtmlUtils;

/**
 * This is Orbit Web Utils Class  
 *
 */

public class OrbitWebUtils {

    /**
     * @param input
     *            - String to verify external html tag
     * @return boolean true if there is HTML Tag exits
     */
    public static  boolean isHtmlTagExist(final String input) {
        // True whenever HTML escaping changes the input, so "Tom & Jerry" counts as well as "<b>";
        // null gives false.
        boolean isHtmlTagExist = false;
        if (input != null && !input.equals(HtmlUtils.htmlEscape(input))) {
            return true;
        }
        return isHtmlTagExist;
    }

}
