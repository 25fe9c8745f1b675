/*
 * Serializes and deserializes object graphs to and from XML with a single XStream instance that
 * the constructor builds and configures once. Configuration runs in a fixed order: type security,
 * reference mode, short element aliases, PublisherReport annotations, then a custom converter.
 * Writers produce strings or UTF-8 files, and readers accept strings, files or streams. The
 * ITransBase variants cast the result, while the generic ones return whatever type the XML names.
 */
package com.mivirel.reporting.serialize;

import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.domain.metaobjects.business.thin.ITransBase;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransCategory;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransCustomWidget;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransDashBoardGroup;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransDashBoardPart;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransDomain;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransFolder;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransJob;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransLogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransLogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransLogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransLogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransMetaObjectSecurity;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReport;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReportColumn;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReportCondition;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReportParameter;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransSecurityObject;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransSqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransSqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransSqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransSqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientConstraint;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientOrder;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientParameter;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientQueryModel;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientSelection;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransConditionalFormat;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransDrilldown;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransLogicalModelFilter;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransPublisherBand;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransPublisherQuery;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransValueObject;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.Alignment;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.Color;
import com.mivirel.reporting.domain.metaobjects.business.types.ColumnWidth;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.Font;
import com.mivirel.reporting.domain.metaobjects.business.types.JoinType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocaleType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.business.types.QuerySettings;
import com.mivirel.reporting.domain.metaobjects.business.types.RelationshipType;
import com.mivirel.reporting.domain.metaobjects.business.types.TableType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherReport;
import com.mivirel.reporting.domain.metaobjects.security.RowLevelSecurity;
import com.mivirel.reporting.metadata.query.model.CombinationType;
import com.mivirel.reporting.serialize.converters.OrbitPropertyConverter;
import com.mivirel.reporting.services.util.Util;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class XStreamSerializationServiceImpl implements ISerializationService {

	/**
	 * Configured in the constructor and then used by every read and write; no method here creates
	 * another instance.
	 */
	private XStream xStream;

	public XStreamSerializationServiceImpl() {
		// StaxDriver reads and writes XML through the StAX API; calling initializeClasses right
		// away means the permissions and aliases are in place before any toXML or fromXML call.
		xStream = new XStream(new StaxDriver());
		initializeClasses(xStream);
	}

	/**
	 * Aliases map each listed class to a short element name used both when writing and when
	 * reading, so changing an alias makes XML written earlier unreadable under the new mapping.
	 */
	public void initializeClasses(XStream xst) {
		setSecurity(xst);
		setMode(xst);
		setAliases(xst);
		setFieldAliases();
		setTypeAliases();
		// Applies the XStream annotations declared on PublisherReport to the mapping.
		xst.processAnnotations(PublisherReport.class);

		// The converter receives the mapper that already holds the aliases above, together with
		// the attribute name "class"; it is registered on the service's own instance.
		xStream.registerConverter(new OrbitPropertyConverter<>(xStream.getMapper(), "class"));

	}


	private void setTypeAliases() {

	}

	private void setFieldAliases() {
	}

	/**
	 * An alias replaces the fully qualified class name in element names; for example, a
	 * TransReport is written as <Report> and a TransSqlPhysicalColumn as <spc>, and reading maps
	 * these names back to the same classes.
	 */
	private void setAliases(XStream xst) {
		xst.alias("mo", TransMetaObject.class);
		xst.alias("domain", TransDomain.class);
		xst.alias("sd", TransSqlDataSource.class);
		xst.alias("spm", TransSqlPhysicalModel.class);
		xst.alias("spt", TransSqlPhysicalTable.class);
		xst.alias("spc", TransSqlPhysicalColumn.class);
		xst.alias("lm", TransLogicalModel.class);
		xst.alias("lt", TransLogicalTable.class);
		xst.alias("lc", TransLogicalColumn.class);
		xst.alias("lr", TransLogicalRelationship.class);
		xst.alias("cat", TransCategory.class);
		xst.alias("at", AggregationType.class);
		xst.alias("al", Alignment.class);
		xst.alias("clr", Color.class);
		xst.alias("cw", ColumnWidth.class);
		xst.alias("dtt", DataType.class);
		xst.alias("dimt", DimensionType.class);
		xst.alias("domt", DomainType.class);
		xst.alias("ft", FieldType.class);
		xst.alias("font", Font.class);
		xst.alias("jt", JoinType.class);
		xst.alias("lct", LocaleType.class);
		xst.alias("ls", LocalizedString.class);
		xst.alias("mot", MetaObjectType.class);
		xst.alias("rt", RelationshipType.class);
		xst.alias("tt", TableType.class);
		xst.alias("tct", TargetColumnType.class);
		xst.alias("ttt", TargetTableType.class);
		xst.alias("ct", CategoryType.class);
		xst.alias("rls", RowLevelSecurity.class);
		xst.alias("lct", LocaleType.class);
		xst.alias("nc", NodeColumn.class);
		xst.alias("Report", TransReport.class);
		xst.alias("Folder", TransFolder.class);
		xst.alias("rcol", TransReportColumn.class);
		xst.alias("rcon", TransReportCondition.class);
		xst.alias("rprm", TransReportParameter.class);
		xst.alias("dbgrp", TransDashBoardGroup.class);
		xst.alias("dbprt", TransDashBoardPart.class);
		xst.alias("cotp", CombinationType.class);
		xst.alias("qrys", QuerySettings.class);
		xst.alias("cfrl", TransConditionalFormat.class);
		xst.alias("cfsel", TransClientSelection.class);
		xst.alias("cfcon", TransClientConstraint.class);
		xst.alias("cprm", TransClientParameter.class);
		xst.alias("vo", TransValueObject.class);
		xst.alias("tpband", TransPublisherBand.class);
		xst.alias("pubquery", TransPublisherQuery.class);
		xst.alias("so", TransSecurityObject.class);
		xst.alias("mos", TransMetaObjectSecurity.class);
		xst.alias("custwidg", TransCustomWidget.class);
		xst.alias("ddwn", TransDrilldown.class);
		xst.alias("cord", TransClientOrder.class);
		xst.alias("cqry", TransClientQueryModel.class);
		xst.alias("lmf", TransLogicalModelFilter.class);
		xst.alias("job", TransJob.class);
	}

	/**
	 * setupDefaultSecurity installs XStream's default permission set. The wildcard then also
	 * allows every class under com.mivirel.reporting and all its subpackages ("**" rather than "*").
	 * Any other type in incoming XML is rejected during deserialization.
	 */
	private void setSecurity(XStream xst) {
		XStream.setupDefaultSecurity(xst);
		xst.allowTypesByWildcard(new String[] { "com.mivirel.reporting.**" });
	}

	private void setMode(XStream xst) {
		// With NO_REFERENCES no reference attributes are written, so an object reached twice in
		// the graph is written twice in full and reads back as two separate copies.
		xst.setMode(XStream.NO_REFERENCES);
	}

	private XStream getXStreamInstance() {
		return xStream;
	}

	@Override
	public String getXMLString(ITransBase inObject) {
		return getXStreamInstance().toXML(inObject);
	}

	public void saveStream(ITransBase inObject, String fileName) throws IOException {
		// Delegates with isZip false, so only the plain XML file is produced.
		saveStream(inObject, fileName, false);
	}

	public void saveStream(ITransBase inObject, String fileName, boolean isZip) throws IOException {
		// The writer encodes as UTF-8 regardless of the platform default and is closed by
		// try-with-resources, so the file is complete before the zip step runs.
		try (Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF8"))) {
			getXStreamInstance().toXML(inObject, fw);
		}
		if (isZip) {
			Util.getZipPath(fileName);
		}
	}

	@Override
	public ITransBase getObject(String xmlString) {
		// Throws ClassCastException when the XML's root type is not an ITransBase; types the
		// security settings do not allow are rejected by XStream before the cast is reached.
		return (ITransBase) getXStreamInstance().fromXML(xmlString);
	}

	public ITransBase getObjectUsingFileName(String fileName) {
		// A relative name resolves against the process working directory, as for any java.io.File.
		File file = new File(fileName);
		return getObject(file);
	}

	public ITransBase getObject(File file) {
		return (ITransBase) getXStreamInstance().fromXML(file);
	}

	public ITransBase getObject(InputStream fileInputStream) {
		return (ITransBase) getXStreamInstance().fromXML(fileInputStream);
	}

	@Override
	public Object getGenericObject(InputStream xmlStream) {
		// Unlike getObject, no cast is applied, so any allowed type named by the XML root is
		// returned as is.
		return getXStreamInstance().fromXML(xmlStream);
	}

	@Override
	public String getGenericXMLString(Object inObject) {
		// Accepts any object, not only ITransBase, and uses the same aliases and reference mode.
		return getXStreamInstance().toXML(inObject);
	}

	@Override
	public Object getGenericObject(String xmlString) {
		return getXStreamInstance().fromXML(xmlString);
	}
}
