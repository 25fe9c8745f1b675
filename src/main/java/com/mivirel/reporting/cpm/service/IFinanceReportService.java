/*
 * Declares report operations: runFinanceReport takes a job context and returns a GrapeCity Excel
 * Workbook, and signReportTemplate acts on a report DTO. Both report failure as
 * FinanceReportException.
 */
package com.mivirel.reporting.cpm.service;

import com.grapecity.documents.excel.Workbook;
import com.mivirel.reporting.cpm.dto.FinanceReportJobContext;
import com.mivirel.reporting.cpm.exception.FinanceReportException;
import com.mivirel.reporting.dto.FinanceReportDTO;

public interface IFinanceReportService {

	Workbook runFinanceReport(FinanceReportJobContext reportContext) throws FinanceReportException;

	void signReportTemplate(FinanceReportDTO reportDTO) throws FinanceReportException;
	
}
