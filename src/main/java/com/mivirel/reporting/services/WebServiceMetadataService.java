/*
 * Turns a REST or SOAP web service description into reporting metadata and into the Teiid SQL text
 * that calls the service. For REST, generateQuery builds a SELECT over an invokeHttp call whose
 * result is read by XMLTABLE. For SOAP, it builds an EXEC statement and a procedure rendered from
 * a Velocity template. importMetadata feeds that query into a chain of saved meta objects (domain,
 * WEBSERVICE-flagged physical model, physical table and columns, logical model, logical table and
 * columns, business object and category), then writes the resulting keys back onto the web service
 * node. populateColumns and the WSDL methods prepare the column list beforehand through
 * WebServiceMetadataHelper, and refreshMetadata rewrites a stored physical table's query after the
 * DTO changes.
 */
package com.mivirel.reporting.services;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.nodes.WebServiceNode;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.TableType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.SoapWsdlDTO;
import com.mivirel.reporting.dto.WebServiceMetadataColumnDTO;
import com.mivirel.reporting.dto.WebServiceMetadataParameterDTO;
import com.mivirel.reporting.dto.WebserviceMetadataDTO;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.WebServiceMetaDataException;
import com.mivirel.reporting.services.util.RandomUtil;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;
import com.predic8.wsdl.Binding;
import com.predic8.wsdl.BindingOperation;
import com.predic8.wsdl.Definitions;
import com.predic8.wsdl.WSDLParser;
import com.predic8.wstool.creator.RequestCreator;
import com.predic8.wstool.creator.RequestTemplateCreator;
import com.predic8.wstool.creator.SOARequestCreator;

import groovy.xml.MarkupBuilder;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.WSDLException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@Service
public class WebServiceMetadataService implements IWebServiceMetadataService {

	private static final Logger logger = LoggerFactory
			.getLogger(WebServiceMetadataService.class);

	/**
	 * Suffix of the name given to each physical model this service creates, placed after the
	 * upper-cased physical-model prefix from Util.
	 */
	private static final String WebServicePhysicalModelName = "WEBSERVICES MODEL";

	@Autowired
	private WebServiceMetadataHelper webServiceMetadataHelper;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private VelocityEngine velocityEngine;

	/**
	 * Runs as one transaction, builds or reuses each meta object for the node and returns the
	 * saved domain. A null datasetId creates a new domain; otherwise the existing one is loaded. A
	 * given logicalTableId has that logical table deleted first. The dataset developer check,
	 * which can throw UnAuthorizedOrbitActionException, runs only after the physical and logical
	 * tables have been saved.
	 */
	@Transactional
	public Domain importMetadata(Long datasetId, Long logicalTableId, WebServiceNode webServiceNode,String locale) throws UnAuthorizedOrbitActionException{

		WebserviceMetadataDTO webserviceMetadataDTO = webServiceNode
				.getWebServiceMetadataDTO();
		// When the DTO carries no columns they are rebuilt from the node's own columns, so in that
		// case both lists hold the same entries in the same order, which the positional matching
		// further down relies on.
		if (CollectionUtils.isEmpty(webserviceMetadataDTO.getColumns())) {
			for (NodeColumn nCol : webServiceNode.getColumns()) {
				WebServiceMetadataColumnDTO column = new WebServiceMetadataColumnDTO();
				column.setName(nCol.getColumnName());
				column.setLabel(nCol.getName());
				column.setDataType(nCol.getDatatype());
				column.setNodePath(nCol.getPathExpression());
				webserviceMetadataDTO.getColumns().add(column);
			}
		}



		// One random key feeds both the SOAP EXEC statement and the SOAP procedure template, so
		// the two are built around the same name; the REST branch of generateQuery never reads it.
		String randamKey = RandomUtil.generateRandomObjectKey();
		// A query already stored on the node wins over a freshly generated one.
		final String queryUrl = (webServiceNode.getQuery() == null ? 
				generateQuery(webserviceMetadataDTO, randamKey)
				: webServiceNode.getQuery());
		// Null for any service type other than SOAP.
		final String soapProcedure = getSoapProcedure(webserviceMetadataDTO, randamKey);
		logger.debug("final Teiid query generated : Query \t\t\t{}", queryUrl);
		logger.debug("final Teiid query generated : Soap procedure \t{}", soapProcedure);

		Domain domain = null;
		if (datasetId != null) {
			domain = (Domain) metaObjectRepository.getOne(datasetId);
		} else {
			domain = metaObjectService.createNewDomain();
			domain.setDefaultLocaleName(webServiceNode.getName());
			domain.setDefaultLocaleDescription(webServiceNode.getDescription());
			// A node that wraps a SQL node produces a business-object domain; otherwise a plain
			// dataset.
			domain.setDomainType(webServiceNode.getSqlNode()!=null?DomainType.BUSINESSOBJECT:DomainType.DATASET);
			domain = metaObjectRepository.save(domain);
			logger.debug("Created new dataset with the name=>{} and key={}",
					webServiceNode.getName(), domain.getObjectKey());
		}

		SqlPhysicalModel physicalModel = null;
		LogicalModel logicalModel = null;
		Category businessObject = null;
		// A domain without physical models gets one flagged WEBSERVICE, which the loop below then
		// picks up.
		if (CollectionUtils.isEmpty(domain.getPhysicalModels())) {
			logger.debug("Creating default physical model with staging datasource");
			physicalModel = new SqlPhysicalModel();
			physicalModel.setName(new LocalizedString(locale, Util
					.getPhysicalModelIdPrefix().toUpperCase()
					+ " "
					+ WebServicePhysicalModelName));
			physicalModel.setDomain(domain);
			physicalModel.setProperty("WEBSERVICE",true);
			physicalModel = metaObjectRepository
					.save(physicalModel);
			domain.addPhysicalModel(physicalModel);
		}

		/*
		 * reuse the physical model flagged with the WEBSERVICE property,
		 * otherwise create a new one
		 */
		boolean newPhysicalModel = true;
		// Picks the first physical model carrying the WEBSERVICE property; if none does, a new
		// flagged model is created, so from here on physicalModel is always a WEBSERVICE model.
		for (IPhysicalModel iPhysicalModel : domain.getPhysicalModels()) {
			physicalModel = (SqlPhysicalModel) iPhysicalModel;
			if(physicalModel.getProperty("WEBSERVICE")!=null){
				newPhysicalModel = false;
				break;
			}
		}

		if(newPhysicalModel){
			physicalModel = createPhysicalModel(domain, locale);
			domain.addPhysicalModel(physicalModel);
		}

		// A default logical model is created only when none exists; it is named from the
		// beautified domain name and bound to the chosen physical model.
		if (CollectionUtils.isEmpty(domain.getLogicalModels())) {
			String beautifyName = Util.beautifyName(domain
					.getDefaultLocaleName());
			logger.debug("Creating default logical model");
			logicalModel = new LogicalModel();
			logicalModel.setName(new LocalizedString(locale, Util
					.getLogicalModelIdPrefix().toUpperCase()
					+ " "
					+ beautifyName));
			logicalModel.setDomain(domain);
			logicalModel.setPhysicalModel(physicalModel);
			logicalModel = metaObjectRepository
					.save(logicalModel);
			domain.addLogicalModel(logicalModel);
			logger.debug("Saved and added logical model={},key={}",
					logicalModel.getDefaultLocaleName(),
					logicalModel.getObjectKey());
		}

		// Only the first logical model and its first category are used; with no categories
		// businessObject stays null and one is created near the end.
		logicalModel = domain.getLogicalModels().get(0);
		List<Category> businessObjects = logicalModel.getCategories();
		if (CollectionUtils.isNotEmpty(businessObjects)) {
			businessObject = businessObjects.get(0);
		} else {
			logger.debug("Business object does not exist for domain {} "
					, domain);
		}

		LogicalTable logicalTable = null;
		// if the client specified a logical table to replace, remove it
		if (logicalTableId != null) {
			logicalTable = (LogicalTable) metaObjectRepository.getOne(logicalTableId);
			if (logicalTable != null) {
				logicalModel.getLogicalTables().remove(logicalTable);
				metaObjectRepository.delete(logicalTable);
				logicalModel = metaObjectRepository
						.save(logicalModel);
			}
		}

		SqlPhysicalTable physicalTable = null;
		// A positive physical object id means the physical table is reused and updated in place; a
		// null, zero or negative id creates a new table under the chosen physical model.
		if(webserviceMetadataDTO.getPhysicalObjectId() != null &&  webserviceMetadataDTO.getPhysicalObjectId() >0){
			physicalTable = (SqlPhysicalTable) metaObjectRepository.getOne(webserviceMetadataDTO.getPhysicalObjectId());
		}else{
			physicalTable = new SqlPhysicalTable(physicalModel);
		}

		physicalTable.setDefaultLocaleName(webServiceNode.getName());
		physicalTable.setDefaultLocaleDescription(webServiceNode
				.getDescription());
		// The target table holds query text rather than a table name, marked as inline SQL.
		physicalTable.setTargetTableType(TargetTableType.INLINE_SQL);


		// record the soap procedure generated
		physicalTable.setProperty("SOAP_PROCEDURE", soapProcedure);

		// This unqualified value is replaced below once the logical table key is known.
		physicalTable.setTargetTable(queryUrl);
		physicalTable.setTableType(TableType.OTHER);


		List<IPhysicalColumn> fields = new ArrayList<IPhysicalColumn>();
		List<WebServiceMetadataColumnDTO> columns = webserviceMetadataDTO
				.getColumns();
		int i = 0;

		// Builds one physical column per DTO column in list order; the counter i gives generated
		// targets their COLn name, the same aliases generateQuery writes for REST queries.
		for (WebServiceMetadataColumnDTO column : columns) {

			SqlPhysicalColumn physicalColumn = new SqlPhysicalColumn(
					physicalTable);
			physicalColumn.setTargetColumnType(TargetColumnType.COLUMN);

			// keep the original column name when the node has a SQL node
			if(webServiceNode.getSqlNode()!=null) 
				physicalColumn.setTargetColumn(column.getName());				
			else physicalColumn.setTargetColumn("COL" + i);
			
			physicalColumn.setName(new LocalizedString(locale, column
					.getLabel()));
			physicalColumn.setDescription(new LocalizedString(locale, column
					.getLabel()));
			physicalColumn.setSqlType(column.getDataType());
			// DataType.valueOf needs the DTO's data type to be the exact name of a DataType
			// constant, otherwise it throws IllegalArgumentException and the import stops.
			DataType dataType = DataType.valueOf(column.getDataType());
			physicalColumn.setDataType(dataType);

			AggregationType aggrType = AggregationType.NONE;
			FieldType fieldType = FieldType.ATTRIBUTE;
			// Decimal columns become summed facts; every other type is an unaggregated attribute.
			// For example a DECIMAL amount gets SUM and FACT, a STRING name gets NONE and
			// ATTRIBUTE.
			if (dataType.equals(DataType.DECIMAL)) {
				aggrType = AggregationType.SUM;
				fieldType = FieldType.FACT;
			}
			physicalColumn.setAggregationType(aggrType);
			physicalColumn.setFieldType(fieldType);
			
			// Links the column to the physical model's parent object for its data type, with the
			// fallbacks described in getParentMetaObject.
			MetaObject parentMO = getParentMetaObject(dataType, physicalModel);
			physicalColumn.setParentMetaObject(parentMO);
			logger.debug("Column added. Name=>{},targetColumnName=>{}",
					column.getName(), "COL" + i);
			fields.add(physicalColumn);
			i++;
		}
		// This key becomes the logical table's object key, so the stored query can qualify
		// invokeHttp with it. Example: with key K, FROM (EXEC invokeHttp( becomes FROM (EXEC
		// K.invokeHttp(. SOAP queries start with EXEC OrbitMethod_ and contain no match, so they
		// are stored unchanged.
		String logicalTableKey = RandomUtil.generateRandomObjectKey();
		// recreate target table string by qualifying invokeHttp with the logical table key
		physicalTable.setTargetTable(queryUrl.replace("EXEC invokeHttp", "EXEC "+logicalTableKey+".invokeHttp"));
		physicalTable.setPhysicalColumns(fields);
		// The table is saved first, then attached to the physical model, which is saved again to
		// record it.
		physicalTable = metaObjectRepository.save(physicalTable);
		physicalModel.addPhysicalTable(physicalTable);
		physicalModel = metaObjectRepository.save(physicalModel);

		// A fresh logical table is the default; a positive DTO id swaps in the stored one and
		// clears its columns so they are rebuilt from the physical columns below.
		logicalTable = new LogicalTable(null, physicalTable);

		if(webserviceMetadataDTO.getId() != null &&  webserviceMetadataDTO.getId() >0){
			logicalTable = (LogicalTable) metaObjectRepository.getOne(webserviceMetadataDTO.getId());
			logicalTable.getLogicalColumns().clear();
		}
		logicalTable.setName(new LocalizedString(locale, Util
				.beautifyName(physicalTable.getDefaultLocaleName())));
		// One logical column per physical column, in the same order as the DTO columns.
		for (IPhysicalColumn physicalColumn : physicalTable.getPhysicalColumns()) {
			LogicalColumn businessColumn = new LogicalColumn();
			businessColumn.setPhysicalColumn(physicalColumn);
			businessColumn.setLogicalTable(logicalTable);
			logicalTable.addLogicalColumn(businessColumn);
		}

		// The key generated earlier is set on the table so it matches the qualifier already
		// written into the physical table's query.
		logicalTable.setParent(logicalModel);
		logicalTable.setObjectKey(logicalTableKey);    	
		logicalTable.setPhysicalMetaObject(physicalTable);
		logicalTable.setProperty("NODE_TYPE", "webservice");
		logicalTable = metaObjectRepository.save(logicalTable);

		webServiceNode.setLogicalTableKey(logicalTable.getObjectKey());
		// The staging prefix plus 14 random upper-case letters and digits, giving each import a
		// new staging table name.
		String tableName = String.format("%s%s", StagingDataService.STAGING_TABLE_NAME_PREFIX,
				RandomStringUtils.randomAlphanumeric(14).toUpperCase());
		webServiceNode.setTableName(tableName);
		// logical columns are matched with node columns by position
		int ind = 0;
		for (LogicalColumn lColumn : logicalTable.getLogicalColumns()) {
			// Requires the node to have at least as many columns as the logical table; a shorter
			// node list makes get throw IndexOutOfBoundsException.
			NodeColumn col = webServiceNode.getColumns().get(ind);
			col.setLogicalColumnKey(lColumn.getObjectKey());
			ind++;
		}

		logger.debug("NodeData=>", webServiceNode);
		// The node previously stored under DATA_NODE, if any, is passed with the incoming node to
		// the developer security check.
		DataNode dnode = (DataNode) logicalTable.getProperty("DATA_NODE");
		if (!metaObjectService.getDatasetDeveloperSecurity(dnode, webServiceNode)) {
			throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
		}
		// Only after the check passes is the incoming node stored under DATA_NODE and the table
		// saved again.
		logicalTable.setProperty("DATA_NODE", webServiceNode);
		logicalTable = metaObjectRepository.save(logicalTable);
		logger.debug("Logical table created. Object Key=>{}",
				logicalTable.getObjectKey());
		logicalModel.addLogicalTable(logicalTable);
		logicalModel = metaObjectRepository.save(logicalModel);

		/* Create a business object if none exists yet */
		boolean newBo = false;
		// A new business object is named and described after the domain, and gets a security entry
		// for the logged-in user only.
		if (businessObject == null) {
			newBo = true;
			businessObject = new Category(logicalModel);
			businessObject.setCategoryType(CategoryType.BUSINESS_OBJECT);
			businessObject.setName(new LocalizedString(locale, domain
					.getDefaultLocaleName()));
			businessObject.setDescription(new LocalizedString(locale, domain
					.getDefaultLocaleDescription()));
			User loggedInUser = SecurityUtils.loggedInUser();
			Set<MetaObjectSecurity> securedUsers = new HashSet<MetaObjectSecurity>();
			MetaObjectSecurity sec = new MetaObjectSecurity();
			sec.setMetaObject(businessObject);
			sec.setUser(loggedInUser);
			securedUsers.add(sec);
			businessObject.setMetaObjectSecurity(securedUsers);
			businessObject = metaObjectRepository
					.save(businessObject);
		}

		// Each import adds one category under the business object, named after the node and
		// holding all of the logical table's columns.
		Category category = new Category(businessObject);
		category.setCategoryType(CategoryType.CATEGORY);
		category.setName(new LocalizedString(locale, webServiceNode.getName()));
		category.setDescription(new LocalizedString(locale, webServiceNode
				.getDescription()));
		category.setLogicalColumns(logicalTable.getLogicalColumns());
		category = metaObjectRepository.save(category);
		businessObject.addCategory(category);
		businessObject = metaObjectRepository.save(businessObject);
		// Only a newly created business object is added to the logical model; an existing one was
		// taken from the model's own category list.
		if (newBo) {
			logicalModel.addCategory(businessObject);
		}
		domain = metaObjectRepository.save(domain);
		return domain;
	}	


	/**
	 * Builds EXEC OrbitMethod_ followed by the key, with the arguments HTTP, the body and the
	 * endpoint as string literals. Example: key K, body B and endpoint E give EXEC
	 * OrbitMethod_K('HTTP','B serialized','E'). The body is parsed and re-serialized so only
	 * well-formed XML reaches the query, and both values have single quotes doubled. A missing
	 * endpoint throws RuntimeException before anything is built.
	 */
	private String generateSoapQuery(WebserviceMetadataDTO webserviceMetadataDTO, String randamKey) {
		if(StringUtils.isEmpty(webserviceMetadataDTO.getEndPoint())){
			logger.error("Soap EndPoint was not Found.. ");
			throw new RuntimeException("Error when importing web service. Soap EndPoint was not Found.. ");
		}

		StringBuilder queryBuilder =  new StringBuilder();
		
		queryBuilder.append("EXEC OrbitMethod_" + randamKey + "('");
		queryBuilder.append("HTTP");
		queryBuilder.append("',");
		queryBuilder.append("'");
		
		// Parsing throws RuntimeException on malformed XML, on a null body and on any DOCTYPE,
		// since the parser disallows doctype declarations.
		Object rawBody = convertDocumentToString(convertStringToDocument(webserviceMetadataDTO.getBodyParametersRawData()));
		queryBuilder.append(escapeLiteral(rawBody));
		
		queryBuilder.append("'");
		queryBuilder.append(",");
		queryBuilder.append("'");
		queryBuilder.append(escapeLiteral(webserviceMetadataDTO.getEndPoint()));
		queryBuilder.append("')");

		logger.debug("------------SOAP QUERY----------------");
		logger.debug(queryBuilder.toString());
		logger.debug("----------------------------");
		return queryBuilder.toString();
	}

	/**
	 * Serializes the DOM with a transformer created without a stylesheet, which copies the tree to
	 * text unchanged. A TransformerException is logged and the method returns null instead of
	 * throwing.
	 */
	private String convertDocumentToString(Document doc) {
		try {
			// The JDK's internal implementation is requested by class name from the system class
			// loader, not whichever factory the classpath would supply.
			TransformerFactory transformerFactory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", ClassLoader.getSystemClassLoader());

			// guard against XML external entity access
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

			Transformer transformer = transformerFactory.newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.getBuffer().toString();
		} catch (TransformerException e) {
			logger.error("Error during transformation =>",e);
		}
		return null;
	}

	/**
	 * Parses a whole string into a DOM; any failure, including a null string, is wrapped in a
	 * RuntimeException that keeps the cause.
	 */
	private Document convertStringToDocument(String xmlStr) {
		try  
		{  
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", ClassLoader.getSystemClassLoader());
			
			// guard against XML external entity access
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			// Rejecting any DOCTYPE means a document that declares one fails to parse instead of
			// having its entities resolved.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

			
			
			DocumentBuilder builder = factory.newDocumentBuilder();  
			return builder.parse(new InputSource(new StringReader(xmlStr)));
		} catch (Exception e) {  
			logger.error("Error when reading raw data =>", e);
			throw new RuntimeException("Error when reading raw data ", e);
		} 
	}

	/**
	 * Renders the SOAP procedure template with the columns, namespace, prefix (tns when none is
	 * set), result node path and the key passed in; non-SOAP types return null without loading the
	 * template.
	 */
	private String getSoapProcedure(WebserviceMetadataDTO webserviceMetadataDTO, String logicalKey) {
		if (!"SOAP".equals(webserviceMetadataDTO.getWebServiceType())) {
			return null;
		}
		Template t = velocityEngine.getTemplate(
				"templates/soap_procedure_template.vm");

		VelocityContext context = new VelocityContext();
		context.put("columns",webserviceMetadataDTO.getColumns());
		context.put("namespaceuri", webserviceMetadataDTO.getSoapNamespaceUri());
		context.put("prefix", (webserviceMetadataDTO.getSoapPrefix() != null ? webserviceMetadataDTO.getSoapPrefix() : "tns"));
		context.put("nodepath", webserviceMetadataDTO.getResultNodePath());
		context.put("logicalTableKey",logicalKey);
		StringWriter writer = new StringWriter();
		t.merge(context, writer);
		return writer.toString();
	}

	/**
	 * Maps a data type to a key stored in the physical model's child properties and loads the meta
	 * object with that key. Types without their own case use bapmo, and bapmo is also the fallback
	 * when the chosen key is empty or no object is found. Example: a DATE column on a model whose
	 * child properties lack dpmo looks up the bapmo key instead.
	 */
	public MetaObject getParentMetaObject(DataType dataType, SqlPhysicalModel physicalModel) {

		String objectKey = null;
		MetaObject parentMO = null;
		Map<String, Object> pmProperties = physicalModel.getChildProperties();
		switch (dataType) {
		case INTEGER:
			objectKey = (String) pmProperties.get("ipmo");//integer parent meta object
			break;
		case DECIMAL:
			objectKey = (String) pmProperties.get("cpmo");// currency parent meta object
			break;
		case DATE:
			objectKey = (String) pmProperties.get("dpmo");// date parent meta object
			break;
		case DATETIME:
			objectKey = (String) pmProperties.get("dtmo");// date time parent meta object
			break;
		case STRING:
			objectKey = (String) pmProperties.get("spmo");
			break;
		case BOOLEAN:
			objectKey = (String) pmProperties.get("bpmo");
			break;
		default:
			objectKey = (String) pmProperties.get("bapmo");
			break;
		}

		if(StringUtils.isEmpty(objectKey))
		{
			objectKey = (String) pmProperties.get("bapmo");
		}

		parentMO = metaObjectRepository.findByObjectKey(objectKey);

		if(parentMO == null){
			objectKey = (String) pmProperties.get("bapmo");
			parentMO = metaObjectRepository.findByObjectKey(objectKey);
		}
		return parentMO;
	}
	
	/**
	 * Creates and saves a physical model flagged WEBSERVICE for the domain; the caller adds it to
	 * the domain's list.
	 */
	private SqlPhysicalModel createPhysicalModel(Domain domain, String locale) {
		SqlPhysicalModel physicalModel = new SqlPhysicalModel();
		physicalModel.setName(new LocalizedString(locale, 
				Util.getPhysicalModelIdPrefix().toUpperCase()
				+ " "
				+ WebServicePhysicalModelName));
		physicalModel.setProperty("WEBSERVICE",true);
		physicalModel.setDomain(domain);
		physicalModel = metaObjectRepository.save(physicalModel);
		logger.debug("Saved and added physical model={},domainKey={}",
				WebServicePhysicalModelName, domain.getObjectKey());
	
		return physicalModel;
	}

	/**
	 * Fills the DTO's column metadata for REST or SOAP types and returns the same DTO; any other
	 * type is returned untouched.
	 */
	public WebserviceMetadataDTO populateColumns(
			WebserviceMetadataDTO webserviceMetadataDTO) throws Exception {

		logger.debug("Started Web Service Populating Columns");
		if ("REST".equals(webserviceMetadataDTO.getWebServiceType())) {
			populateRest(webserviceMetadataDTO);
		} else if ("SOAP".equals(webserviceMetadataDTO.getWebServiceType())) {
			populateSoap(webserviceMetadataDTO);
		}
		return webserviceMetadataDTO;
	}

	/**
	 * Reads the WSDL at the given URL through the helper, asking for SOAP 1.1 details.
	 */
	public SoapWsdlDTO getWsdlDetails(String wsdlUrl) throws WSDLException {
		logger.debug("Started processing SOAP details.");
		return webServiceMetadataHelper.fetchWsdl(wsdlUrl, "SOAP11");
		
	}

	private void populateSoap(WebserviceMetadataDTO webserviceMetadataDTO)
			throws Exception {
		logger.debug("Started processing Soap service.");
		webServiceMetadataHelper.populateSoapMetadata(webserviceMetadataDTO);
		logger.debug("Metadata populated successfully.");
	}

	/**
	 * Parses the WSDL, walks its local bindings and renders a request template for the first SOAP
	 * 1.1 binding that has the named operation. The markup goes into writer through a
	 * MarkupBuilder and is returned as text; when no binding matches, the result is null.
	 */
	public String generateSoapBody(String soapUrl, String method){
		logger.debug("Started processing Soap Wsdl data.");
		WSDLParser parser = new WSDLParser();
		Definitions wsdl = parser.parse(soapUrl); // provide WSDL URI
		StringWriter writer = new StringWriter();
		SOARequestCreator creator = new SOARequestCreator(wsdl, new RequestCreator(), null);
		creator.setBuilder(new MarkupBuilder(writer));        

		creator.setDefinitions(wsdl);
		for (Binding binds : wsdl.getLocalBindings()) {
			BindingOperation oper = binds.getOperation(method);
			// Both conditions are needed: a binding may lack the operation, and bindings whose
			// protocol is not SOAP11 are skipped.
			if(binds.getBinding().getProtocol().endsWith("SOAP11") && oper != null){
				creator.setCreator(new RequestTemplateCreator());                   

				creator.createRequest(binds.getPortType().getName(), oper.getName(), binds.getName());
				logger.debug("----------------------------");
				logger.debug("successfully Body : {}", writer.toString());
				logger.debug("----------------------------");
				return writer.toString();
			}
		}        
		return null;
	}


	/**
	 * Builds the REST query without a key, since the REST branch of generateQuery never reads it,
	 * and hands it to the helper to fill in the DTO's metadata.
	 */
	private void populateRest(WebserviceMetadataDTO webserviceMetadataDTO)
			throws Exception {

		logger.debug("Started processing REST service.");

		String query = generateQuery(webserviceMetadataDTO, null);

		logger.debug("Teiid web service Query : {}", query);
		webServiceMetadataHelper.populateMetadata(query,
				webserviceMetadataDTO);

		logger.debug("Metadata populated successfully.");
	}

	/**
	 * SOAP types go to generateSoapQuery; all others get a Teiid SELECT over invokeHttp whose
	 * response is turned into XML and read by XMLTABLE. query collects the SELECT list and the
	 * invokeHttp call, fromExt the XMLTABLE COLUMNS clause, and the two are joined at the end.
	 */
	private String generateQuery(WebserviceMetadataDTO webserviceMetadataDTO, String randamKey) {

		if ("SOAP".equals(webserviceMetadataDTO.getWebServiceType()))// SOAP
			return generateSoapQuery(webserviceMetadataDTO, randamKey);


		String teiidDocs = null;
		String nodePath = null;
		String webUrl = null;
		String fromAlias = "A";
		String limit = "";

		nodePath = webserviceMetadataDTO.getResultNodePath();
		webUrl = webserviceMetadataDTO.getUrl();


		Map<String, Object> headers = new HashMap<String, Object>();

		StringBuilder query = new StringBuilder();
		StringBuilder fromExt = new StringBuilder();
		query.append("SELECT ");


		// Example: one column id with path /data/id and type integer gives A."id" AS COL0 in the
		// SELECT list and "id"  integer PATH 'data/id/text()' in the COLUMNS clause.
		if (webserviceMetadataDTO.getColumns().size() > 0) {

			logger.debug("Started generating Teiid Query using the Selected Columns");

			int colPos = 0;
			boolean comma = true;
			int noofColumns = webserviceMetadataDTO.getColumns().size();

			fromExt.append(" COLUMNS ");

			// Each column is aliased COLn by position, and its path loses a leading slash so it is
			// relative to the XMLTABLE row; comma turns false only for the last column, so no
			// trailing comma is written.
			for (WebServiceMetadataColumnDTO column : webserviceMetadataDTO.getColumns()) {
				String colPath = column.getNodePath();
				String colName = column.getName();
				String colAlias = "COL" + colPos;
				if(colPath.startsWith("/")){
					colPath = colPath.substring(1);
				}
				if("".equals(colAlias))
					colAlias = "COL" + colPos;

				String columnType = column.getDataType();

				if (colPos>= noofColumns-1)
					comma = false;

				addFields(colName," AS "+colAlias, 
						colPath, query, fromExt, columnType, comma);
				colPos++;
			}

		} else { // no field specified, so select all
			// With no columns every column is selected, no COLUMNS clause is written and the
			// result is capped at 100 rows.
			query.append(fromAlias + ".*");
			limit = "LIMIT 100";
		}

		// XML responses are parsed directly; anything else is treated as JSON and converted by
		// JSONTOXML under a root named response, so the node path gets a /response prefix.
		// Example: items and /items both become /response/items, while an empty or / path becomes
		// /response/response.
		if ("XML".equals(webserviceMetadataDTO.getResponseType())) {
			teiidDocs = "XMLPARSE(DOCUMENT f.result)";
			headers.put("Content-Type", "application/xml");
		} else {
			headers.put("Content-Type", "application/json");
			if (StringUtils.isEmpty(nodePath) || "/".equals(nodePath)) {
				nodePath = "/response/response";
			} else {
				if (!nodePath.startsWith("/"))
					nodePath = "/" + nodePath;
				nodePath = "/response" + nodePath;
			}
			teiidDocs = "JSONTOXML('response',f.result)";
		}


		query.append(" FROM ");
		query.append("(EXEC invokeHttp(");
		query.append("action=>'" + escapeLiteral(webserviceMetadataDTO.getMethod())+ "',");
		query.append("endpoint=>'" + escapeLiteral(webUrl) + "',");

		Map<String, Object> requests = new HashMap<String, Object>();
		// REQUEST parameters form the body; every other parameter becomes a header, so a parameter
		// named Content-Type overrides the default set above.
		for (WebServiceMetadataParameterDTO params : webserviceMetadataDTO.getParameters()) {
			if ("REQUEST".equals(params.getParameterType())) {
				requests.put(params.getName(), params.getValue());
			} else {
				headers.put(params.getName(), params.getValue());
			}
		}

		// FORM bodies send the request parameters as a Gson JSON object, and only when there is at
		// least one. RAW bodies are sent as written for XML responses, and otherwise parsed as
		// JSON and emitted again as JSON text; an empty raw body or invalid JSON throws
		// RuntimeException. Other body types send no request argument.
		if ("FORM".equals(webserviceMetadataDTO.getBodyParametersType()))
		{
			if (requests.size() > 0)
				query.append("request=>'" + escapeLiteral(getJsonFormattedData(requests)) + "',");
		}
		else if ("RAW".equals(webserviceMetadataDTO.getBodyParametersType())) 
		{
			try {
				if(StringUtils.isNotEmpty(webserviceMetadataDTO.getBodyParametersRawData())){
					if ("XML".equals(webserviceMetadataDTO.getResponseType())){
						query.append("request=>'" + escapeLiteral(webserviceMetadataDTO.getBodyParametersRawData()) + "',");
					} else {
						query.append("request=>'" + escapeLiteral(getJsonFormattedData(webserviceMetadataDTO.getBodyParametersRawData())) + "',");
					}
				} else {
					logger.error("Error when reading raw data, No raw data found");
					throw new RuntimeException("Error when reading raw data, No raw data found");
				}

			} catch (Exception e) {
				logger.error("Error when reading raw data =>{}", e);
				throw new RuntimeException("Error when reading raw data ", e);
			}
		}

		// Content-Type is always in the map, so the headers argument is always written.
		if (headers.size() > 0) {
			query.append("headers=>'" + escapeLiteral(getJsonFormattedData(headers)) + "',");
		}

		// The XMLTABLE row path loses one trailing slash, and its PASSING source is either the
		// parsed XML or the JSON converted to XML.
		query.append("stream=>'TRUE'");
		query.append(")) AS f, XMLTABLE('"
				+escapeLiteral(removelastChar(nodePath, '/'))+ "' PASSING " + teiidDocs + " ");
		// Closes the XMLTABLE with alias A, which the A. prefixes in the SELECT list refer to,
		// followed by LIMIT 100 when all columns are selected.
		fromExt.append(") AS " + fromAlias+ " " + limit);
		String queryUrl = query.toString()+fromExt.toString();
		return queryUrl;
	}

	/**
	 * Doubles single quotes so a value can sit inside a SQL string literal, e.g. it's becomes
	 * it''s; a null value becomes the text null through String.valueOf.
	 */
	private String escapeLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Doubles double quotes so the name can sit inside a quoted identifier.
	 */
	private String escapeIdentifier(String name) {
		return name.replace("\"", "\"\"");
	}

	/**
	 * Drops one trailing occurrence of the given character; null and empty strings pass through.
	 * Example: /response/items/ becomes /response/items.
	 */
	private String removelastChar(String str, char removeletter) {
		if (str != null && str.length() > 0 && str.charAt(str.length() - 1) == removeletter)
			str = str.substring(0, str.length() - 1);
		return str;
	}

	/**
	 * A string is parsed into a JsonElement, which throws on malformed JSON; any other object is
	 * serialized to a JSON string by Gson. Callers pass the result through escapeLiteral, whose
	 * String.valueOf turns either into JSON text.
	 */
	private Object getJsonFormattedData(Object subObj) 
	{
		if (subObj instanceof String)
		{
			JsonParser jsonParser = new JsonParser();
			return jsonParser.parse((String)subObj);
		}
		else
		{
			return new Gson().toJson(subObj);
		}
	}

	/**
	 * Appends one column to both clauses: A."name" plus alias to the SELECT list, and "name" type
	 * PATH 'path' to the COLUMNS list, with hyphens turned into underscores in both so the names
	 * agree. Element paths get /text() to read the node's text; paths starting with @ address
	 * attributes and are used as they are. When stop is true a comma follows in both builders.
	 * Example: user-id with path data/id gives A."user_id" AS COL0.
	 */
	private void addFields(String field, String alias,
			String fieldPath, StringBuilder query, StringBuilder fromExt, String columnType, boolean stop) {
		query.append("A.\"" + escapeIdentifier(field.replaceAll("-", "_")) + "\"" + alias);
		if (!fieldPath.startsWith("@")) {
			fieldPath += "/text()";
		}
		fromExt.append("\"" + escapeIdentifier(field.replaceAll("-", "_")) + "\"  " + columnType + " PATH '" + escapeLiteral(fieldPath) + "'");
		if (stop) {
			query.append(",");
			fromExt.append(",");
		}

	}

	@Override
	public WebserviceMetadataDTO getDataSetMetadata(Long datasetId)
			throws WebServiceMetaDataException {
		return null;
	}

	/**
	 * Regenerates the query for an existing physical table and stores it with a fresh SOAP
	 * procedure, as importMetadata does. Nothing is saved unless the DTO has a positive physical
	 * object id. When several logical tables use the physical table, the key of the last one
	 * returned decides the invokeHttp qualifier; with none, the query is stored unqualified.
	 */
	public void refreshMetadata(Long datasetId, Object object,WebserviceMetadataDTO webserviceMetadataDTO, String locale) {
		String randamKey = RandomUtil.generateRandomObjectKey();
		final String queryUrl = generateQuery(webserviceMetadataDTO, randamKey);
		SqlPhysicalTable physicalTable = null;
		WebserviceMetadataDTO dto = null;
		if(webserviceMetadataDTO.getPhysicalObjectId() != null &&  webserviceMetadataDTO.getPhysicalObjectId() >0){
			physicalTable = (SqlPhysicalTable) metaObjectRepository.getOne(webserviceMetadataDTO.getPhysicalObjectId());
					dto = webserviceMetadataDTO;
					dto.setParameters(webserviceMetadataDTO.getParameters());
		}
		if(queryUrl != null && dto != null){
			// store the query and soap procedure as the import does, invokeHttp qualified with the logical table key
			String targetTable = queryUrl;
			for (IMetaObject logicalTable : metaObjectRepository.findByPhysicalMetaObject(physicalTable)) {
				targetTable = queryUrl.replace("EXEC invokeHttp", "EXEC " + logicalTable.getObjectKey() + ".invokeHttp");
			}
			physicalTable.setTargetTable(targetTable);
			physicalTable.setProperty("SOAP_PROCEDURE", getSoapProcedure(webserviceMetadataDTO, randamKey));
			physicalTable = metaObjectRepository.save(physicalTable);
		}

	}

}
