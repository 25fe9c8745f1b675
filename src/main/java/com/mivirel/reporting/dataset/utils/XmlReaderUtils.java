/*
 * Turns an XML payload, given as text or as a parsed DOM Document, into column metadata and row
 * values. parseXML visits every element in document order and derives each element's path with
 * getXPath. It records leaf elements and letter-only attribute names as columns, and feeds values
 * into the optional maps, reaching rowsData through addMapRowData. addFields and getObject are
 * separate helpers for building query text.
 */
package com.mivirel.reporting.dataset.utils;

import com.mivirel.reporting.web.controllers.WebserviceMetadataController;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlReaderUtils {

	private static final Logger logger = LoggerFactory.getLogger(WebserviceMetadataController.class);

	/**
	 * uniqueColumns is shared state: a name already in it never gets a second column, and
	 * attribute and element names share its keys. ALIAS numbering restarts at COL0 on every call.
	 * Checked parse and XPath errors are logged and rethrown as RuntimeException.
	 */
	public static void parseXML(Object xmlData, List<String> nodePaths, List<Map<String, String>> columnsData,
			Map<String, String> uniqueColumns, Map<String, List<String>> rowsData, Map<String, String> dataRecords) {
		List<String> attrName;
		try {
			XPath xPath = XPathFactory.newInstance("http://java.sun.com/jaxp/xpath/dom", "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl", ClassLoader.getSystemClassLoader())
					.newXPath();

			String expression = "//*";
			Document documentElement = null;
			if (xmlData instanceof String) {

				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", ClassLoader.getSystemClassLoader());
				
				builderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				builderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
				// A doctype declaration makes parsing fail, which ends in the RuntimeException
				// below.
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				builderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				documentElement = builder.parse(new InputSource(new StringReader((String) xmlData)));
				documentElement.getDocumentElement().normalize();
			} else {
				documentElement = (Document) xmlData;
			}

			Map<String, String> fieldsData = null;
			int pos = 0;
			// Selects every element, root included, in document order, so parents are visited
			// before their children.
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(documentElement, XPathConstants.NODESET);
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node nameNode = nodeList.item(i);
				attrName = null;

				String colPath = "";
				if (nodePaths != null && nodePaths.size() > 0) {
					colPath = getXPath(nameNode, nodePaths);
				} else {
					colPath = getXPath(nameNode, null);
				}

				if (colPath == null) {
					colPath = "";
				}

				// Example: <response><item><name> has the path "#document/response/item/name",
				// which becomes "/item/name" here; under another root the next step turns it into,
				// for example, "root/item/name".
				if (colPath.startsWith("#document/response")) {
					colPath = colPath.replace("#document/response", "");
				}

				if (colPath.startsWith("#document/")) {
					colPath = colPath.replace("#document/", "");
				}

				// Zero child nodes, or one child node that is not an element (usually a lone text
				// node), marks a leaf that becomes a column. Other elements are only walked through.
				int childNodes = nameNode.getChildNodes().getLength();
				if (childNodes == 1 && nameNode.getFirstChild().getNodeType() == Node.ELEMENT_NODE) {
					childNodes = 2;
				}
				String colName = nameNode.getNodeName();

				String colValue = nameNode.getTextContent();

				if (nameNode.hasAttributes()) {

					NamedNodeMap attributes = nameNode.getAttributes();
					attrName = new ArrayList<>();
					int numAttrs = attributes.getLength();
					for (int j = 0; j < numAttrs; j++) {
						Attr attr = (Attr) attributes.item(j);
						String attrKey = attr.getNodeName();
						attrName.add(attr.getNodeName());
						String attrValue = attr.getNodeValue();
						// Names holding anything but letters and spaces, such as xmlns:ns or
						// data-id, get no column, yet their values still reach dataRecords and
						// rowsData.
						Pattern p = Pattern.compile("[^a-zA-Z ]", Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(attrKey);
						boolean findAttr = m.find();

						if (!uniqueColumns.containsKey(attrKey) && !findAttr) {
							uniqueColumns.put(attrKey, "@" + attrKey);
							fieldsData = new HashMap<>();
							fieldsData.put("PATH", colName + "/@" + attrKey);
							fieldsData.put("NAME", attrKey);
							fieldsData.put("ALIAS", "COL" + pos);
							columnsData.add(fieldsData);
							pos++;
						}

						if (dataRecords != null) {
							dataRecords.put(attrKey, attrValue);
						}

						if (rowsData != null) {
							addMapRowData(rowsData, attrKey, attrValue);
						}
					}
				}

				// A name first seen at one path keeps that path, even if it later appears
				// elsewhere.
				if (!uniqueColumns.containsKey(colName) && (childNodes == 1 || childNodes == 0)) {
					uniqueColumns.put(colName, colPath);
					fieldsData = new HashMap<>();
					fieldsData.put("PATH", colPath);
					fieldsData.put("NAME", colName);
					fieldsData.put("ALIAS", "COL" + pos);
					columnsData.add(fieldsData);
					pos++;
				}

				// Values are keyed by element name, so dataRecords keeps the last value while
				// rowsData keeps all of them.
				if (dataRecords != null && (childNodes == 1 || childNodes == 0)) {
					dataRecords.put(colName, colValue);
				}
				if (rowsData != null && (childNodes == 1 || childNodes == 0)) {
					addMapRowData(rowsData, colName, colValue);
				}

			}
		} catch (XPathFactoryConfigurationException | ParserConfigurationException | SAXException | IOException | XPathExpressionException e) {
			logger.error("Error when reading xml ", e);
			throw new RuntimeException("Error  when reading xml=>", e);
		}

	}

	/**
	 * Recurses up to the parentless document node, joining names with slashes. When nodepaths is
	 * given, a node named like its last entry returns null, so its descendants' paths start below
	 * it. With "row" as that entry, row/id yields "id" and row yields null, which parseXML turns
	 * into "".
	 */
	private static String getXPath(Node node, List<String> nodepaths) {

		if (nodepaths == null) {
			Node parent = node.getParentNode();
			if (parent == null) {
				return node.getNodeName();
			}
			return getXPath(parent, null) + "/" + node.getNodeName();
		} else {
			Node parent = node.getParentNode();

			if (parent == null) {
				return node.getNodeName();
			}
			String name = node.getNodeName();
			if (nodepaths.size() == 0) {
				return "" + name;
			}
			if (nodepaths.get(nodepaths.size() - 1).equals(name)) {
				return null;
			}

			String parentPath = getXPath(parent, nodepaths);

			if (parentPath != null) {
				parentPath += "/";
			} else {
				parentPath = "";
			}

			return parentPath + node.getNodeName();

		}
	}

	/**
	 * Keeps each key's values in call order and creates the list on first use: ("a","1") then
	 * ("a","2") gives a=[1,2].
	 */
	public static void addMapRowData(Map<String, List<String>> rowsData, String key, String value) {
		if (rowsData.size() == 0) {
			List<String> data = new ArrayList<>();
			data.add(value);

			rowsData.put(key, data);
		} else if (rowsData.containsKey(key)) {
			List<String> entry = rowsData.get(key);
			entry.add(value);
			rowsData.put(key, entry);
		} else {
			List<String> data = new ArrayList<>();
			data.add(value);

			rowsData.put(key, data);
		}
	}

	/**
	 * Appends a select item A."field" followed by alias, with no space added, and a column
	 * definition "field" type PATH 'path'. Hyphens become underscores in the names only, and stop
	 * adds a trailing comma to both builders. Example: "order-id", " COL1", "/item/order-id",
	 * "VARCHAR(100)", true gives A."order_id" COL1, and "order_id"  VARCHAR(100) PATH
	 * '/item/order-id/text()',.
	 */
	public static void addFields(String field, String alias, String fieldPath, StringBuilder query, StringBuilder fromExt, String columnType, boolean stop) {
		query.append("A.\"" + field.replaceAll("-", "_") + "\"" + alias);
		// Attribute paths, which contain @, are kept as they are; element paths are made to read
		// the text node.
		if (!fieldPath.contains("@")) {
			fieldPath = fieldPath + "/text()";
		}
		fromExt.append("\"" + field.replaceAll("-", "_") + "\"  " + columnType + " PATH '" + fieldPath + "'");
		if (stop) {
			query.append(",");
			fromExt.append(",");
		}
	}

	/**
	 * Turns null or empty input into "" and otherwise returns the input.
	 */
	public static String getObject(String field) {
		if (StringUtils.isEmpty(field))
			return "";
		return field;
	}
}
