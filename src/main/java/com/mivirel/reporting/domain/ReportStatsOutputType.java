/*
 * Nine output formats, each with a display string from getCode that can differ from name(), for
 * example EXCEL_EDGE gives "Excel Edge".
 */
package com.mivirel.reporting.domain;

public enum ReportStatsOutputType {

    BROWSER("Browser"), PDF("PDF"), RTF("RTF"), HTML("HTML"), 
    XML("XML"), EXCEL("Excel"), IMAGE("Image"), MOBILE("Mobile"), EXCEL_EDGE("Excel Edge");

    private final String code;

    ReportStatsOutputType(String code) {
        this.code = code;
    }
    
    public String getCode() {
        return code;
    }
    
}
