/*
 * Serves Ext Direct calls for finance reports: listing the finance cubes a user may see for a
 * report, converting a report into its finance DTO, and parsing the report's Excel template into a
 * workbook DTO. Cube visibility combines the cubes attached to the report with cubes granted
 * through the user's roles and cubes owned by the report's creator.
 */
package com.mivirel.reporting.cpm.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.cpm.dto.CPMWorkbook;
import com.mivirel.reporting.cpm.dto.FinanceCubeDto;
import com.mivirel.reporting.cpm.dto.FinanceSheetDTO;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.helper.ExcelToJson;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.service.IFinanceCubeDataService;
import com.mivirel.reporting.cpm.service.impl.FinanceReportService;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.dto.FinanceReportDTO;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.MetaObjectService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller("FinanceReportController")
public class FinanceReportController extends AbstractCpmController {
	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceReportController.class);
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	@Autowired
	private MetaObjectService metaObjectService;
	@Autowired
	private FinanceCubeRepository financeCubeRepository;
	@Autowired
	private IFinanceCubeDataService financeCubeDataService;
	@Autowired
	private FinanceReportService financeReportService;

	/**
	 * Returns the report's cubes that the user can reach through a qualifying role, plus those
	 * created by the report's creator, each added once.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<FinanceCubeDto> getReportCubes(Long reportId) {
		Report report = null;
		List<Long> cubeList = null;
		List<FinanceCubeDto> financeCubeList = null;
		Set<Role> roles = getUserRoles();
		List<FinanceCubeDto> financeCubeResultList = new ArrayList<>();
		ExtDirectStoreResult<FinanceCubeDto> storeResult = new ExtDirectStoreResult<>();
		// A user with no roles gets a failure response before the report is loaded.
		if (roles.isEmpty()) {
			storeResult.setSuccess(false);
			storeResult.setMessage("No Orbit Role exists !!!!");
			return storeResult;

		}
		try {

			LOGGER.info("Fetching finance cubes for the report id  : {}", reportId);

			report = (Report) metaObjectRepository.getOne(reportId);
			// The report's "cubes" property is read as a list of cube IDs, and each ID is loaded
			// into a small DTO with its ID, default-locale name and creator ID.
			cubeList = (List<Long>) report.getProperty("cubes");
			financeCubeList = cubeList.stream().map(cubeId -> {
				FinanceCube finCube = financeCubeRepository.getOne(cubeId);
				FinanceCubeDto finCubeDto = new FinanceCubeDto();
				finCubeDto.setId(finCube.getId());
				finCubeDto.setName(finCube.getDefaultLocaleName());
				// The owner is kept as the creator ID in string form so it can be compared with
				// the report creator further down.
				finCubeDto.setOwner(finCube.getCreatedBy().toString());
				return finCubeDto;
			}).collect(Collectors.toList());

			for (Role role : roles) {

				// Only roles whose additional info has APPLICATION_ID equal to Long 101 grant
				// cubes; a role without additional info or with another value is skipped.
				if (role.getAdditionalInfo() != null
						&& Long.valueOf(101).equals(role.getAdditionalInfo().get("APPLICATION_ID"))) {

					List<FinanceCubeDto> financeCubeDtoList = financeCubeDataService.getFinanceCubesByRole(role);
					if (CollectionUtils.isEmpty(financeCubeDtoList)) {
						continue;
					}
					for (FinanceCubeDto fincubeDto : financeCubeDtoList) {
						financeCubeList.forEach(finCube -> {
							// A report cube is kept when the role grants a cube with the same ID,
							// and the contains check stops a cube granted by several roles from
							// being added twice.
							if (finCube.getId().equals(fincubeDto.getId()) && !financeCubeResultList.contains(finCube)) {
								financeCubeResultList.add(finCube);
							}
						});
					}
				}
			}
			// Cubes created by the same user who created the report are added even if no role
			// grants them.
			for (FinanceCubeDto fincubeDto : financeCubeList) {
				if (fincubeDto.getOwner().equals(report.getCreatedBy().toString())
						&& !financeCubeResultList.contains(fincubeDto)) {
					financeCubeResultList.add(fincubeDto);
				}
			}
			// An empty result is reported as a failure with a message rather than as an empty
			// successful store.
			if (financeCubeResultList.size() == 0) {
				storeResult.setSuccess(false);
				storeResult.setMessage("No Cubes exist !!!!");
				return storeResult;
			}
			storeResult.setRecords(financeCubeResultList);
			storeResult.setSuccess(true);
		} catch (Exception e) {
			// Any error, including a missing report, missing cubes property or missing cube, is
			// returned as a failed store with the exception message.
			LOGGER.error("Error while fetching finance cubes for report: {}", e.getMessage());
			storeResult.setSuccess(false);
			storeResult.setMessage("error : " + e.getMessage());
		}

		return storeResult;
	}

	/**
	 * Loads the report by ID and lets the meta-object service build its finance DTO.
	 */
	@ExtDirectMethod
	public FinanceReportDTO getFinanceReport(Long reportId) {
		Report report = (Report) metaObjectRepository.getOne(reportId);
		return metaObjectService.convertReportToFinanceObject(report);
		
	}

	/**
	 * Returns null when the report is missing or has no template bytes; if parsing fails, the DTO
	 * is still returned, just without a workbook.
	 */
	@ExtDirectMethod
	public FinanceSheetDTO getFinanceReportTemplate(Long reportId) {
		Report report = (Report) metaObjectRepository.getOne(reportId);
		FinanceSheetDTO dto = null;
		if (report != null) {

			// the "template" property, else the template file saved with the report
			byte[] file = financeReportService.getFinanceTemplateContents(report);
			if (file != null && file.length > 0) {
				LOGGER.debug("reading multipart excel file content");
				dto = new FinanceSheetDTO();
				try {
					ExcelToJson ejson = new ExcelToJson();
					CPMWorkbook wb = ejson.proceeFile(file);
					dto.setWorkbook(wb);
				} catch (Exception ex) {
					// A parsing error is logged and swallowed, so the caller sees an empty DTO
					// instead of an exception.
					LOGGER.error("error on reading excel file", ex);
				}
			}

		}
		return dto;
	}

}
