/*
 * Holds ClientReport models keyed by string; the map starts as an empty HashMap, so the getter
 * returns null only after setReportModels(null).
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.dto.query.ClientReport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HomeReportWidgetsModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, ClientReport> reportModels = new HashMap<>();

    public Map<String, ClientReport> getReportModels() {
        return reportModels;
    }

    /**
     * Stores the given map itself, so later changes by the caller show through here.
     */
    public void setReportModels(Map<String, ClientReport> reportModels) {
        this.reportModels = reportModels;
    }
    
}
