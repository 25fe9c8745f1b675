/*
 * Validates a report access request and assembles the ReportAccessTypeData used to serve it. The
 * request token is checked for existence and expiry, and its security flag must match the
 * requested public or private access. The user whose login goes into a generated auth token is
 * then chosen. Report parameters come from a stored run, from the request values or not at all,
 * and single-letter request flags are copied onto the result. Every token rejection surfaces as
 * ReportAccessException before anything is built.
 */
package com.mivirel.reporting.web.reporting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.integration.ReportOutputIntegration;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.ReportOutputIntegrationRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.web.util.DateUtils;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Context for Report Access Type data details fetch preparation.
 * 
 */
@Component
public class ReportAccessTypeDataContext extends AbstractReportDataContext {
	private static final Logger LOGGER = LoggerFactory.getLogger(ReportAccessTypeDataContext.class);

	@Autowired
	private UserService userService;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private JotAuthTokenProvider authTokenProvider;

	@Autowired
	private ReportOutputIntegrationRepository reportOutputIntegrationRepository;

	/**
	 * 
	 * @param requestParams
	 *            {@link Map}
	 * @param accessType
	 *            {@link ReportAccessType}
	 * @return {@link ReportAccessTypeData}
	 * @throws ReportAccessException
	 */
	public ReportAccessTypeData buildReportAccessTypeData(final Map<String, String> requestParams,
			final ReportAccessType accessType) throws ReportAccessException {

		ReportAccessTypeData accessTypeData = null;
		Report report = null;
		User user = null;

		Long userId = null;

		AccessToken accessToken = userService.findToken(requestParams.get("token"));

		// Validating token.
		if (requestParams.get("token") == null || accessToken == null || accessToken.isExpired()) {
			throw new ReportAccessException("Invalid token");
		}

		// Security tokens are reserved for private access and plain tokens for public access; a
		// mismatch in either direction is rejected.
		if (accessType.getAccessTypeEnum().equals(ReportAccessTypeEnum.PUBLIC) && accessToken.isSecurity()) {
			throw new ReportAccessException("Private security token cannot be used for public reports");
		}

		if (accessType.getAccessTypeEnum().equals(ReportAccessTypeEnum.PRIVATE) && !accessToken.isSecurity()) {
			throw new ReportAccessException("Public token cannot be used for private reports");
		}

		if (accessToken.getReportId() != null) {
			report = (Report) metaObjectRepository.getOne(accessToken.getReportId());
		}
		// The report's creator becomes the default user. When the token has no report id, user
		// stays null unless the private branch below sets it.
		if (report != null) {
			userId = report.getCreatedBy();
			user = userRepository.getOne(userId);
		}

		LOGGER.debug("Building report access type data for report : [{}]", accessToken.getReportId());

		// For private access, the user whose login matches the username parameter ignoring case
		// replaces the report creator. If that lookup returns null, no auth token is generated.
		if (accessType.getAccessTypeEnum().equals(ReportAccessTypeEnum.PRIVATE)) {
			LOGGER.debug("Private report access type recieved for user : [{}]", requestParams.get("username"));
			user = userRepository.findOneByLoginIgnoreCase(requestParams.get("username"));
		}

		Map<String, Object> reportParams = null;

		// Process based requests get no report params.
		if (requestParams.get("runId") != null) {
			ReportOutputIntegration reportOutIntObj = reportOutputIntegrationRepository
					.findOneByRunId(requestParams.get("runId"));
			if (reportOutIntObj != null) {
				reportParams = reportOutIntObj.getOutputParameters();
			}
		} else if (requestParams.get("processId") == null) {
			reportParams = populateReportParams(requestParams.get("token"), requestParams);
		}

		String reportParamsVal = null;
		if (reportParams != null && !reportParams.isEmpty()) {
			try {
				reportParamsVal = objectMapper.writeValueAsString(reportParams);

				if (StringUtils.isNotBlank(reportParamsVal)) {
					// Escaping lets the JSON sit inside a JavaScript string literal; a double
					// quote, for example, becomes a backslash followed by a quote.
					reportParamsVal = StringEscapeUtils.escapeJavaScript(reportParamsVal);
				}

				LOGGER.debug("Adding report params value to report access type context for report : [{}]",
						accessToken.getReportId());
			} catch (JsonProcessingException e) {
				// Serialization failure is only logged; reportParamsVal stays null and the build
				// continues.
				LOGGER.error("Json construction failed for external report params", e);
			}
		}

		accessTypeData = new ReportAccessTypeData(reportParamsVal, requestParams, accessToken.isSecurity(),
				accessToken.getReportId());
		Date tokenExpiryDate = null;
		// The token's own expiry wins. A public token without one gets the date from
		// getDateAfterYear, while a private token without one passes a null expiry to the token
		// provider.
		if (accessToken.getExpiry() != null) {
			tokenExpiryDate = accessToken.getExpiry();
		} else if (accessType.getAccessTypeEnum().equals(ReportAccessTypeEnum.PUBLIC)) {
			tokenExpiryDate = DateUtils.getDateAfterYear();
		}

		if (user != null) {
			accessTypeData.setJotAuthToken(authTokenProvider.generateToken(user.getLogin(), tokenExpiryDate));
		}

		String portal = requestParams.get("portal");
		// Each flag is set only when its parameter equals y ignoring case, and any other or absent
		// value leaves it false. The portal parameter sets embedded, not fromPortal.
		if (StringUtils.isNotBlank(portal) && "y".equalsIgnoreCase(portal)) {
			accessTypeData.setEmbedded(true);
		}

		String orbitHeader = requestParams.get("OH");
		if (StringUtils.isNotBlank(orbitHeader) && "y".equalsIgnoreCase(orbitHeader)) {
			accessTypeData.setOrbitHeader(true);
		}

		String filterRegion = requestParams.get("FR");
		if (StringUtils.isNotBlank(filterRegion) && "y".equalsIgnoreCase(filterRegion)) {
			accessTypeData.setFilterRegion(true);
		}

		String autoRun = requestParams.get("AR");
		if (StringUtils.isNotBlank(autoRun) && "y".equalsIgnoreCase(autoRun)) {
			accessTypeData.setAutoRun(true);
		}

		String dashBoardReport = requestParams.get("db");
		// db=pub in any case records the publisher report type and db=y marks a dashboard report;
		// a single value can set only one of them.
		if (StringUtils.isNotBlank(dashBoardReport) && "pub".equalsIgnoreCase(dashBoardReport)) {
			accessTypeData.setPublisherReportType(dashBoardReport);
		} else if (StringUtils.isNotBlank(dashBoardReport) && "y".equalsIgnoreCase(dashBoardReport)) {
			accessTypeData.setDashBoardReport(true);
		}

		String screenshot = requestParams.get("screenshot");
		if (StringUtils.isNotBlank(screenshot) && "y".equalsIgnoreCase(screenshot)) {
			accessTypeData.setScreenshot(true);
		}

		LOGGER.info(
				"Report access type context preparation completed for report id : [{}], report link type : [{}] and report access type : [{}]",
				accessToken.getReportId(), accessType.getAccessLinkTypeEnum(), accessType.getAccessTypeEnum());
		return accessTypeData;

	}

}
