/*
 * Three constants, each paired with a display string from getCode that may contain spaces, such as
 * "List of Values".
 */
package com.mivirel.reporting.domain;

public enum ReportStatsComponent {

    Report("Report"), DashboardPart("Dashboard Part"), ListOfValues("List of Values");
    
    private final String code;
    
    ReportStatsComponent(String code) {
        this.code = code;
    }
    
    public String getCode() {
        return code;
    }
        
}
