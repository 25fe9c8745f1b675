/*
 * Derives column metadata for web-service data sources by fetching sample XML and inspecting its
 * leaf elements, and reads WSDL documents to list operations and endpoints. The SOAP path posts a
 * raw envelope with SAAJ, while the query path deploys a throwaway Teiid VDB and runs a query
 * whose columns hold XML. Both paths feed the XML into parseXML, which fills three collections
 * shared for that request: the column descriptors, a name-to-path map that keeps names unique, and
 * the sampled values per name. Each column's type is then inferred from those samples by
 * evaluateDataType.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.dto.SoapWsdlDTO;
import com.mivirel.reporting.dto.WebServiceMetadataColumnDTO;
import com.mivirel.reporting.dto.WebserviceMetadataDTO;
import com.mivirel.reporting.metadata.util.DataTypeDetector;
import com.mivirel.reporting.services.util.RandomUtil;
import com.predic8.wsdl.Binding;
import com.predic8.wsdl.BindingOperation;
import com.predic8.wsdl.Definitions;
import com.predic8.wsdl.Port;
import com.predic8.wsdl.Service;
import com.predic8.wsdl.WSDLParser;
import com.predic8.wstool.creator.RequestCreator;
import com.predic8.wstool.creator.SOARequestCreator;

import groovy.xml.MarkupBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.resource.ResourceException;
import javax.wsdl.WSDLException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.teiid.adminapi.impl.ModelMetaData;
import org.teiid.core.types.SQLXMLImpl;
import org.teiid.deployers.VirtualDatabaseException;
import org.teiid.dqp.internal.datamgr.ConnectorManagerRepository;
import org.teiid.resource.adapter.ws.WSManagedConnectionFactory;
import org.teiid.runtime.EmbeddedServer;
import org.teiid.translator.TranslatorException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Component
public class WebServiceMetadataHelper {

    private static final Logger logger = LoggerFactory.getLogger(WebServiceMetadataHelper.class);

    /**
     * Embedded Teiid server that populateMetadata and deployWebServiceForMetadata use to deploy,
     * connect to and undeploy the temporary VDB.
     */
    @Autowired
    private OrbitTeiidEmbeddedServer orbitTeiidEmbeddedServer;


    /**
     * Calls the SOAP operation once and turns the leaf elements of its response body into column
     * descriptors on the given DTO, which is also returned. If the DTO has no prefix yet, it may
     * also receive the first namespace prefix found. A SOAP fault in the response aborts with a
     * RuntimeException. The connection is closed in the finally block even when the call or the
     * parsing fails.
     */
    public WebserviceMetadataDTO populateSoapMetadata(WebserviceMetadataDTO webserviceMetadataDTO) throws Exception {

        List<Map<String, Object>> columnsData = new ArrayList<>();
        Map<String, String> uniqueColumns = new HashMap<>();
        Map<String, List<Object>> rowsData = new HashMap<>();

        SOAPConnection soapConnection = null;
        try {
            // Create SOAP Connection
            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            soapConnection = soapConnectionFactory.createConnection();


            SOAPMessage soapResponse = soapConnection.call(
                    createSOAPRequest(webserviceMetadataDTO.getSoapNamespaceUri() + webserviceMetadataDTO.getSoapMethod(), webserviceMetadataDTO.getBodyParametersRawData()),
                    webserviceMetadataDTO.getUrl());

            String nodepath = "";

            // Forces a leading slash, so "Body/Row" becomes "/Body/Row" and splits into ["",
            // "Body", "Row"]. getXPath only looks at the last segment.
            if (!webserviceMetadataDTO.getResultNodePath().startsWith("/")) {
                nodepath = nodepath + "/";
            }

            nodepath = nodepath + webserviceMetadataDTO.getResultNodePath();

            // extract SOAPFault from SOAPMessage
            if (soapResponse.getSOAPBody().hasFault()) {
                SOAPFault fault = soapResponse.getSOAPBody().getFault();
                if (fault != null) {
                    logger.error("Error when fetching webservice Error Soap Fault Code =>{}, Fault Message +>{}", fault.getFaultCode(), fault.getFaultString());
                    throw new RuntimeException("Error when fetching webservice  Soap Fault Message :" + fault.getFaultString());
                }
            }

            logger.debug("--------------------------------------------");
            logger.debug("Response SOAP Message:");
            logger.debug("--------------------------------------------");

            // Wrapped in a new ArrayList because Arrays.asList returns a fixed-size view.
            List<String> nodepaths = new ArrayList<>(Arrays.asList(nodepath.split("/")));

            logger.debug("Node path : {}", nodepath);
            logger.debug("Node Path list ={}", nodepaths);

            logger.debug("--------------------------------------------");

            parseXML(soapResponse.getSOAPBody().extractContentAsDocument(), nodepaths, columnsData, uniqueColumns, rowsData);

            // Parse  recordPaths and fetch columns

            WebServiceMetadataColumnDTO columns = null;
            List<WebServiceMetadataColumnDTO> columnDto = new ArrayList<>();

            for (Map<String, Object> map : columnsData) {
                String colPath = getObject((String) map.get("PATH"));
                String colName = getObject((String) map.get("NAME"));

                // Leaves outside the result node get a path that climbs to the DOM document node,
                // whose name is "#document". That prefix is dropped here so the path starts at the
                // root element.
                if (colPath.startsWith("#document/")) {
                    colPath = colPath.replace("#document/", "");
                }

                // Only the first prefixed name seen sets the DTO prefix, and only while the DTO
                // has none. For "ns:Price" the prefix is "ns" and the column name becomes "Price".
                String prefix = isPrefixExits(colName);
                if (webserviceMetadataDTO.getSoapPrefix() == null && prefix != null) {
                    webserviceMetadataDTO.setSoapPrefix(prefix);
                }

                try {
                    String[] parts = colName.split(":");
                    colName = parts[parts.length - 1];
                } catch (Exception e) {
                }

                // rowsData is keyed by the full node name including any prefix. The lookup
                // therefore uses the original NAME, not the stripped colName.
                List<Object> records = rowsData.getOrDefault(getObject((String) map.get("NAME")), new ArrayList<>());

                columns = new WebServiceMetadataColumnDTO();
                columns.setDataType(evaluateDataType(records).getName());
                columns.setName(colName);
                columns.setLabel(colName);
                columns.setNodePath(colPath);

                columnDto.add(columns);
            }
            webserviceMetadataDTO.setColumns(columnDto);
        } finally {
            if (soapConnection != null)
                try {
                    soapConnection.close();
                } catch (SOAPException e) {
                    logger.debug("Error when fetching webservice SoapConnection :{}", e);
                }
        }
        return webserviceMetadataDTO;
    }

    /**
     * Returns the text before the first colon when the name contains one, otherwise null. "a:b"
     * gives "a" and "b" gives null.
     */
    private String isPrefixExits(String name) {
        String[] parts = name.split(":");

        if (parts.length > 1) {
            return parts[0];
        }

        return null;
    }

    /**
     * Builds the request from a complete raw SOAP envelope and sets the SOAPAction MIME header.
     * saveChanges is called so the header change is applied to the message before it is sent.
     */
    private SOAPMessage createSOAPRequest(String soapAction, String xml) throws Exception {

        SOAPMessage soapMessage = null;

        soapMessage = getSoapMessage(xml);

        // add SOAPAction header
        MimeHeaders headers = soapMessage.getMimeHeaders();
        headers.addHeader("SOAPAction", soapAction);

        soapMessage.saveChanges();

        /* Print the request message */
        logger.debug("Request SOAP Message:");
        soapMessage.writeTo(System.out);
        logger.debug("----");
        return soapMessage;
    }

    /**
     * The XML is read as a whole SOAP message encoded in UTF-8, not as body content. The envelope
     * version it accepts is the default version of MessageFactory.newInstance().
     */
    private SOAPMessage getSoapMessage(String xml) throws SOAPException, IOException {
        MessageFactory factory = MessageFactory.newInstance();
        SOAPMessage message = factory.createMessage(new MimeHeaders(), new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));

        return message;
    }

    /**
     * Deploys a VDB under a random name, runs fetchQuery on it and treats every column of every
     * row as XML to derive the columns. If the query returns no result set, the DTO comes back
     * without columns. The listed Teiid and SQL failures are rethrown as RuntimeException.
     */
    public WebserviceMetadataDTO populateMetadata(String fetchQuery, WebserviceMetadataDTO webserviceMetadataDTO) throws Exception {
        String vdbName = "fetchWSForMeta_" + RandomUtil.generateRandomLongNumber();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        List<Map<String, Object>> columnsData = new ArrayList<>();
        Map<String, String> uniqueColumns = new HashMap<>();

        try {

            // Unlike the SOAP path, no leading slash is added here. Only the last segment matters
            // to getXPath, so the two agree for the same path.
            List<String> nodepaths = new ArrayList<>(Arrays.asList(webserviceMetadataDTO.getResultNodePath().split("/")));

            // The VDB must be deployed before getConnection can open a connection to it by name.
            deployWebServiceForMetadata(vdbName);

            Map<String, List<Object>> rowsData = new HashMap<>();

            conn = orbitTeiidEmbeddedServer.getConnection(vdbName);
            stmt = conn.createStatement();

            boolean hasResults = stmt.execute(fetchQuery);

            if (hasResults) {
                rs = stmt.getResultSet();
                ResultSetMetaData metadata = rs.getMetaData();

                int noofColumns = metadata.getColumnCount();

                int row = 1;

                while (rs.next()) {

                    for (int i = 0; i < noofColumns; i++) {
                        // The cast requires every column the query returns to be an XML value. Any
                        // other type fails with ClassCastException, which the catch below does not
                        // handle.
                        SQLXMLImpl objData = ((SQLXMLImpl) rs.getObject(i + 1));

                        logger.debug(" Record : {}", objData.getString());

                        // uniqueColumns and rowsData persist across all rows and columns. A column
                        // seen in an earlier record is not added again, while its new values keep
                        // accumulating as samples.
                        parseXML(objData.getString(), nodepaths, columnsData, uniqueColumns, rowsData);
                    }
                    row++;
                }

                // Parse  recordPaths and fetch columns

                WebServiceMetadataColumnDTO columns = null;
                List<WebServiceMetadataColumnDTO> columnDto = new ArrayList<>();
                for (Map<String, Object> map : columnsData) {
                    String colPath = getObject((String) map.get("PATH"));
                    String colName = getObject((String) map.get("NAME"));

                    // Names are not prefix-stripped here, so a prefixed element keeps its "ns:"
                    // form as name and label.
                    List<Object> records = rowsData.getOrDefault(colName, new ArrayList<>());

                    columns = new WebServiceMetadataColumnDTO();
                    columns.setDataType(evaluateDataType(records).getName());
                    columns.setName(colName);
                    columns.setLabel(colName);
                    columns.setNodePath(colPath);

                    columnDto.add(columns);
                }

                webserviceMetadataDTO.setColumns(columnDto);
            }
        } catch (TranslatorException | ResourceException | VirtualDatabaseException | ConnectorManagerRepository.ConnectorManagerException
                | SQLException e) {
            logger.error("Error when fetching webservice Erro=>{}", e);
            throw new RuntimeException("Error when fetching webservice", e);
        } finally {
            // Runs before the JDBC resources are closed and even when deployment itself failed, so
            // each call removes its own VDB name.
            orbitTeiidEmbeddedServer.getServer().undeployVDB(vdbName);
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(conn);
        }
        return webserviceMetadataDTO;
    }

    /**
     * Collects every leaf element of the XML, given either as a String or as an already parsed
     * Document. Column entries are PATH, NAME and ALIAS maps added to columnsData, and every value
     * is appended to rowsData. Deduplication goes through uniqueColumns, which holds element names
     * and attribute names in one namespace.
     */
    private void parseXML(Object xmlData,
                          List<String> nodePaths,
                          List<Map<String, Object>> columnsData,
                          Map<String, String> uniqueColumns,
                          Map<String, List<Object>> rowsData
    ) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException, XPathFactoryConfigurationException {
        XPath xPath = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom",
                "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl",
                ClassLoader.getSystemClassLoader()).newXPath();

        String expression = "//*[not(*)]";  // only leaf nodes are returned
        Document document = null;

        if (xmlData instanceof String) {
            // String input is parsed with external DTD and schema access turned off, DOCTYPE
            // declarations refused and secure processing on.
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory
                    .newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", ClassLoader.getSystemClassLoader());

            builderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            builderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.parse(new InputSource(new StringReader((String) xmlData)));
            document.getDocumentElement().normalize();

        } else {
            document = (Document) xmlData;
        }

        // pos is local, so ALIAS numbering restarts at COL0 on every call. When populateMetadata
        // calls this once per record, aliases are not unique across records.
        Map<String, Object> fieldsData = null;
        int pos = 0;

        NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node nameNode = nodeList.item(i);
            List<String> attrName = null;

            String colPath = getXPath(nameNode, nodePaths);
            String colName = nameNode.getNodeName();
            Object colValue = nameNode.getTextContent();

            if (nameNode.hasAttributes()) {
                // get attributes names and values
                NamedNodeMap attributes = nameNode.getAttributes();
                attrName = new ArrayList<>();
                int numAttrs = attributes.getLength();
                for (int j = 0; j < numAttrs; j++) {
                    Attr attr = (Attr) attributes.item(j);

                    String attrKey = attr.getNodeName();
                    attrName.add(attr.getNodeName());
                    Object attrValue = attr.getNodeValue();

                    logger.debug("Atrr Name : " + attrName + " , Value : " + attrValue);
                    // Finds any character other than an ASCII letter or space. "id" passes, while
                    // "xmlns:ns" or "item_id" is found and becomes no column.
                    Pattern p = Pattern.compile("[^a-zA-Z ]", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(attrKey);
                    boolean findAttr = m.find();

                    // check attribute is not duplicate and not allowed special characters
                    if (!uniqueColumns.containsKey(attrKey) && !findAttr) {
                        uniqueColumns.put(attrKey, "@" + attrKey);

                        fieldsData = new HashMap<>();
                        fieldsData.put("PATH", "@" + attrKey);
                        fieldsData.put("NAME", attrKey);
                        fieldsData.put("ALIAS", "COL" + pos);

                        columnsData.add(fieldsData);
                        pos++;
                    }

                    // The value is recorded even when the attribute was rejected as a column or
                    // was already known.
                    addMapRowData(rowsData, attrKey, attrValue);

                }
            }

            // Uniqueness is by element name alone. Two leaves named "Name" under different parents
            // share one column, and the path of the first one seen is kept.
            if (!uniqueColumns.containsKey(colName)) {
                uniqueColumns.put(colName, colPath);

                fieldsData = new HashMap<>();
                fieldsData.put("PATH", colPath);
                fieldsData.put("NAME", colName);
                fieldsData.put("ALIAS", "COL" + pos);

                columnsData.add(fieldsData);
                pos++;
            }

            addMapRowData(rowsData, colName, colValue);
        }
    }

    /**
     * Appends value to the list stored under key, creating a one-element list when the key is
     * absent. Duplicate values are kept, so the list length equals the number of occurrences.
     */
    private void addMapRowData(Map<String, List<Object>> rowsData, String key, Object value) {
        if (rowsData.size() == 0) {
            List<Object> data = new ArrayList<>();
            data.add(value);
            rowsData.put(key, data);
        } else if (rowsData.containsKey(key)) {
            List<Object> entry = rowsData.get(key);
            entry.add(value);
            rowsData.put(key, entry);
        } else {
            List<Object> data = new ArrayList<>();
            data.add(value);
            rowsData.put(key, data);
        }
    }


    /**
     * Builds a slash-separated path from the node upward, stopping at the element whose name
     * equals the last nodepaths segment. With last segment "Row", leaf Name under Row gives
     * "Name", and Row/Item/Qty gives "Item/Qty". Returns null only for the node named like that
     * segment itself.
     */
    private String getXPath(Node node, List<String> nodepaths) {
        Node parent = node.getParentNode();
        if (parent == null) {
            return node.getNodeName();
        }

        String name = node.getNodeName();

        // Splitting "/" alone yields an empty array, and in that case only the bare node name is
        // returned.
        if (nodepaths.size() == 0) {
            return "" + name;
        }

        if (nodepaths.get(nodepaths.size() - 1).equals(name)) {
            return null;
        }

        String parentPath = getXPath(parent, nodepaths);

        // A null parent path means the parent is the result node, so no separator is added in
        // front.
        if (parentPath != null) {
            parentPath = parentPath + "/";
        } else {
            parentPath = "";
        }


        return parentPath + node.getNodeName();
    }

    /**
     * Maps null or empty to "", so callers can call startsWith and split without null checks.
     */
    private String getObject(String field) {

        if (StringUtils.isEmpty(field)) {
            return "";
        } else {
            return field;
        }
    }


    /**
     * Registers the web-service connection factory under the fixed JNDI name
     * java:/FetchRestService on every call. It then deploys a one-model VDB, "fetchwebcall", bound
     * to translator-ws through that name. The model name and JNDI name are the same for every VDB;
     * only the VDB name varies.
     */
    private void deployWebServiceForMetadata(String serverVDBname) throws TranslatorException, ResourceException, ConnectorManagerRepository.ConnectorManagerException,
            VirtualDatabaseException {
        EmbeddedServer server = orbitTeiidEmbeddedServer.getServer();

        WSManagedConnectionFactory managedconnectionFactory = new WSManagedConnectionFactory();

        server.addConnectionFactory("java:/FetchRestService", managedconnectionFactory.createConnectionFactory());


        Properties props = new Properties();

        props.setProperty("importer.tableTypes", "TABLE,VIEW");
        props.setProperty("importer.importKeys", "false");
        props.setProperty("importer.importProcedures", "false");


        ModelMetaData mmd = new ModelMetaData();

        mmd.setName("fetchwebcall");
        mmd.addSourceMapping("webservice", "translator-ws", "java:/FetchRestService");

        server.deployVDB(serverVDBname, mmd);
    }

    /**
     * fetch WSDL and populate
     * @param wsdlUrl
     * @param soapVersion
     * @return
     * @throws WSDLException
     */
    public SoapWsdlDTO fetchWsdl(String wsdlUrl, String soapVersion) throws WSDLException {
        logger.debug("-------------------------");
        logger.debug("Wsdl url {}, SoapVersion : {}", wsdlUrl, soapVersion);
        logger.debug("-------------------------");

        // Parses the WSDL at the given URL into soa-model Definitions, including the services and
        // bindings read below.
        WSDLParser parser = new WSDLParser();
        Definitions wsdl = parser.parse(wsdlUrl);

        StringWriter writer = new StringWriter();
        SOARequestCreator creator = new SOARequestCreator(wsdl, new RequestCreator(), null);
        creator.setBuilder(new MarkupBuilder(writer));
        creator.setDefinitions(wsdl);

        String nameSpaceurl = wsdl.getTargetNamespace();
        List<String> operations = new ArrayList<>();
        String endPointUrl = null;

        // Operation names are gathered from every local binding whatever its protocol, and the
        // contains check keeps each name once in first-seen order.
        for (Binding binds : wsdl.getLocalBindings()) {
            for (BindingOperation opers : binds.getOperations()) {
                if (!operations.contains(opers.getName())) {
                    operations.add(opers.getName());
                }
            }

            logger.debug("Found Soap Version =>{}", binds.getBinding().getProtocol());
            // Only bindings whose protocol string equals soapVersion exactly can supply the
            // endpoint. Each port bound to such a binding overwrites endPointUrl, so the last
            // match wins, and it stays null when none match.
            if (binds.getBinding().getProtocol().equals(soapVersion)) {
                for (Service service : wsdl.getServices()) {
                    logger.debug("Service Name: " + service.getName());
                    for (Port port : service.getPorts()) {
                        if (binds.getName().equals(port.getBinding().getName())) {
                            logger.debug("Service Port Binding: " + port.getBinding().getName());
                            logger.debug("Service Address Location: " + port.getAddress().getLocation());
                            endPointUrl = port.getAddress().getLocation();
                        }
                    }
                }

            }
        }

        SoapWsdlDTO wsdlDto = new SoapWsdlDTO();

        wsdlDto.setNamespaceUri(nameSpaceurl);
        wsdlDto.setMethods(operations);
        wsdlDto.setSoapVersion(soapVersion);
        wsdlDto.setEndPoint(endPointUrl);
        logger.debug("Soap Services populated successfully. NameSpaceUri :{}, Operations : {}", nameSpaceurl, operations);

        return wsdlDto;
    }

    /**
     * This method evaluate DataType from list
     *
     * @param columnValues
     * @return
     */
    public DataType evaluateDataType(List<Object> columnValues) {
        CountItemsList<DataType> columnTypes = new CountItemsList<>();
        for (Object value : columnValues) {
            if (StringUtils.isBlank(String.valueOf(value)))
                continue;

            DataType type = DataTypeDetector.getDataType(String.valueOf(value));

            if (type == DataType.STRING)
                return DataType.STRING;
            else if (type == DataType.DECIMAL)
                return DataType.DECIMAL;
            else if (type == DataType.DATETIME)
                return DataType.DATETIME;
            else
                columnTypes.add(type);
        }
        if (columnTypes.size() == 0)
            return DataType.STRING;
        else
            return columnTypes.getItemOfMaxCount();
    }

    /**
     * ArrayList that also keeps a per-element tally in a HashMap, updated only through add(E).
     * Other ways of adding elements leave the tally unchanged.
     */
    private class CountItemsList<E> extends ArrayList<E> {
        private static final long serialVersionUID = 1923899528642995386L;

        private Map<E, Integer> count = new HashMap<>();

        @Override
        public boolean add(E element) {
            if (!count.containsKey(element)) {
                count.put(element, 1);
            } else {
                count.put(element, count.get(element) + 1);
            }
            return super.add(element);
        }

        public int getCount(E element) {
            if (!count.containsKey(element))
                return 0;
            else
                return count.get(element);
        }

        /**
         * Strict greater-than keeps the first maximum met in HashMap iteration order, so ties are
         * decided by that order. Returns null when nothing was added.
         */
        public E getItemOfMaxCount() {
            E returnElement = null;
            Integer currentMax = -1;
            for (Map.Entry<E, Integer> entry : count.entrySet()) {
                if (entry.getValue() > currentMax) {
                    currentMax = entry.getValue();
                    returnElement = entry.getKey();
                }
            }
            return returnElement;
        }
    }
}
