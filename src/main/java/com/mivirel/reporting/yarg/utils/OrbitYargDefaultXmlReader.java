package com.mivirel.reporting.yarg.utils;

import com.haulmont.yarg.exception.ReportingXmlException;
import com.haulmont.yarg.structure.Report;
import com.haulmont.yarg.structure.BandData;
import com.haulmont.yarg.structure.ReportFieldFormat;
import com.haulmont.yarg.structure.ReportParameter;
import com.haulmont.yarg.structure.ReportTemplate;
import com.haulmont.yarg.structure.impl.BandBuilder;
import com.haulmont.yarg.structure.impl.ReportImpl;
import com.haulmont.yarg.structure.xml.impl.DefaultXmlReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the report XML that XStream writes for a PublisherReport. It is YARG's own format, but
 * Orbit's band and query names come from the templates' named ranges and the report names, so
 * they may hold characters that reporting.xsd does not allow, and a band may carry several
 * queries; the XML is therefore parsed without YARG's schema validation.
 */
public class OrbitYargDefaultXmlReader extends DefaultXmlReader {

	@Override
	public Report parseXml(String xml) throws IOException {
		try {
			SAXReader reader = new SAXReader();
			Document document = reader.read(new StringReader(xml));
			Element root = document.getRootElement();

			Map<String, ReportTemplate> templates = parseTemplates(root);
			List<ReportParameter> parameters = parseInputParameters(root);
			List<ReportFieldFormat> formats = parseValueFormats(root);

			Element rootBandElement = root.element("rootBand");
			BandBuilder rootBandBuilder = new BandBuilder().name(BandData.ROOT_BAND_NAME);
			parseRootQueries(rootBandElement, rootBandBuilder);
			parseChildBandDefinitions(rootBandElement, rootBandBuilder);

			String name = root.attribute("name") != null ? root.attribute("name").getText() : null;
			return new ReportImpl(name, templates, rootBandBuilder.build(), parameters, formats);
		} catch (DocumentException e) {
			throw new ReportingXmlException(String.format("An error occurred while parsing report xml. \n[%s]", xml), e);
		} catch (ClassNotFoundException e) {
			throw new ReportingXmlException(String.format("Report parameter class not found. \n[%s]", xml), e);
		}
	}

	private void parseRootQueries(Element bandElement, BandBuilder bandBuilder) {
		Element queries = bandElement.element("queries");
		if (queries != null) {
			for (Object element : queries.elements("query")) {
				Element query = (Element) element;
				bandBuilder.query(query.attribute("name").getText(), query.element("script").getText(),
						query.attribute("type").getText());
			}
		}
	}
}
