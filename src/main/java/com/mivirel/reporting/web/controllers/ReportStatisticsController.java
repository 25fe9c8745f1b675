/*
 * Exposes report run statistics to Ext Direct store reads as maps with records and totalCount
 * entries. Holders of the all-statistics authority get statistics across all users in one
 * unbounded page. Holders of the per-user authority get only the logged-in user's records and
 * count. Neither method reads paging arguments from the store read request.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;

import com.mivirel.reporting.dto.ReportStatisticsDTO;
import com.mivirel.reporting.repositories.ReportStatisticsRepository;
import com.mivirel.reporting.security.SecurityUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;

@Controller("ReportStatisticsController")
public class ReportStatisticsController extends AbstractController {

	@Autowired
	private ReportStatisticsRepository reportStatisticsRepository;

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).ALLREPORTSTATISTICSACCESS_REPORTSTATS)")
	public Map<String, Object> getReportStatistics(final ExtDirectStoreReadRequest storeReadRequest) {
		Map<String, Object> reportStatisticsMap = new HashMap<String, Object>();
		// A single page of size Integer.MAX_VALUE starting at page 0 fetches every row, so client
		// paging is not applied here; totalCount comes from a separate count query.
		Integer limit = Integer.MAX_VALUE;
		Pageable pageable = PageRequest.of(0, limit);
		List<ReportStatisticsDTO> stats = reportStatisticsRepository.findAllStats(pageable);
		Long totalCount = reportStatisticsRepository.findCountReportStatisticsRecords();
		reportStatisticsMap.put("totalCount", totalCount);

		reportStatisticsMap.put("records", stats);
		return reportStatisticsMap;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTSTATISTICS)")
	public Map<String, Object> getReportStatisticsById(final ExtDirectStoreReadRequest storeReadRequest) {

		// The user id comes from the security context, not from the request, so each caller sees
		// only their own records and count.
		Long userId = SecurityUtils.loggedInUser().getId();
		Map<String, Object> reportStatisticsMap = new HashMap<String, Object>();
		List<ReportStatisticsDTO> stats = reportStatisticsRepository.findAllByUser(userId);
		Long totalCount = reportStatisticsRepository.findCountReportStatisticsRecordsById(userId);

		reportStatisticsMap.put("totalCount", totalCount);
		reportStatisticsMap.put("records", stats);

		return reportStatisticsMap;
	}

}
