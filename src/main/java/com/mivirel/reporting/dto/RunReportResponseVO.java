/*
 * Holds a report run's result as a JAXB XML root element: an error message and output rows, each
 * turned into a map from column label to value.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RunReportResponseVO implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String errorMsg;
	
	private List<Object> reportOutputData = new ArrayList<Object>();

	public RunReportResponseVO() {
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	/**
	 * Appends rather than replaces. Each row maps its column's "text" entry to the value in column
	 * order, e.g. columns A, B with row [1, 2] give {A=1, B=2}; a repeated label keeps the last
	 * value.
	 */
	public void setReportOutputData(List<QueryResult> queryResults) {
		for(QueryResult queryResult : queryResults) {
			for(Object[] row : queryResult.getData()) {
				Map<Object,Object> rowCol = new LinkedHashMap<Object,Object>();
				for(int i=0; i < row.length; i++) {
					rowCol.put(queryResult.getColumns()[i].get("text"), row[i]);
				}
				reportOutputData.add(rowCol);
			}
		}
	}

	public List<Object> getReportOutputData() {
		return reportOutputData;
	}

}
