/*
 * Records one statistics row per report run. Two public overloads turn different result types into
 * the same arguments for saveReportStats. saveReportStats does nothing when statistics are
 * disabled or the report id is missing or not positive. Otherwise it builds a ReportStatistics row
 * from the process, report, timing, row count, shortened error text, parameters, current user,
 * date and an output-type code, then saves it. Errors while saving are logged and never reach the
 * caller. clearProcessStats removes every row that is linked to a process.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.ReportStatistics;
import com.mivirel.reporting.domain.ReportStatsOutputType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.dto.QueryResult;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.ReportStatisticsRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.util.Date;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportStatisticsService {

	private static final Logger logger = LoggerFactory.getLogger(ReportStatisticsService.class);

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private ProcessService processService;

	@Autowired
	private ReportStatisticsRepository reportStatisticsRepository;

	public void recordReportRun(ClientQueryModel clientQueryModel, OrbitQueryResult queryResult,
			String component, String errorMessage) {
		// A null result is treated as a failed run: zero rows, no query, no row limit and no time
		// are stored, along with the given error message.
		if (queryResult != null) {
			saveReportStats(clientQueryModel, component, queryResult.getRowCount(), queryResult.getExecutedQuery(), null,
					queryResult.isLimitedByMaxRows(), queryResult.getExecutionTime());
		} else {
			saveReportStats(clientQueryModel, component, 0, null, errorMessage, false, null);
		}
	}

	@Transactional
	public void clearProcessStats() {
		reportStatisticsRepository.deleteByProcessIdNotNull();
	}

	public void recordReportRun(ClientQueryModel clientQueryModel, QueryResult queryResult,
			String component, Long executionTime) {
		// This overload reads everything from the result, so a null queryResult throws here; the
		// error text comes from the result itself.
		saveReportStats(clientQueryModel, component, queryResult.getRowCount(), queryResult.getQuery(),
				queryResult.getError(), queryResult.getRowsLimited(), executionTime);
	}

	@Transactional
	private void saveReportStats(ClientQueryModel clientQueryModel, String component, int rowCount, String query,
			String errorMessage, boolean rowsLimited,
			Long executionTime) {

		// Runs without a saved report, such as an id of null or 0, leave no statistics row.
		if (!OrbitPreferences.isReportStatsEnabled() || clientQueryModel.getReportId() == null
				|| clientQueryModel.getReportId() <= 0) {
			// don't record stats
			return;
		}

		try {
			ReportStatistics stat = new ReportStatistics();

			if (clientQueryModel.getProcessId() != null) {
				stat.setProcess(processService.findProcess(clientQueryModel.getProcessId()));
			}
			if (clientQueryModel.getReportId() != null && clientQueryModel.getReportId() > 0) {
				// The id is loaded through the generic meta-object repository and cast, so it must
				// refer to a Report.
				Report report = (Report) metaObjectRepository.getOne(clientQueryModel.getReportId());
				stat.setReport(report);
			}

			// A missing execution time is stored as 0.
			if (executionTime != null) {
				stat.setExecutionTime(executionTime);
			} else {
				stat.setExecutionTime(0L);
			}
			stat.setRowsRetrieved(rowCount);

			if (StringUtils.isNotBlank(errorMessage)) {
				// Keeps at most the first 254 characters; e.g. a 300-character message is stored
				// as characters 0 to 253, and a shorter one is stored unchanged.
				stat.setErrorMessage(StringUtils.substring(errorMessage, 0, 254));
			}
			stat.setParameters(clientQueryModel.getParameterValues());

			stat.setRunBy(SecurityUtils.loggedInUser());
			stat.setRunDate(new Date());
			// Known one- or two-letter codes are turned into their enum codes, with "EE" mapped
			// separately from "E"; any other value, including null, is stored as given.
			if ("B".equals(clientQueryModel.getOutputType())) {
				stat.setOutputType(ReportStatsOutputType.BROWSER.getCode());
			} else if ("M".equals(clientQueryModel.getOutputType())) {
				stat.setOutputType(ReportStatsOutputType.MOBILE.getCode());
			} else if ("E".equals(clientQueryModel.getOutputType())) {
				stat.setOutputType(ReportStatsOutputType.EXCEL.getCode());
			} else if ("P".equals(clientQueryModel.getOutputType())) {
				stat.setOutputType(ReportStatsOutputType.PDF.getCode());
			} else if ("R".equals(clientQueryModel.getOutputType())) {
				stat.setOutputType(ReportStatsOutputType.RTF.getCode());
			} else if ("H".equals(clientQueryModel.getOutputType())) {
				stat.setOutputType(ReportStatsOutputType.HTML.getCode());
			} else if ("I".equals(clientQueryModel.getOutputType())) {
				stat.setOutputType(ReportStatsOutputType.IMAGE.getCode());
			} else if ("X".equals(clientQueryModel.getOutputType())) {
				stat.setOutputType(ReportStatsOutputType.XML.getCode());
			} else if ("EE".equals(clientQueryModel.getOutputType())) {
				stat.setOutputType(ReportStatsOutputType.EXCEL_EDGE.getCode());
			} else {
				stat.setOutputType(clientQueryModel.getOutputType());
			}
			stat.setComponent(component);
			stat.setSqlQuery(query);
			stat.setRowsRestricted(rowsLimited);

			reportStatisticsRepository.save(stat);
			logger.debug("Report stats are recorded for the report=>{}.", clientQueryModel.getReportId());
		} catch (Exception e) {
			logger.error("Failed to record stats. ERROR=>", e);
		}
	}
}
