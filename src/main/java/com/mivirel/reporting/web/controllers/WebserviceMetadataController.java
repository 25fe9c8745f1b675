/*
 * Ext Direct endpoints for web-service datasets: populating metadata columns, importing a web
 * service into a dataset, and reading WSDL details or a generated SOAP body. The populate and
 * import calls delegate to WebServiceMetadataService and register an audit event through
 * auditEventRegister on both success and failure. Their note, change type and AuditModel are
 * filled in as each call proceeds. On failure the audit is registered before a RuntimeException is
 * thrown. The WSDL and SOAP calls only wrap exceptions in RuntimeException.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.mivirel.reporting.dataset.nodes.WebServiceNode;
import com.mivirel.reporting.dto.SoapWsdlDTO;
import com.mivirel.reporting.dto.WebserviceMetadataDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.datasets.DataSetAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.domains.AuditModel;
import com.mivirel.reporting.services.WebServiceMetadataService;
import com.predic8.xml.util.ResourceDownloadException;

import javax.wsdl.WSDLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller("WebserviceMetadataController")
public class WebserviceMetadataController {

	private static final Logger logger = LoggerFactory.getLogger(WebserviceMetadataController.class);

	@Autowired
	private WebServiceMetadataService webServiceMetadataService;

	@Autowired
	protected EventRegister<AuditEvent> auditEventRegister;

	@ExtDirectMethod
	public WebserviceMetadataDTO populateColumns(WebserviceMetadataDTO webserviceMetadataDTO) {
		// These defaults describe failure; auditType stays FAILED in the catch block because it is
		// replaced only after the service call returns.
		String auditNote = "DataSet : Webservice fetching columns : failed";
		AuditChangeType auditType = AuditChangeType.FAILED ;
		AuditModel auditModel = new AuditModel();

		try {
			webserviceMetadataDTO = webServiceMetadataService.populateColumns(webserviceMetadataDTO);
			auditNote = "DataSet : Webservice fetching columns : Success" ;
			auditType = AuditChangeType.REFRESHED;
			// Appending "" turns a null name into the string "null" instead of passing null to the
			// audit model.
			auditModel.setOldName(webserviceMetadataDTO.getName() + "");
		}catch (Exception e) {
			logger.error("Error when populating metadata columns for the web service", e);
			auditNote = "DataSet : Webservice fetching columns : failed " + e.getMessage() ;
			// The failure audit uses the DTO that was passed in, since the reassignment from the
			// service call never completed.
			EventContext auditContext = new DataSetAuditTranslator(AuditActionType.DATASET, auditNote,
					auditType,webserviceMetadataDTO.getPhysicalObjectId(), auditModel).getContext();

			AuditEventBuilder builder = new AuditEventBuilder(auditContext);

			auditEventRegister.register(builder);
			// Registering the audit before throwing keeps a record of the failed attempt; only
			// e.toString() reaches the client message, and the cause is not attached.
			throw new RuntimeException("Error when populating metadata columns for the web service. Error=>" + e.toString());
		}
		// The success audit is keyed to the physical object id of the DTO returned by the service.
		EventContext auditContext = new DataSetAuditTranslator(AuditActionType.DATASET, auditNote,
				auditType,webserviceMetadataDTO.getPhysicalObjectId(), auditModel).getContext();

		AuditEventBuilder builder = new AuditEventBuilder(auditContext);

		auditEventRegister.register(builder);

		return webserviceMetadataDTO;
	}

	@ExtDirectMethod
	public void importWebService(Long datasetId, Long logicalTableId, WebServiceNode webServiceNode) {

		String auditNote = "DataSet : Webservice fetching columns : failed";
		AuditChangeType auditType = AuditChangeType.FAILED ;
		AuditModel auditModel = new AuditModel();
		// Imports always run with the "en" locale; the method accepts no locale parameter.
		String locale = "en";


		try {
			webServiceMetadataService.importMetadata(datasetId, logicalTableId, webServiceNode ,locale);
			auditNote = "DataSet : Webservice Importing : Success" ;
			auditType = AuditChangeType.INSERT;
			auditModel.setNewName(webServiceNode.getName());
			auditModel.setOldDataSourceId(datasetId);
		} catch (Exception e) {
			logger.error("Error when importing web service", e);
			auditNote = "DataSet : Webservice Importing : failed " + e.getMessage() ;
			// The failure audit is keyed to the node's metadata physical object id, while the
			// success audit below is keyed to datasetId.
			EventContext auditContext = new DataSetAuditTranslator(AuditActionType.DATASET, auditNote,
					auditType,webServiceNode.getWebServiceMetadataDTO().getPhysicalObjectId(), auditModel).getContext();

			AuditEventBuilder builder = new AuditEventBuilder(auditContext);

			auditEventRegister.register(builder);
			throw new RuntimeException("Error when importing web service. Error=>" + e.toString());
		}
		EventContext auditContext = new DataSetAuditTranslator(AuditActionType.DATASET, auditNote,
				auditType,datasetId, auditModel).getContext();

		AuditEventBuilder builder = new AuditEventBuilder(auditContext);

		auditEventRegister.register(builder);
	}

	@ExtDirectMethod
	public SoapWsdlDTO getWsdlDetails(String wsdlUrl) {
		try {
			return webServiceMetadataService.getWsdlDetails(wsdlUrl);
		} catch (WSDLException e) {
			// WSDLException and ResourceDownloadException are wrapped with different messages and
			// kept as the cause; unchecked exceptions from the service pass through unchanged.
			throw new RuntimeException("Error when fetching url ", e);
		} catch (ResourceDownloadException e1) {
			throw new RuntimeException("Invalid Wsdl url ", e1);
		}
	}

	@ExtDirectMethod
	public String getSoapBody(String soapUrl,String method) {
		try {
			return webServiceMetadataService.generateSoapBody(soapUrl,method);
		} catch (Exception e) {
			throw new RuntimeException("Error when fetching url ", e);
		}
	}

}
