/*
 * ExtDirect controller with three remote methods for nodes of type "adapter". buildQueryColumns
 * turns a request into web service metadata pointing at a callback URL built from the configured
 * web node URL, appends the selected cloud data source's account id and OAuth key, secret and
 * token values as parameters, and lets WebServiceMetadataService fill in the columns.
 * importWebService and refreshNodeParameters stamp the incoming metadata with node type "adapter"
 * and hand it to the service's import or refresh with the fixed locale "en". Each method catches
 * any exception from its service call, logs it, and rethrows a RuntimeException whose message
 * embeds the original's toString.
 */
package com.mivirel.reporting.services.external;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.mivirel.reporting.dataset.nodes.WebServiceNode;
import com.mivirel.reporting.dto.WebServiceMetadataParameterDTO;
import com.mivirel.reporting.dto.WebserviceMetadataDTO;
import com.mivirel.reporting.services.CloudDataSourceService;
import com.mivirel.reporting.services.WebServiceMetadataService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.controllers.AbstractController;
import com.mivirel.reporting.web.controllers.CloudDataSourceDTO;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Sencha(ExtDirect) controller class for ADAPTER node.
 *
 */
@Controller("AdapterNodeController")
public class AdapterNodeController extends AbstractController {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterNodeController.class);

	@Autowired
	private WebServiceMetadataService webServiceMetadataService;

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private CloudDataSourceService cloudDataSourceService;

	@ExtDirectMethod
	public WebserviceMetadataDTO buildQueryColumns(AdapterNodeRequestDTO adapterNodeRequestDTO) {

		LOGGER.info("Building netsuite adapter query");

		Long dataSourceId = adapterNodeRequestDTO.getDatasourceId();
		// The result is used below without a null check, so the id must resolve to an existing
		// cloud data source of the signed-in user.
		CloudDataSourceDTO cloudDataSource = cloudDataSourceService.getCloudDataSourceById(dataSourceId);

		final String callbackURL = reportingProperties.getWebNodeUrl() + "/web/external/adapter/netsuite/pull-data";
		// A new list is filled so the appends below never modify the request's own params list.
		final List<WebServiceMetadataParameterDTO> parameters = new ArrayList<>();

		// The request's params list must not be null, as it is iterated directly; an empty list
		// leaves only the five parameters appended below.
		for (WebServiceMetadataParameterDTO param : adapterNodeRequestDTO.getParams()) {
			parameters.add(param);
		}

		WebServiceMetadataParameterDTO param = null;

		// Each parameter needs its own DTO: reusing one instance would add the same object five
		// times, all holding the last value.
		param = new WebServiceMetadataParameterDTO();
		param.setName("accountid");
		param.setValue(cloudDataSource.getAccountId());
		parameters.add(param);

		param = new WebServiceMetadataParameterDTO();
		param.setName("oauth_consumer_key");
		param.setValue(cloudDataSource.getConsumerKey());
		parameters.add(param);

		param = new WebServiceMetadataParameterDTO();
		param.setName("oauth_consumer_secret");
		param.setValue(cloudDataSource.getConsumerSecret());
		parameters.add(param);

		param = new WebServiceMetadataParameterDTO();
		param.setName("oauth_token");
		param.setValue(cloudDataSource.getTokenKey());
		parameters.add(param);

		param = new WebServiceMetadataParameterDTO();
		param.setName("oauth_token_secret");
		param.setValue(cloudDataSource.getTokenSecret());
		parameters.add(param);

		// The callback is described as a REST POST returning JSON whose rows sit under
		// /searchRowList.
		WebserviceMetadataDTO webserviceMetadataDTO = new WebserviceMetadataDTO();

		webserviceMetadataDTO.setId(adapterNodeRequestDTO.getId());
		webserviceMetadataDTO.setPhysicalObjectId(adapterNodeRequestDTO.getPhysicalObjectId());
		webserviceMetadataDTO.setUrl(callbackURL);
		webserviceMetadataDTO.setMethod("POST");
		webserviceMetadataDTO.setResponseType("JSON");
		webserviceMetadataDTO.setResultNodePath("/searchRowList");
		webserviceMetadataDTO.setWebServiceType("REST");
		webserviceMetadataDTO.setName(adapterNodeRequestDTO.getName());
		webserviceMetadataDTO.setDescription(adapterNodeRequestDTO.getDescription());
		webserviceMetadataDTO.setNodeType("adapter");
		webserviceMetadataDTO.setParameters(parameters);

		// If populating fails, the error is logged and rethrown to the caller.
		try {
			webserviceMetadataDTO.setDataSourceId(dataSourceId);
			// The data source id is set first so the DTO handed to populateColumns carries it; the
			// service's returned DTO then replaces the local one and is what the caller receives.
			webserviceMetadataDTO = webServiceMetadataService.populateColumns(webserviceMetadataDTO);
			LOGGER.debug("NetSuite query build completed");
		} catch (Exception e) {
			LOGGER.error("NetSuite query build failed", e);
			// Any exception, unchecked ones included, becomes a RuntimeException carrying only
			// e.toString(); the full stack trace appears only in the log line above.
			throw new RuntimeException("NetSuite query build failed. Error=>" + e.toString());
		}

		LOGGER.info("NetSuite query build completed");

		return webserviceMetadataDTO;
	}

	@ExtDirectMethod
	public void importWebService(Long datasetId, Long logicalTableId, WebServiceNode webServiceNode) {
		LOGGER.info("NetSuite qury object importing for datasetid : [{}]", datasetId);
		final String locale = "en";

		try {
			// A null node or nested metadata DTO throws NullPointerException inside the try, so it
			// also surfaces as the wrapped RuntimeException.
			webServiceNode.getWebServiceMetadataDTO().setNodeType("adapter");
			// Passes null as the service's second argument together with the fixed locale "en".
			webServiceMetadataService.importMetadata(datasetId, null, webServiceNode, locale);
		} catch (Exception e) {
			LOGGER.error("Error when importing netsuite object", e);
			throw new RuntimeException("Error when importing netsuite object. Error=>" + e.toString());
		}
		LOGGER.debug("Adapter node data imported");
	}

	@ExtDirectMethod
	public void refreshNodeParameters(Long datasetId, Long logicalTableId, WebserviceMetadataDTO webserviceMetadataDTO) {
		LOGGER.info("Adapter node paramters refreshing : [{}]", datasetId);
		final String locale = "en";

		try {
			// Node type is forced to "adapter" before refresh, matching what buildQueryColumns
			// sets; a null DTO ends in the wrapped RuntimeException.
			webserviceMetadataDTO.setNodeType("adapter");
			webServiceMetadataService.refreshMetadata(datasetId, null, webserviceMetadataDTO, locale);
		} catch (Exception e) {
			LOGGER.error("Error when adapter node paramters refreshing", e);
			throw new RuntimeException("Error when adapter node paramters refreshing. Error=>" + e.toString());
		}
		LOGGER.debug("Adapter node paramters refreshed");
	}
}
