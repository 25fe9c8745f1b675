/*
 * Exposes three JSON POST endpoints through which an external caller, identified by a report
 * access token, creates a run id, attaches parameter values to a run id, or does both in one call.
 * Each endpoint first looks the token up and answers a missing or expired token with a plain
 * message string. Otherwise it resolves the token's user and starts a session for that user on the
 * request before calling OrbitIntegrationService. Parameter maps go through
 * getReportActualParameters, which checks names and required values against the token's own report
 * definition and converts each value to its declared type. Failures during that step are logged,
 * and their message is returned as the response body.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.integration.ReportOutputIntegration;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.ReportIntegrationVO;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.ReportOutputIntegrationRepository;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.OrbitIntegrationService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.web.controllers.launchers.OrbitLaunchSecurityService;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;
import com.mivirel.reporting.web.util.ExternalReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Class OrbitIntegrationRestController.
 */
@RestController
public class OrbitIntegrationRestController {
	private static final Logger logger = LoggerFactory.getLogger(OrbitIntegrationRestController.class);

	/**
	 * Key under which the caller's responsibility_id value is stored in the nested extraParams
	 * map, kept apart from the report's own parameters.
	 */
	private static final String RESP_ID = "ORACLE_RESP_ID";

	@Autowired
	private UserService userService;

	@Autowired
	private OrbitIntegrationService orbitIntegrationService;

	@Autowired
	private ReportOutputIntegrationRepository reportOutputIntegrationRepository;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private OrbitLaunchSecurityService orbitLaunchSecurityService;

	/**
	 * Combines createRunId and populateParameters: the new run id is passed straight to parameter
	 * population, so the caller needs no second request.
	 */
	@PostMapping(value = "/api/createRunIdAndPopulateParams", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public String createRunIdAndPopulateParams(@Valid @RequestBody ReportIntegrationVO vo, BindingResult bindingResult, HttpServletRequest request, HttpServletResponse response) throws NoHTMLScriptAllowedException {
		// Any bean-validation failure on the body surfaces as NoHTMLScriptAllowedException,
		// whichever constraint failed.
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		final AccessToken token = userService.findToken(vo.getToken());
		// Unknown and expired tokens get the same answer, returned as a normal response body
		// rather than an error status.
		if (token == null || token.isExpired()) {
			logger.error("Invalid Token ID : {}", vo.getToken());
			return "Invalid token, please try with valid ORBIT report token";
		}
		// The user is resolved from the token string again, separately from the AccessToken
		// already loaded.
		final User tokenUser = userService.findUserByAccessToken(vo.getToken());
		// The session is set up before any integration service call, so those calls run with the
		// token user's session on this request.
		orbitLaunchSecurityService.initializeOrbitSession(tokenUser, request);
		// The run id is created before parameters are checked, so a rejected parameter map below
		// still leaves this run id created.
		final String runId = orbitIntegrationService.createRunId(tokenUser.getLogin(), vo.getToken());
		try {
			// The report definition comes from the token's report id, not from anything in the
			// request body.
			return orbitIntegrationService.populateParameters(runId, getReportActualParameters(token.getReportId(), vo.getParameters(), request));
		} catch (Exception ex) {
			// Unknown names, missing required values and conversion errors all end here, and only
			// the exception message is returned to the caller.
			logger.error("Error during parameter population : {}", ex);
			logger.error(ex.toString());
			return ex.getMessage();
		}
	}

	@PostMapping(value = "/api/createRunId", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_JSON_VALUE })
	public String createRunId(@Valid @RequestBody ReportIntegrationVO vo, HttpServletRequest request) {
		final AccessToken token = userService.findToken(vo.getToken());
		if (token == null || token.isExpired()) {
			logger.error("Invalid Token ID : {}", vo.getToken());
			return "Invalid token, please try with valid ORBIT report token";
		}
		final User tokenUser = userService.findUserByAccessToken(vo.getToken());
		orbitLaunchSecurityService.initializeOrbitSession(tokenUser, request);
		// The run id string itself is the response body; the caller sends it back to
		// populateParameters.
		return orbitIntegrationService.createRunId(tokenUser.getLogin(), vo.getToken());
	}

	@PostMapping(value = "/api/populateParameters", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_JSON_VALUE })
	public String populateParameters(@Valid @RequestBody ReportIntegrationVO vo, HttpServletRequest request, HttpServletResponse response) {
		final AccessToken token = userService.findToken(vo.getToken());
		if (token == null || token.isExpired()) {
			logger.error("Invalid Token ID : {}", vo.getToken());
			return "Invalid token, please try with valid ORBIT report token";
		}
		final User tokenUser = userService.findUserByAccessToken(vo.getToken());
		orbitLaunchSecurityService.initializeOrbitSession(tokenUser, request);
		// The run id must already exist from an earlier createRunId call. An unknown one throws
		// instead of returning a message, unlike the token check above.
		final ReportOutputIntegration reportOutputIntegration = reportOutputIntegrationRepository.findOneByRunId(vo.getRunId());
		if (reportOutputIntegration == null) {
			logger.error("Invalid RunId : {}", vo.getRunId());
			throw new RuntimeException("Invalid RunId, please try with valid ORBIT report RunId");
		}
		try {
			return orbitIntegrationService.populateParameters(vo.getRunId(), getReportActualParameters(token.getReportId(), vo.getParameters(), request));
		} catch (Exception ex) {
			logger.error("Error during parameter population : {}", ex);
			logger.error(ex.toString());
			return ex.getMessage();
		}
	}

	/**
	 * Parameter validation and converting to actual datatype
	 * 
	 * @param reportId
	 *            the report id
	 * @param reportParams
	 *            the report params
	 * @param request
	 *            the request
	 * @return Map<String, Object>
	 */
	private Map<String, Object> getReportActualParameters(Long reportId, Map<String, Object> reportParams, HttpServletRequest request) {
		// Loads the report through the generic meta-object repository and converts it to its
		// client form to read the declared parameter list.
		final Report orbitReport = (Report) metaObjectRepository.getOne(reportId);
		ClientReport clientReport = metaObjectService.convertToClientReport(orbitReport);
		final List<ClientParameter> clientParameters = clientReport.getClientQueryModel().getParameters();
		// Declared names collected once for the membership test on each incoming key.
		List<String> paramName = new ArrayList<String>();
		for (ClientParameter cParam : clientParameters) {
			paramName.add(cParam.getName());
		}
		Map<String, Object> finalReportParams = new HashMap<String, Object>();
		// Every incoming key must be a declared parameter name or responsibility_id, and the first
		// unknown key aborts the whole call. Example: a report declares region and year. Input
		// {region: EU, responsibility_id: 50} gives extraParams {RESP_ID: 50} plus a converted
		// region. Input {regn: EU} throws "regn: Report Parameter...".
		for (String key : reportParams.keySet()) {
			if ("responsibility_id".equalsIgnoreCase(key)) {
				Map<String, Object> extraParams = new HashMap<String, Object>();
				extraParams.put(RESP_ID, reportParams.get("responsibility_id"));
				// Putting extra params Map inside report whole param map
				finalReportParams.put("extraParams", extraParams);
			}
			// Matching against declared names is case-sensitive; only responsibility_id is
			// compared ignoring case.
			if (!paramName.contains(key) && !"responsibility_id".equalsIgnoreCase(key)) {
				throw new RuntimeException(key + ": Report Parameter does't exists, please check the correct parameter name");
			}
		}
		// An empty input map skips the required-value checks, so the result is an empty map.
		if (MapUtils.isNotEmpty(reportParams)) {
			for (ClientParameter clientParameter : clientParameters) {
				// A required parameter fails when it is absent, null, or its string form is blank,
				// e.g. "   ".
				if (clientParameter.getRequired() && (reportParams.get(clientParameter.getName()) == null || StringUtils.isBlank(reportParams.get(clientParameter.getName()).toString()))) {
					throw new RuntimeException("Parameter value missing for the parameter=>" + clientParameter.getName());
				}
				Object parameterValue = reportParams.get(clientParameter.getName());
				// Only non-null values are converted and stored, so optional parameters the caller
				// omits are left out of the result rather than stored as null.
				if (parameterValue != null) {
					parameterValue = ExternalReportUtil.convertToActualValue(parameterValue, clientParameter);
					finalReportParams.put(clientParameter.getName(), parameterValue);
				}
			}
		}
		return finalReportParams;
	}
}
