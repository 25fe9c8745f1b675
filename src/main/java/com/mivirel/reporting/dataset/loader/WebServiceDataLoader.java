/*
 * Pulls rows from REST and SOAP web services into staging tables in two steps. Metadata extraction
 * calls the service once and infers columns, types, date and number formats and preview rows. For
 * non-staging nodes it also stores a ready Teiid query and, for SOAP, a procedure. Loading builds
 * a short-lived embedded Teiid server and virtual database, runs a query generated from the node's
 * columns, and batch-inserts the rows over the caller's JDBC connection. REST calls become
 * invokeHttp queries read through XMLTABLE; SOAP metadata comes from a direct SOAP call, and SOAP
 * loading runs a template-rendered virtual procedure. Every embedded server is undeployed and
 * stopped in a finally block.
 */
package com.mivirel.reporting.dataset.loader;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.nodes.WebServiceNode;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.dataset.utils.XmlReaderUtils;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.dto.RenameLabelDTO;
import com.mivirel.reporting.dto.WebServiceMetadataColumnDTO;
import com.mivirel.reporting.dto.WebServiceMetadataParameterDTO;
import com.mivirel.reporting.dto.WebserviceMetadataDTO;
import com.mivirel.reporting.metadata.util.DataTypeDetector;
import com.mivirel.reporting.metadata.util.DataTypeEvaluator;
import com.mivirel.reporting.metadata.util.OrbitFileUtils;
import com.mivirel.reporting.services.util.RandomUtil;
import com.mivirel.reporting.services.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.teiid.adminapi.Model;
import org.teiid.adminapi.impl.ModelMetaData;
import org.teiid.cache.CacheFactory;
import org.teiid.cache.infinispan.InfinispanCacheFactory;
import org.teiid.core.types.SQLXMLImpl;
import org.teiid.deployers.VirtualDatabaseException;
import org.teiid.dqp.internal.datamgr.ConnectorManagerRepository;
import org.teiid.resource.adapter.ws.WSManagedConnectionFactory;
import org.teiid.runtime.EmbeddedConfiguration;
import org.teiid.runtime.EmbeddedServer;
import org.teiid.translator.TranslatorException;
import org.teiid.translator.ws.WSExecutionFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Spring component registered under the bean name "webservice". Apart from the injected template
 * engine and the constant factory name it keeps no fields, so every load or metadata call builds
 * and tears down its own Teiid server and virtual database.
 */
@Component("webservice")
public class WebServiceDataLoader implements IDataLoader {

	private final static Logger logger = LoggerFactory.getLogger(WebServiceDataLoader.class);

	/**
	 * Used only by getSoapProcedure to render the SOAP virtual procedure.
	 */
	@Autowired
	private VelocityEngine velocityEngine;

	/**
	 * Each embedded server registers its WS connection factory under this name, and every model's
	 * source mapping points to it. The SOAP load path registers a second, configured factory under
	 * this same name on a server that already holds the default one from getEmbeddedServer.
	 */
	private String factoryJava = "java:/TeiidWebServiceDataLoader";

	@Override
	public DataNode extractMetadata(DataNode dataNode, int noOfRows) {
		WebServiceNode wsNode = (WebServiceNode) dataNode;
		WebserviceMetadataDTO wsMetadata = wsNode.getWebServiceMetadataDTO();
		// Both column lists are emptied first, so repeated extraction does not pile up duplicates.
		// For REST this also makes generateQuery take its no-columns branch, which selects A.*
		// with a row limit for the sample.
		wsNode.getColumns().clear();
		wsMetadata.getColumns().clear();
		logger.debug("Started Web Service Populating Columns");
		// A service type other than REST or SOAP leaves the node with no columns.
		if ("REST".equals(wsMetadata.getWebServiceType())) {
			metaDatafromREST(wsNode, noOfRows);
		} else if ("SOAP".equals(wsMetadata.getWebServiceType())) {
			metaDatafromSOAP(wsNode);
		}

		return wsNode;
	}

	@Override
	public DataNode extractMetadata(DataNode dataNode) {
		// Uses the interface's sample row count as the REST sample limit; the SOAP path ignores
		// the count.
		return extractMetadata(dataNode, SAMPLE_DATA_ROW_COUNT);
	}

	@Override
	public int loadData(DataNode dataNode, Connection conn) {
		WebServiceNode wsNode = (WebServiceNode) dataNode;
		WebserviceMetadataDTO wsMetadata = wsNode.getWebServiceMetadataDTO();
		logger.debug("Started Web Service Populating Data");
		logger.debug("Started processing {} service.", wsMetadata.getWebServiceType());

		// wsNode and dataNode are the same object, passed once as its concrete type and once as
		// the base type.
		return loadDatafromTeiid(wsMetadata.getWebServiceType(), wsNode, conn, dataNode);
	}

	private int loadDatafromTeiid(String wsType, WebServiceNode wsNode, Connection conn, DataNode dataNode) {

		Connection teiidConn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int rowCount = 0;
		// The random suffix gives each call its own virtual database name, which the finally block
		// uses to undeploy it.
		String vdbName = "fetchWSForMeta_" + RandomUtil.generateRandomLongNumber();
		PreparedStatement pstmt = null;
		EmbeddedServer server = null;
		try {
			List<ModelMetaData> modelMetaDatas = new ArrayList<ModelMetaData>();
			// The same key is passed to generateQuery, whose SOAP query executes OrbitMethod_ plus
			// this key, and to getSoapProcedure, which hands it to the template as
			// logicalTableKey.
			String randamKey = RandomUtil.generateRandomObjectKey();
			String teiidQuery = null;
			String soapProcedure = null;

			// Create Teiid Embedded Server
			server = getEmbeddedServer();

			if ("REST".equals(wsNode.getWebServiceMetadataDTO().getWebServiceType())) {
				// Generating Teiid Rest Query (-1)-> no limit
				teiidQuery = generateQuery(wsNode, randamKey, -1);
				// REST needs one physical model bound to the ws translator; the invokeHttp call in
				// the generated query runs against it.
				ModelMetaData mmd = new ModelMetaData();
				mmd.setName("webservice");
				mmd.addSourceMapping("WS_MAP_webservice", "translator-ws", factoryJava);
				modelMetaDatas.add(mmd);
			} else if ("SOAP".equals(wsType)) {
				// Generating Teiid Soap Query (-1)-> no limit
				teiidQuery = generateQuery(wsNode, randamKey, -1);

				// Generating Soap procedure
				soapProcedure = getSoapProcedure(wsNode.getWebServiceMetadataDTO(), randamKey);

				// Creating Soap Connection
				WSManagedConnectionFactory managedconnectionFactory = new WSManagedConnectionFactory();
				// WSDL, service name and endpoint come from the metadata's URL, SOAP method and
				// endpoint respectively.
				managedconnectionFactory.setWsdl(wsNode.getWebServiceMetadataDTO().getUrl());
				managedconnectionFactory.setServiceName(wsNode.getWebServiceMetadataDTO().getSoapMethod());
				managedconnectionFactory.setEndPoint(wsNode.getWebServiceMetadataDTO().getEndPoint());
				server.addConnectionFactory(factoryJava, managedconnectionFactory.createConnectionFactory());

				// Adding Model for Soap Connection
				String name = "SOAP_MODEL_" + RandomUtil.generateRandomObjectKey();

				ModelMetaData mmd = new ModelMetaData();
				mmd.setName(name);
				mmd.addSourceMapping("WS_MAP_" + name, "translator-ws", factoryJava);
				// WSDL import is turned off, so this model offers only the translator's built-in
				// procedures, such as invoke, which the virtual procedure below calls.
				mmd.addProperty("importer.importWSDL", "false");

				modelMetaDatas.add(mmd);
				// Adding Virtual Procedure
				ModelMetaData mmd1 = new ModelMetaData();
				mmd1.setName("SOAP_" + name);
				// The virtual model holds the template DDL. Its unqualified "EXEC invoke" calls
				// are rewritten to target the physical model, e.g. "EXEC invoke" becomes "EXEC
				// SOAP_MODEL_k.invoke" for a model named SOAP_MODEL_k.
				mmd1.setModelType(Model.Type.VIRTUAL);
				mmd1.addSourceMetadata("DDL",
						soapProcedure.replace("EXEC invoke", "EXEC " + name + ".invoke"));
				modelMetaDatas.add(mmd1);
			}
			// All models go into one virtual database, so the virtual procedure can reach the
			// physical SOAP model by name.
			server.deployVDB(vdbName, modelMetaDatas.toArray(new ModelMetaData[modelMetaDatas.size()]));
			teiidConn = server.getDriver().connect("jdbc:teiid:" + vdbName + ";showplan=on", null);
			stmt = teiidConn.createStatement();

			// Extracting created nodes and columns along with datatypes
			int datatypes[] = new int[dataNode.getColumns().size()];
			int sqlDataTypes[] = new int[dataNode.getColumns().size()];
			int index = 0;
			// Codes per column, in node column order, drive conversion in
			// setPreparedStatmentValues. DATE and DATETIME get 0, DECIMAL 1 and INTEGER 2;
			// anything else gets 3 and is bound as a string. The JDBC type is kept for typed
			// NULLs. DataType.valueOf throws for a datatype string that is not an enum constant
			// name, which fails the load.
			for (NodeColumn column : dataNode.getColumns()) {
				if ("DATE".equals(column.getDatatype()) || "DATETIME".equals(column.getDatatype())) {
					datatypes[index] = 0;
				} else if ("DECIMAL".equals(column.getDatatype())) {
					datatypes[index] = 1;
				} else if ("INTEGER".equals(column.getDatatype())) {
					datatypes[index] = 2;
				} else {
					datatypes[index] = 3;
				}
				sqlDataTypes[index] = OrbitFileUtils.getSqlDataType(DataType.valueOf(column.getDatatype()));
				index++;
			}
			logger.debug("Teiid File Query : {}", teiidQuery);
			// execute returns false when the statement yields no result set; then nothing is
			// inserted and 0 is returned.
			boolean hasResults = stmt.execute(teiidQuery);

			if (hasResults) {
				// Populating data
				String insertQuery = OrbitFileUtils.getTableInsertQuery(dataNode);
				logger.debug("insertQuery=>{}", insertQuery);
				rs = stmt.getResultSet();
				ResultSetMetaData rsmd = rs.getMetaData();
				int noOfColumns = rsmd.getColumnCount();

				// The insert runs on the caller's connection. This method neither commits nor
				// closes that connection and closes only its own statements.
				pstmt = conn.prepareStatement(insertQuery);
				while (rs.next()) {
					// Every value is read as text whatever its Teiid type. Typing happens when
					// binding, by the node column at the same position, so result columns must
					// line up with node columns.
					String[] record = new String[noOfColumns];
					for (int i = 1; i <= noOfColumns; i++) {
						record[i - 1] = rs.getString(i);
					}					
					setPreparedStatmentValues(dataNode, pstmt, datatypes, sqlDataTypes, record);
					pstmt.addBatch();
					rowCount++;
					// Flushes every INSERT_BATCH_SIZE rows to bound the batch. With a size of 1000
					// and 2500 rows, batches go at 1000 and 2000, and the final executeBatch after
					// the loop sends the last 500.
					if (rowCount % StagingDataService.INSERT_BATCH_SIZE == 0) {
						int[] rowsInserted = pstmt.executeBatch();
						logger.debug("batch insert of {} rows in table", rowsInserted.length);
					}
				}
				int[] rowsInserted = pstmt.executeBatch();
				logger.debug("batch insert of {} rows in table", rowsInserted.length);
				logger.debug("{} row(s) populated in the destination table {}", rowCount, dataNode.getTableName());
			}
		} catch (Exception e) {
			logger.error("Error when loading data from webservice", e);
			// Any failure, including one bad value in one row, aborts the whole load. Batches
			// already flushed are not undone here.
			throw new RuntimeException("Error when loading node=>" + dataNode.getName(), e);
		} finally {
			// Cleanup runs on success and failure alike. Statements and the Teiid connection are
			// closed quietly, then the virtual database is undeployed and the server stopped.
			DbUtils.closeQuietly(pstmt);
			DbUtils.closeQuietly(teiidConn, stmt, rs);
			if (server != null) {
				server.undeployVDB(vdbName);
				server.stop();
			}
		}
		return rowCount;
	}
	
	/**
	 * Binds one record to parameters 1..n by walking the node's columns, so the record must hold
	 * at least as many entries as the node has columns. Blank values (null, empty or whitespace)
	 * become typed NULLs. Strings longer than MAX_STRING_LENGTH are cut to that length, and dates
	 * use the column's converted date format. Returns the number of columns bound.
	 */
	private int setPreparedStatmentValues(DataNode node, PreparedStatement pstmt, int datatypes[], int sqlDataTypes[],
			String[] record) throws SQLException {
		int index = 0;
		for (NodeColumn col : node.getColumns()) {
			if (StringUtils.isBlank(record[index])) {
				pstmt.setNull(index + 1, sqlDataTypes[index]);
			} else if (datatypes[index] == 3) {
				if (record[index].length() > StagingDataService.MAX_STRING_LENGTH) {
					pstmt.setString(index + 1, StringUtils.substring(record[index], 0, StagingDataService.MAX_STRING_LENGTH));
				} else {
					pstmt.setString(index + 1, record[index]);
				}
			} else if (datatypes[index] == 0) {
				pstmt.setDate(index + 1,
						OrbitFileUtils.getDateValue(col.getConvertedDateFormat(), record[index]));
			} else if (datatypes[index] == 1) {
				pstmt.setDouble(index + 1, DataTypeDetector.parseDecimal(record[index]));
			} else if (datatypes[index] == 2) {
				// Integer.parseInt rejects text such as "1,200" or "3.0" with
				// NumberFormatException, which fails the load.
				pstmt.setInt(index + 1, Integer.parseInt(record[index]));
			}
			index++;
		}
		return index;
	}

	
	/**
	 * Builds a sample query with no key, since the REST query does not use one, limited to
	 * noOfRows when no columns are set. Any exception from the fetch is logged and swallowed, so
	 * the caller gets the node with whatever columns were added before the failure.
	 */
	private void metaDatafromREST(WebServiceNode wsNode, int noOfRows) {
		logger.debug("Started processing REST service.");
		// Generating query using the REST
		String query = generateQuery(wsNode, null, noOfRows);
		logger.debug("Teiid web service Query : {}", query);
		try {
			// Getting data fields for the query based on rows defined to wsNode
			fetchandReadRestMetadata(query, wsNode);
		} catch (Exception e) {
			logger.error("Exception", e);
		}

		logger.debug("Metadata populated successfully.");
	}

	/**
	 * This method used to fetch Metadata from SOAP data source.
	 */
	private void metaDatafromSOAP(WebServiceNode wsNode) {
		// Getting Required data from webservicedto
		WebserviceMetadataDTO webserviceMetadataDTO = wsNode.getWebServiceMetadataDTO();
		// These three are filled by XmlReaderUtils.parseXML. Each entry of columnsData is read
		// through its PATH and NAME keys, rowsData maps a column name to its list of values, and
		// uniqueColumns is passed along to the parser.
		List<Map<String, String>> columnsData = new ArrayList<Map<String, String>>();
		Map<String, String> uniqueColumns = new HashMap<>();
		Map<String, List<String>> rowsData = new HashMap<>();
		SOAPConnection soapConnection = null;
		try {
			// Create SOAP Connection
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			// The raw body data is sent as the full envelope to the URL. The SOAPAction header
			// joins namespace URI and method, e.g. "urn:shop/" and "GetItems" give
			// "urn:shop/GetItems".
			soapConnection = soapConnectionFactory.createConnection();

			// Send SOAP Message to SOAP Server
			SOAPMessage soapResponse = soapConnection.call(
					createSOAPRequest(webserviceMetadataDTO.getSoapNamespaceUri() + webserviceMetadataDTO.getSoapMethod(),
							webserviceMetadataDTO.getBodyParametersRawData()),
					webserviceMetadataDTO.getUrl());
			// A leading slash is added when missing, e.g. "Body/Items" becomes "/Body/Items". A
			// null result node path throws here and is rethrown wrapped.
			String nodepath = "";
			if (!webserviceMetadataDTO.getResultNodePath().startsWith("/")) {
				nodepath = nodepath + "/";
			}
			nodepath = nodepath + webserviceMetadataDTO.getResultNodePath();
			// A SOAP fault ends extraction with its fault string; the outer catch rethrows it
			// inside another RuntimeException.
			if (soapResponse.getSOAPBody().hasFault()) {
				SOAPFault fault = soapResponse.getSOAPBody().getFault();
				if (fault != null) {
					logger.error("Error when fetching webservice Error Soap Fault Code =>{}, Fault Message +>{}",fault.getFaultCode(),fault.getFaultString());
					throw new RuntimeException("Error when fetching webservice  Soap Fault Message :" + fault.getFaultString());
				}
			}
			logger.debug("--------------------------------------------");
			logger.debug("Response SOAP Message:");
			logger.debug("--------------------------------------------");
			// Splitting keeps the empty first segment, e.g. "/Body/Items" yields ["", "Body",
			// "Items"].
			List<String> nodepaths = new ArrayList<>(Arrays.asList(nodepath.split("/")));
			logger.debug("Node path : {}", nodepath);
			logger.debug("Node Path list ={}", nodepaths);
			logger.debug("--------------------------------------------");
			// Here rowsData is passed and the last argument is null, while the REST path passes
			// null for rowsData and a per-record map instead.
			XmlReaderUtils.parseXML(soapResponse.getSOAPBody().extractContentAsDocument(), nodepaths, columnsData,uniqueColumns, rowsData, null);
			WebServiceMetadataColumnDTO columns = null;

			List<WebServiceMetadataColumnDTO> columnDto = new ArrayList<WebServiceMetadataColumnDTO>();
			// Tracks the longest value list over all columns, which becomes the preview row count.
			// Starting at -1 means that with no columns no preview rows are built.
			int totalRecords = -1;
			int colPos = 0;
			for (Map<String, String> map : columnsData) {
				String colPath = getObject(map.get("PATH"));
				String colName = getObject(map.get("NAME"));
				// Drops the "#document/" prefix so the path starts below the document root.
				if (colPath.startsWith("#document/")) {
					colPath = colPath.replace("#document/", "");
				}
				// The first namespace prefix seen is kept as the SOAP prefix unless one is already
				// set, e.g. "ns2:Price" gives "ns2"; later prefixes are ignored.
				String prefix = isPrefixExits(colName);
				if (null == webserviceMetadataDTO.getSoapPrefix() && null != prefix) {
					webserviceMetadataDTO.setSoapPrefix(prefix);
				}
				DataTypeEvaluator dataTypeEvaluator = new DataTypeEvaluator();
				// Values are looked up by the full qualified name before the prefix is stripped
				// just below. Reversing these steps would miss every prefixed column.
				List<String> dataRecords = rowsData.getOrDefault(colName, new ArrayList<>());
				try {
					// Keeps the part after the last colon, e.g. "ns2:Price" becomes "Price"; a
					// name without colons is unchanged.
					String[] parts = colName.split(":");
					colName = parts[parts.length - 1];
				} catch (Exception e) {
				}
				DataType datatype = dataTypeEvaluator.evaluateDataType(dataRecords);

				NodeColumn column = new NodeColumn(colName, colName, datatype.getName(), colName);
				column.setPathExpression(colPath);

				if (dataRecords.size() > totalRecords) {
					totalRecords = dataRecords.size();
				}
				// Date columns record the best matching format, if one is found, as the dateFormat
				// property.
				if (DataType.DATE.equals(datatype) || DataType.DATETIME.equals(datatype)) {
					String dateFormat = DataTypeEvaluator.getBestDateFormat(dataRecords);
					if (null != dateFormat) {
						logger.debug("evaluated dateformat is  {}", dateFormat);
						column.getProperties().put("dateFormat", dateFormat);
					}
				} else if (DataType.DECIMAL.equals(datatype)) {
					// Separators are guessed from each non-blank value and written over the
					// previous ones, so later values win. "1,234.5" gives thousands "," and
					// decimal "." while "1.234,5", with the comma after the dot, gives thousands
					// "." and decimal ",". "12.5" sets only the decimal separator and leaves any
					// earlier thousands separator in place.
					for (String value : dataRecords) {
						if (StringUtils.isBlank(value)) {
							continue;
						}
						int thsIndex = value.indexOf(",");
						int desIndex = value.indexOf(".");
						String thousandSeparator = null;
						if (thsIndex != -1) {
							thousandSeparator = ",";
						}
						String decimalSeparator = null;
						if (desIndex != -1) {
							decimalSeparator = ".";
						}
						if (thsIndex != -1 && desIndex != -1) {
							if (thsIndex > desIndex) {
								thousandSeparator = ".";
								decimalSeparator = ",";
							}
						}
						if (thousandSeparator != null) {
							column.getProperties().put("thousandSeparator", thousandSeparator);
						}
						if (decimalSeparator != null) {
							column.getProperties().put("decimalSeparator", decimalSeparator);
						}
					}
				}
				// The node column and the DTO column carry the same local name as name and label,
				// plus the same path. Query generation reads the node columns, and the procedure
				// template reads the DTO columns.
				wsNode.addColumn(column);
				columns = new WebServiceMetadataColumnDTO();
				columns.setDataType(column.getDatatype());
				columns.setName(colName);
				columns.setLabel(colName);
				columns.setNodePath(colPath);
				columnDto.add(columns);
				colPos++;
			}
			webserviceMetadataDTO.setColumns(columnDto);

			List<String[]> previewData = new ArrayList<String[]>();

			// Preview rows are assembled by position across columns. A column with fewer values
			// than totalRecords gets "" where its list runs out, e.g. A with 3 values and B with 2
			// gives B "" in the third row. Lookups use the full qualified name, as rowsData is
			// keyed.
			for (int row = 0; row < totalRecords; row++) {
				List<String> data = new ArrayList<String>();
				for (Map<String, String> map : columnsData) {
					String colName = getObject(map.get("NAME"));
					try {
						List<String> records = rowsData.getOrDefault(colName, new ArrayList<>());
						data.add(records.get(row));
					} catch (Exception e) {
						data.add("");
					}
				}
				String[] rowDatas = new String[columnsData.size()];
				data.toArray(rowDatas);
				previewData.add(rowDatas);
			}
			wsNode.setPreviewData(previewData);
			// Clearing teiid query
			wsNode.setQuery(null);
			wsNode.setSoapProcedure(null);
			if (!wsNode.isStaging()) {
				String randamKey = RandomUtil.generateRandomObjectKey();
				String teiidQuery = generateQuery(wsNode, randamKey, -1);// ( -1 to Generating query for without limits)
				String soapProcedure = getSoapProcedure(webserviceMetadataDTO, randamKey);
				wsNode.setSoapProcedure(soapProcedure);
				wsNode.setQuery(teiidQuery);
				logger.debug("Saving Procedure & Query to the Node : {} & {}", soapProcedure, teiidQuery);
			}
		} catch (Exception e) {
			// Unlike the REST path, every failure here, SOAP faults included, reaches the caller
			// as a RuntimeException.
			throw new RuntimeException(e);
		}finally {
			// A close failure is only logged, so it does not replace the result or an exception
			// already thrown.
			if (soapConnection != null) {
				try {
					soapConnection.close();
				} catch (SOAPException e) {
					logger.debug("Error when fetching webservice SoapConnection :{}",e);
				}
			}
		}
	}
	
	/**
	 * Builds a fresh embedded server per call. It holds a default WS connection factory under
	 * factoryJava and the started WS translator under "translator-ws", the name every model
	 * mapping here uses. It also gets Infinispan caches "resultset" and "preparedplan" whose
	 * entries expire after five minutes. The caller owns the returned server and must stop it.
	 */
	private EmbeddedServer getEmbeddedServer() throws TranslatorException, ResourceException {
		EmbeddedServer server = new EmbeddedServer();
		WSManagedConnectionFactory managedconnectionFactory = new WSManagedConnectionFactory();
		server.addConnectionFactory(factoryJava, managedconnectionFactory.createConnectionFactory());
		WSExecutionFactory wsExecutionFactory = new WSExecutionFactory();
		wsExecutionFactory.start();
		server.addTranslator("translator-ws", wsExecutionFactory);
		EmbeddedConfiguration config = new EmbeddedConfiguration();
		EmbeddedCacheManager cacheManager = new DefaultCacheManager(true);
		ConfigurationBuilder cacheconfig = new ConfigurationBuilder();
		cacheconfig.expiration().lifespan(5l, TimeUnit.MINUTES);
		cacheManager.createCache("resultset", cacheconfig.build());
		cacheManager.createCache("preparedplan", cacheconfig.build());
		CacheFactory cacheFactory = new InfinispanCacheFactory(cacheManager, this.getClass().getClassLoader());
		config.setCacheFactory(cacheFactory);
		server.start(config);
		return server;
	}

	/**
	 * Runs the sample query on a throwaway virtual database and parses each returned XML value
	 * into columns and preview rows. It then infers each column's type, label and number format.
	 */
	private void fetchandReadRestMetadata(String fetchQuery, WebServiceNode wsNode) throws Exception {
		WebserviceMetadataDTO webserviceMetadataDTO = wsNode.getWebServiceMetadataDTO();
		String vdbName = "fetchWSForMeta_" + RandomUtil.generateRandomLongNumber();

		EmbeddedServer server = null;
		Connection teiidConn = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<Map<String, String>> columnsData = new ArrayList<Map<String, String>>();
		Map<String, String> uniqueColumns = new HashMap<>();

		try {
			// The result node path is split as given, without the leading slash the SOAP path
			// adds. A null path throws NullPointerException, which the catch list below does not
			// include.
			List<String> nodepaths = new ArrayList<String>(Arrays.asList(webserviceMetadataDTO.getResultNodePath().split("/")));
			// Creating Teiid EmbeddedServer Instance
			server = getEmbeddedServer();
			ModelMetaData mmd = new ModelMetaData();
			mmd.setName("WebService");
			mmd.addSourceMapping("WS_MAP_WebService", "translator-ws", factoryJava);
			server.deployVDB(vdbName, mmd);
			teiidConn = server.getDriver().connect("jdbc:teiid:" + vdbName + ";showplan=on", null);
			stmt = teiidConn.createStatement();
			// Executing the web service query
			boolean hasResults = stmt.execute(fetchQuery);
			List<String[]> previewData = new ArrayList<String[]>();
			if (hasResults) {
				rs = stmt.getResultSet();
				ResultSetMetaData metadata = rs.getMetaData();
				int noofColumns = metadata.getColumnCount();
				int row = 1;
				while (rs.next()) {
					for (int i = 0; i < noofColumns; i++) {
						// Each column of each result row is cast to an XML value. Any other type
						// fails with ClassCastException, which the catch below does not list, so
						// it reaches metaDatafromREST unwrapped.
						SQLXMLImpl objData = (SQLXMLImpl) rs.getObject(i + 1);
						logger.debug(" Record : {}", objData.getString());
						Map<String, String> dataRecord = new HashMap<String, String>();
						// Each parsed value yields one preview row. rowDatas is sized from
						// uniqueColumns after every parse, so rows parsed before a new column
						// appeared can be shorter; the type loop below allows for that.
						XmlReaderUtils.parseXML(objData.getString(), nodepaths, columnsData, uniqueColumns, null, dataRecord);
						String[] rowDatas = new String[uniqueColumns.size()];
						int colPos = 0;
						for (Map<String, String> map : columnsData) {
							String colName = getObject(map.get("NAME"));
							// A column absent from this record is stored as null in the preview.
							String colVal = dataRecord.getOrDefault(colName, null);
							rowDatas[colPos] = colVal;
							colPos++;
						}
						previewData.add(rowDatas);
					}
					row++;
				}
				wsNode.setPreviewData(previewData);
				DataTypeEvaluator dataTypeEvaluator = new DataTypeEvaluator();
				WebServiceMetadataColumnDTO columns = null;
				List<WebServiceMetadataColumnDTO> columnDto = new ArrayList<WebServiceMetadataColumnDTO>();
				int colPos = 0;
				// The label comes from Util.renameLabel with these three criteria in order. Type 1
				// replaces "_" with " ", and types 0 and 2 carry no from or to values. The list is
				// never empty, so every REST column goes through renaming.
				List<RenameLabelDTO> criterias = new ArrayList<RenameLabelDTO>();
				RenameLabelDTO crit2 = new RenameLabelDTO();
				crit2.setType(0);
				criterias.add(crit2);
				RenameLabelDTO crit1 = new RenameLabelDTO();// (Replace (_) with blank)
				crit1.setType(1);
				crit1.setFrom("_");
				crit1.setTo(" ");
				criterias.add(crit1);
				RenameLabelDTO crit3 = new RenameLabelDTO();
				crit3.setType(2);
				criterias.add(crit3);
				for (Map<String, String> map : columnsData) {
					String colPath = getObject(map.get("PATH"));
					String colName = getObject(map.get("NAME"));
					columns = new WebServiceMetadataColumnDTO();
					List<String> columnValues = new ArrayList<String>();
					// Rows shorter than colPos are skipped for this column. The type is judged
					// from the values of the other rows.
					try {
						for (String[] values : previewData) {
							if (colPos < values.length) {
								columnValues.add(values[colPos]);
							}
						}
					} catch (Exception e) {
						logger.debug("Values are missing");
					}
					DataType datatype = dataTypeEvaluator.evaluateDataType(columnValues);
					String columnLabel = colName;
					if (null != criterias && criterias.size() > 0) {
						columnLabel = Util.renameLabel(columnLabel, criterias);
					}

					// Unlike the SOAP path, the renamed label fills the first two constructor
					// arguments and the unrenamed name the fourth.
					NodeColumn column = new NodeColumn(columnLabel, columnLabel, datatype.getName(), colName);
					column.setPathExpression(colPath);
					if (DataType.DATE.equals(datatype) || DataType.DATETIME.equals(datatype)) {
						String dateFormat = DataTypeEvaluator.getBestDateFormat(columnValues);
						if (null != dateFormat) {
							logger.debug("evaluated dateformat is  {}", dateFormat);
							column.getProperties().put("dateFormat", dateFormat);
						}
					} else if (DataType.DECIMAL.equals(datatype)) {
						for (String value : columnValues) {
							if (StringUtils.isBlank(value)) {
								continue;
							}
							int thsIndex = value.indexOf(",");
							int desIndex = value.indexOf(".");
							String thousandSeparator = null;
							if (thsIndex != -1) {
								thousandSeparator = ",";
							}
							String decimalSeparator = null;
							if (desIndex != -1) {
								decimalSeparator = ".";
							}
							if (thsIndex != -1 && desIndex != -1) {
								if (thsIndex > desIndex) {
									thousandSeparator = ".";
									decimalSeparator = ",";
								}
							}
							if (thousandSeparator != null) {
								column.getProperties().put("thousandSeparator", thousandSeparator);
							}
							if (decimalSeparator != null) {
								column.getProperties().put("decimalSeparator", decimalSeparator);
							}
						}
					}
					wsNode.addColumn(column);
					columns.setDataType(column.getDatatype());
					columns.setName(colName);
					columns.setLabel(columnLabel);
					columns.setNodePath(colPath);
					columnDto.add(columns);
					colPos++;
				}
				webserviceMetadataDTO.setColumns(columnDto);
			}
			// Clearing teiid query
			wsNode.setQuery(null);
			// Runs even when the sample returned no result set. Non-staging nodes then keep a
			// query without row limit, built from the columns just found, or an A.* query if none
			// were found.
			if (!wsNode.isStaging()) {
				String randamKey = RandomUtil.generateRandomObjectKey();
				// Generating query using the REST
				String teiidQuery = generateQuery(wsNode, randamKey, -1);// ( -1 to Generating query for without limits)
				wsNode.setQuery(teiidQuery);
				logger.debug("Setting Query to the Node : {}", teiidQuery);
			}
		} catch (TranslatorException | ResourceException | VirtualDatabaseException
				| ConnectorManagerRepository.ConnectorManagerException | SQLException e) {
			// These checked failures are wrapped here, and metaDatafromREST then logs and swallows
			// the wrapper as well.
			logger.error("Error when fetching webservice Erro=>{}",e);
			throw new RuntimeException("Error when fetching webservice", e);
		} finally {
			DbUtils.closeQuietly(teiidConn, stmt, rs);
			// Same teardown order as the load path: close the JDBC objects, undeploy, stop.
			if (server != null) {
				server.undeployVDB(vdbName);
				server.stop();
			}
		}
	}

	/**
	 * This method generates query from webservicemetadatadto
	 * 
	 * @param wsNode
	 *            DataNode(WebServiceNode)
	 * @param noOfRows
	 *            number of rows to fetch
	 */
	private String generateQuery(WebServiceNode wsNode, String randamKey, int noOfRows) {

		// For REST, assembles "SELECT ... FROM (EXEC invokeHttp(...)) AS f, XMLTABLE('path'
		// PASSING doc COLUMNS ...) AS A LIMIT n" in two builders. query collects the select list
		// and the call, and fromExt collects the COLUMNS clause and alias; the two are joined at
		// the end. SOAP delegates to generateSoapQuery and ignores noOfRows.
		if ("SOAP".equals(wsNode.getWebServiceMetadataDTO().getWebServiceType())) {
			return generateSoapQuery(wsNode.getWebServiceMetadataDTO(), randamKey);
		}
		String teiidDocs = null;
		String nodePath = null;
		String webUrl = null;
		String fromAlias = "A";
		String limit = "";
		// generate query for rest service
		nodePath = wsNode.getWebServiceMetadataDTO().getResultNodePath();
		webUrl = wsNode.getWebServiceMetadataDTO().getUrl();
		Map<String, Object> headers = new HashMap<String, Object>();
		StringBuilder query = new StringBuilder();
		StringBuilder fromExt = new StringBuilder();

		query.append("SELECT ");
		// With columns, each becomes a quoted XMLTABLE column with alias COLn and no limit
		// applies. Without columns, A.* is selected and noOfRows becomes a limit unless it is -1,
		// e.g. 10 gives "LIMIT 10".
		if (!wsNode.getColumns().isEmpty()) {
			logger.debug("Started generating Teiid Query using the Selected Columns");
			int colPos = 0;
			boolean comma = true;
			int noofColumns = wsNode.getColumns().size();
			fromExt.append(" COLUMNS ");
			for (NodeColumn column : wsNode.getColumns()) {
				String colPath = column.getPathExpression();
				String colName = column.getName();
				String colAlias = "COL" + colPos;
				// A leading slash is dropped so the path is relative to each XMLTABLE row.
				if (colPath.startsWith("/")) {
					colPath = colPath.substring(1);
				}
				if ("".equals(colAlias)) {
					colAlias = "COL" + colPos;
				}
				String columnType = column.getDatatype();
				// Clears the separator flag for the last column so neither list ends with a comma.
				if (colPos >= noofColumns - 1) {
					comma = false;
				}
				if (StringUtils.isNotEmpty(nodePath)) {
					// An attribute path whose element part matches the end of the node path has
					// that element part removed. For example, node path "/items/item" and column
					// path "item/@id" give "/@id". replaceFirst treats the element part as a
					// regular expression.
					if (colPath.contains("/@")) {
						String colPathNode = colPath.substring(0, colPath.indexOf("/@"));
						logger.debug("Found NodeTag :{}", colPathNode);
						if (StringUtils.isNotEmpty(colPathNode) && nodePath.endsWith(colPathNode)) {
							colPath = colPath.replaceFirst(colPathNode, "");
						}
					}
				}
				addFields(colName, " AS " + colAlias, colPath, query, fromExt, columnType, comma);
				colPos++;
			}
		} else {
			query.append(fromAlias + ".*");
			//No Column selected, so no of rows we set as limit
			if(noOfRows != -1) {// ( -1 to Generating query for without limits)
				limit = "LIMIT " + String.valueOf(noOfRows);
			}
		}
		// XML responses are parsed as documents, and an empty or "/" node path selects "*". Other
		// responses are converted with JSONTOXML under a "response" root, so the path gains a
		// "/response" prefix. For example, "data/items" becomes "/response/data/items" and an
		// empty path becomes "/response/response".
		if ("XML".equals(wsNode.getWebServiceMetadataDTO().getResponseType())) {
			teiidDocs = "XMLPARSE(DOCUMENT f.result)";
			headers.put("Content-Type", "application/xml");
			if (StringUtils.isEmpty(nodePath) || "/".equals(nodePath)) {
				nodePath = "*";
			} else if (!nodePath.startsWith("/")) {
				nodePath = "/" + nodePath;
			}
		} else {
			headers.put("Content-Type", "application/json");
			if (StringUtils.isEmpty(nodePath) || "/".equals(nodePath)) {
				nodePath = "/response/response";
			} else {
				if (!nodePath.startsWith("/")) {
					nodePath = "/" + nodePath;
				}
				nodePath = "/response" + nodePath;
			}
			teiidDocs = "JSONTOXML('response',f.result)";
		}

		query.append(" FROM ");
		query.append("(EXEC invokeHttp(");
		query.append("action=>'" + escapeLiteral(wsNode.getWebServiceMetadataDTO().getMethod()) + "',");
		query.append("endpoint=>'" + escapeLiteral(webUrl) + "',");
		Map<String, Object> requests = new HashMap<String, Object>();
		// REQUEST parameters form the body, and every other parameter becomes a header. A
		// parameter named Content-Type replaces the value set above, since both share the map.
		for (WebServiceMetadataParameterDTO params : wsNode.getWebServiceMetadataDTO().getParameters()) {
			if ("REQUEST".equals(params.getParameterType())) {
				requests.put(params.getName(), params.getValue());
			} else {
				headers.put(params.getName(), params.getValue());
			}
		}
		// FORM sends the request parameters as a JSON object, and only when there are any. RAW
		// requires body data: with an XML response type it is sent verbatim, otherwise it is
		// parsed as JSON first, so invalid JSON fails here. The missing-data exception thrown
		// inside the try is caught and rethrown wrapped again.
		if ("FORM".equals(wsNode.getWebServiceMetadataDTO().getBodyParametersType())) {
			if (requests.size() > 0) {
				query.append("request=>'" + escapeLiteral(getJsonFormattedData(requests)) + "',");
			}
		} else if ("RAW".equals(wsNode.getWebServiceMetadataDTO().getBodyParametersType())) {
			try {
				if (!StringUtils.isNotEmpty(wsNode.getWebServiceMetadataDTO().getBodyParametersRawData())) {
					logger.error("Error when reading raw data, No raw data found");
					throw new RuntimeException("Error when reading raw data, No raw data found");
				}
				if ("XML".equals(wsNode.getWebServiceMetadataDTO().getResponseType())) {
					query.append("request=>'" + escapeLiteral(wsNode.getWebServiceMetadataDTO().getBodyParametersRawData()) + "',");
				} else {
					query.append("request=>'"
							+ escapeLiteral(getJsonFormattedData(wsNode.getWebServiceMetadataDTO().getBodyParametersRawData())) + "',");
				}
			} catch (Exception e) {
				logger.error("Error when reading raw data =>{}",e);
				throw new RuntimeException("Error when reading raw data ",e);
			}
		}
		if (headers.size() > 0) {
			query.append("headers=>'" + escapeLiteral(getJsonFormattedData(headers)) + "',");
		}
		query.append("stream=>'TRUE'");
		// The XMLTABLE path loses one trailing slash, e.g. "/a/b/" becomes "/a/b".
		query.append(")) AS f, XMLTABLE('" + escapeLiteral(removelastChar(nodePath, '/')) + "' PASSING " + teiidDocs + " ");
		// limit stays empty in the column branch, so only the A.* sample query is row-limited.
		fromExt.append(") AS " + fromAlias + " " + limit);
		return query.toString() + fromExt.toString();
	}

	/**
	 * Escapes single quotes so the value can be placed inside a Teiid string literal.
	 */
	private String escapeLiteral(Object value) {
		// String.valueOf turns null into the text "null". Doubling quotes keeps the value inside
		// its literal, e.g. O'Neil becomes O''Neil.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * This method generates query for soap type webservice using the
	 * webservicemetadatadto
	 * 
	 * @param webserviceMetadataDTO
	 *            WebserviceMetadataDTO object
	 */
	private String generateSoapQuery(WebserviceMetadataDTO webserviceMetadataDTO, String randamKey) {
		// Builds EXEC OrbitMethod_<key>('HTTP', '<payload>', '<endpoint>'). An empty endpoint is
		// rejected before anything is built.
		if(StringUtils.isEmpty(webserviceMetadataDTO.getEndPoint())) {
			logger.error("Soap EndPoint was not Found.. ");
			throw new RuntimeException("Error when importing web service. Soap EndPoint was not Found.. ");
		}
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("EXEC OrbitMethod_" + randamKey + "('");

		// Soap Request 1st parameter is SECURITY_TYPE
		queryBuilder.append("HTTP");
		queryBuilder.append("',");
		// Soap Request 2nd parameter is WEBMETHOD PAYLOAD
		queryBuilder.append("'");
		// The raw body is parsed and reserialized before being embedded. If parsing fails,
		// convertStringToDocument throws.
		Object rawBody = convertDocumentToString(convertStringToDocument(webserviceMetadataDTO.getBodyParametersRawData()));
		queryBuilder.append(escapeLiteral(rawBody));
		queryBuilder.append("'");
		queryBuilder.append(",");
		// Soap Request 3rd parameter is ENDPOINT
		queryBuilder.append("'");
		queryBuilder.append(escapeLiteral(webserviceMetadataDTO.getEndPoint()));
		queryBuilder.append("')");
		logger.debug("------------SOAP QUERY----------------");
		logger.debug(queryBuilder.toString());
		logger.debug("----------------------------");
		return queryBuilder.toString();
	}

	/**
	 * Renders the DDL for the SOAP virtual procedure from the template, and returns null for
	 * non-SOAP metadata. The template sees the DTO columns, namespace URI, node path and key, plus
	 * the prefix, which defaults to "tns" when none was detected.
	 */
	private String getSoapProcedure(WebserviceMetadataDTO webserviceMetadataDTO, String logicalKey) {
		if (!"SOAP".equals(webserviceMetadataDTO.getWebServiceType())) {
			return null;
		}
		Template t = velocityEngine.getTemplate("templates/soap_procedure_template.vm");
		VelocityContext context = new VelocityContext();
		context.put("columns", webserviceMetadataDTO.getColumns());
		context.put("namespaceuri", webserviceMetadataDTO.getSoapNamespaceUri());
		context.put("prefix", webserviceMetadataDTO.getSoapPrefix() != null ? webserviceMetadataDTO.getSoapPrefix() : "tns");
		context.put("nodepath", webserviceMetadataDTO.getResultNodePath());
		context.put("logicalTableKey", logicalKey);
		StringWriter writer = new StringWriter();
		t.merge(context, writer);
		return writer.toString();
	}

	/**
	 * This method used to get converted string representation for a document
	 * object.
	 * 
	 * @param doc
	 *            Document object
	 */
	private String convertDocumentToString(Document doc) {
		// Identity transform of the document to text, with the factory pinned to the JDK's
		// built-in implementation through the system class loader. External DTD and stylesheet
		// access is turned off. With default output settings the text starts with an XML
		// declaration. Failures are logged and yield null.
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance(
					"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", ClassLoader.getSystemClassLoader());
			transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			transformerFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Transformer transformer = transformerFactory.newTransformer();

			StringWriter writer = new StringWriter();
			// transform document to string
			transformer.transform(new DOMSource(doc), new StreamResult(writer));

			return writer.getBuffer().toString();

		} catch (TransformerException e) {
			logger.error("Error during transformation =>", e);
			return null;
		}
	}

	/**
	 * This method used to convert xml string to a Document object
	 * 
	 * @param xmlStr
	 *            XML type String
	 */
	private Document convertStringToDocument(String xmlStr) {
		// Parses the raw SOAP body text; any failure, malformed XML included, surfaces as a
		// RuntimeException. The factory keeps its default of not being namespace-aware.
		try {
			// The parser is pinned the same way. DOCTYPE declarations are rejected, which makes
			// parse fail and throw.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(
					"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", ClassLoader.getSystemClassLoader());
			factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xmlStr)));
		} catch (Exception e) {
			throw new RuntimeException("Error when parsing SOAP raw data", e);
		}
	}

	/**
	 * Strings are parsed into a Gson JSON tree, which throws on invalid JSON; callers turn the
	 * tree back into compact JSON text through escapeLiteral's String.valueOf. Other objects, such
	 * as parameter maps, are serialized with Gson, e.g. a map with key a and value "1" gives
	 * {"a":"1"}.
	 */
	private Object getJsonFormattedData(Object subObj) {
		if (subObj instanceof String) {
			JsonParser jsonParser = new JsonParser();
			return jsonParser.parse((String) subObj);
		} else {
			return new Gson().toJson(subObj);
		}
	}

	private void addFields(String field, String alias, String fieldPath, StringBuilder query, StringBuilder fromExt,
			String columnType, boolean stop) {
		// Hyphens become underscores in the quoted identifier, but the XPath keeps the original
		// name. For example, field "first-name" at path "first-name" gives select A."first_name"
		// AS COL0 and column "first_name" STRING PATH 'first-name/text()'. Element paths get
		// /text(), attribute paths are used as they are, and stop appends a comma to both lists.
		String identifier = quoteIdentifier(field.replaceAll("-","_"));
		query.append("A." + identifier + alias);
		if (!fieldPath.contains("@")) {
			fieldPath = fieldPath + "/text()";
		}
		fromExt.append(identifier + "  " + columnType + " PATH '" + escapeLiteral(fieldPath) + "'");
		if (stop) {
			query.append(",");
			fromExt.append(",");
		}
	}

	/**
	 * Wraps the name in double quotes as a Teiid identifier, doubling embedded quotes.
	 */
	private String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Maps null and empty to "", so callers can call string methods on map values without null
	 * checks.
	 */
	private String getObject(String field) {
		if (StringUtils.isEmpty(field)) {
			return "";
		}
		return field;
	}

	/**
	 * Removes at most one trailing occurrence, e.g. "/a//" becomes "/a/"; null and empty are
	 * returned unchanged.
	 */
	private String removelastChar(String str, char removeletter) {
		if (str != null && str.length() > 0) {
			if (str.charAt(str.length() - 1) == removeletter) {
				str = str.substring(0, str.length() - 1);
			}
		}
		return str;
	}

	/**
	 * Creates a SOAP request message from the given XML and sets the SOAPAction
	 * header.
	 * 
	 * @param soapAction
	 *            value of the SOAPAction header
	 * @param xml
	 *            raw SOAP envelope
	 * @return the SOAP request message
	 */
	private SOAPMessage createSOAPRequest(String soapAction, String xml) throws Exception {
		// saveChanges applies the added SOAPAction header before the message is sent. writeTo
		// prints the whole request to standard output whatever the log level.
		SOAPMessage soapMessage = null;
		soapMessage = getSoapMessage(xml);
		MimeHeaders headers = soapMessage.getMimeHeaders();
		headers.addHeader("SOAPAction", soapAction);
		soapMessage.saveChanges();
		// print SOAP Request
		logger.debug("Request SOAP Message:");
		soapMessage.writeTo(System.out);
		logger.debug("----");
		return soapMessage;
	}

	/**
	 * The XML is the complete envelope, encoded as UTF-8 and read by the default MessageFactory,
	 * which builds SOAP 1.1 messages.
	 */
	private SOAPMessage getSoapMessage(String xml) throws SOAPException, IOException {
		MessageFactory factory = MessageFactory.newInstance();
		return factory.createMessage(new MimeHeaders(),
				new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
	}

	/**
	 * Returns the text before the first colon when the name has one, e.g. "ns2:Price" gives "ns2"
	 * and "a:b:c" gives "a". A name without a colon gives null.
	 */
	private String isPrefixExits(String name) {
		String[] parts = name.split(":");
		if (parts.length > 1) {
			return parts[0];
		}
		return null;
	}

	/**
	 * Groups JDBC type codes into DataType values. Character and large-text types map to STRING,
	 * and BIT joins the integer types as INTEGER. Exact and approximate numerics map to DECIMAL,
	 * TIME and TIMESTAMP to DATETIME, and any unlisted code to UNKNOWN.
	 */
	private DataType convertDataType(int type) {
		switch (type) {
		case Types.LONGNVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return DataType.STRING;
		case Types.BIT:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
			return DataType.INTEGER;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return DataType.DECIMAL;
		case Types.BOOLEAN:
			return DataType.BOOLEAN;
		case Types.DATE:
			return DataType.DATE;
		case Types.TIME:
		case Types.TIMESTAMP:
			return DataType.DATETIME;
		default:
			return DataType.UNKNOWN;
		}
	}
}
