/*
 * Turns raw request values into typed report parameters for the report behind an access token. The
 * token leads to its report, which is converted to a client report. Any logical-model filters are
 * merged into the front of its query model, and then each query parameter is checked against the
 * values and converted. ReportAccessTypeDataContext inherits populateReportParams and calls it
 * with the whole request map.
 */
package com.mivirel.reporting.web.reporting;

import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.web.util.ExternalReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base class of all the data details related to the report.
 * 
 */
public abstract class AbstractReportDataContext {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractReportDataContext.class);

	@Autowired
	private AccessTokenRepository accessTokenRepository;

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	/**
	 * Method to populate the report parameter values
	 * 
	 * @param token
	 *            {@link String}
	 * @param values
	 *            {@link Map}
	 * @return {@link Map} of report parameter names to converted values
	 */
	public Map<String, Object> populateReportParams(final String token, final Map<String, String> values) {
		// Stays empty and is returned as such when values is null or empty, and no lookup happens
		// then.
		Map<String, Object> reportParams = new HashMap<String, Object>();

		if (values != null && !values.isEmpty()) {
			AccessToken accessToken = accessTokenRepository.findByToken(token);

			Report orbitReport = (Report) metaObjectRepository.getOne(accessToken.getReportId());
			ClientReport clientReport = metaObjectService.convertToClientReport(orbitReport);
			ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();

			if (clientQueryModel != null) {
				// The client report's logical model properties hold a list of logical-model
				// filters under the key filters; each pairs a condition with the parameter it
				// reads from.
				List<LogicalModelFilter> logicalModelFilters = (List<LogicalModelFilter>) clientReport.getLogicalModelProperties()
						.get("filters");
				if (logicalModelFilters != null) {
					List<ClientConstraint> lmFilters = new ArrayList<ClientConstraint>();
					List<ClientParameter> lmParams = new ArrayList<ClientParameter>();
					for (LogicalModelFilter logicalModelFilter : logicalModelFilters) {
						ClientConstraint lmFilter = logicalModelFilter.getCondition();
						// Each condition is tied to its parameter by name, so the constraint and
						// parameter lists stay linked after merging.
						lmFilter.setParameterName(logicalModelFilter.getParameter().getName());
						lmFilter.setValueType(3);
						lmFilters.add(logicalModelFilter.getCondition());
						lmParams.add(logicalModelFilter.getParameter());

					}

					if (CollectionUtils.isNotEmpty(lmFilters)) {
						// Inserting at index 0 puts the logical-model filters and their parameters
						// ahead of the query model's own while keeping their order. This changes
						// the query model held by clientReport in place, so the loop below also
						// checks and converts them.
						clientQueryModel.getConstraints().addAll(0, lmFilters);
						clientQueryModel.getParameters().addAll(0, lmParams);
					}
				}

				List<ClientParameter> clientParameters = clientReport.getClientQueryModel().getParameters();
				for (ClientParameter clientParameter : clientParameters) {

					// A required parameter with a null, empty or whitespace-only value aborts the
					// whole call with a RuntimeException naming it; no partial map is returned.
					if (clientParameter.getRequired() && StringUtils.isBlank(values.get(clientParameter.getName()))) {
						LOGGER.error("Orbit report required parameter is missed. Please check : {}",
								clientParameter.getName());
						throw new RuntimeException(
								"Parameter value missing for the parameter=>" + clientParameter.getName());
					}

					String reqValue = values.get(clientParameter.getName());
					// Optional parameters with blank values are left out, and value keys matching
					// no parameter name are ignored. For example, values {region=EU, token=abc}
					// with one parameter named region yields only region, converted according to
					// that parameter's definition.
					if (StringUtils.isNotBlank(reqValue)) {
						Object convertedValue = ExternalReportUtil
								.convertToActualValue(values.get(clientParameter.getName()), clientParameter);
						reportParams.put(clientParameter.getName(), convertedValue);
					}
				}
			}
		}

		return reportParams;
	}

}
