package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.report.integration.ReportOutputIntegration;
import com.mivirel.reporting.repositories.ReportOutputIntegrationRepository;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Run ids of the report integration API: an outside caller gets a run id, hands in the report
 * parameters under it, then opens the report with the run id, which reads the parameters back.
 */
@Service
public class OrbitIntegrationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(OrbitIntegrationService.class);

	@Autowired
	private ReportOutputIntegrationRepository reportOutputIntegrationRepository;

	/**
	 * @return a new run id, stored with the user and the (already validated) report token
	 */
	@Transactional
	public String createRunId(String login, String token) {
		ReportOutputIntegration integration = new ReportOutputIntegration();
		integration.setRunId(UUID.randomUUID().toString());
		integration.setLogin(login);
		integration.setToken(token);
		reportOutputIntegrationRepository.save(integration);
		LOGGER.info("Integration run id created for user {}", login);
		return integration.getRunId();
	}

	/**
	 * Stores the report parameters under the run id.
	 *
	 * @return the run id
	 */
	@Transactional
	public String populateParameters(String runId, Map<String, Object> parameters) {
		ReportOutputIntegration integration = reportOutputIntegrationRepository.findOneByRunId(runId);
		if (integration == null) {
			throw new IllegalArgumentException("Invalid RunId, please try with valid ORBIT report RunId");
		}
		integration.setOutputParameters(parameters);
		reportOutputIntegrationRepository.save(integration);
		LOGGER.debug("Parameters stored for run id {}", runId);
		return runId;
	}
}
