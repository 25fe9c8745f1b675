/*
 * Defines a persisted report: a JPA entity stored in orb_report, joined to its parent table by id
 * and told apart by discriminator value 13. Columns, conditions, parameters, dashboard groups,
 * templates, statistics and delivery plans are one-to-many collections. Settings such as config,
 * result and report type, widget properties, query settings, publisher band and script bean are
 * kept in the inherited child-properties map under the string keys declared below. The parent is
 * used as the folder and the inherited meta object as the business Category. getChildren flattens
 * three of the collections, and clone deep-copies columns and conditions.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.ReportStatistics;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.DashboardGroup;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.QuerySettings;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherBand;
import com.mivirel.reporting.domain.metaobjects.report.script.ScriptBean;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

/**
 * The report class represent a definition of a report.
 */
@Entity
@Table(name = "orb_report")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "13")
public class Report extends MetaObject {

	private static final long serialVersionUID = 1L;
	private static final String CLASS_ID = "Report";
	/**
	 * Keys under which the accessors below read and write the child-properties map; values already
	 * stored under an old string would no longer be found if a key changed.
	 */
	public static final String REPORT_CONFIG_TYPE = "report_config_type";
	public static final String REPORT_RESULT_TYPE = "report_result_type";
	public static final String REPORT_TYPE = "report_type";
	public static final String WIDGET_PROPERTIES = "widgetProperties";
	public static final String CONDITIONAL_FORMAT_RULES = "cfrules";
	public static final String QUERY_SETTINGS = "querySettings";
	public static final String SCHEDULE_QUERY_SETTINGS = "scheduleQuerySettings";
	public static final String DRILLDOWNS = "drilldowns";
	public static final String PUBLIHSER_REPORT_BANDS = "bands";
	public static final String SCRIPT_REPORT_BEAN = "sbeans";
	public static final String CONSTRAINT_GROUP = "constraintGroup";

	/**
	 * Every constructor starts name and description as empty LocalizedString objects rather than
	 * null.
	 */
	public Report() {
		setName(new LocalizedString());
		setDescription(new LocalizedString());
	}

	/**
	 * The given object becomes the parent; getFolder later casts it to Folder, so a non-Folder
	 * here makes getFolder throw ClassCastException.
	 */
	public Report(IMetaObject folder) {
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		setParent(folder);
	}


	/**
	 * The category becomes the inherited meta object, which getBusinessObject casts back to
	 * Category.
	 */
	public Report(Category businessObject) {
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		setInheritedMetaObject(businessObject);
	}

	/**
	 * The report is the root of the id path: with id 42 this returns ["Report-42"], and each
	 * ReportColumn appends its own entry to this list.
	 */
	@Override
	public List<String> getUniqueId() {
		List<String> uid = new ArrayList<String>();
		uid.add(CLASS_ID + "-" + getId());
		return uid;
	}
	

	/**
	 * Builds a new list on each call, in the order columns, conditions, dashboard groups;
	 * parameters, templates, statistics and delivery plans are not included.
	 */
	@Override
	public List<IMetaObject> getChildren() {
		ArrayList<IMetaObject> children = new ArrayList<IMetaObject>();
		children.addAll(this.getColumns());
		children.addAll(this.getConditions());
		children.addAll(this.getDashboardGroups());

		return children;
	}

	public Category getBusinessObject() {
		return (Category) this.getInheritedMetaObject();
	}

	public void setBusinessObject(Category businessObject) {
		this.setInheritedMetaObject(businessObject);
	}

	public void setFolder(Folder folder) {
		setParent(folder);
	}

	public Folder getFolder() {
		return (Folder) getParent();
	}

	/**
	 * Owned by the child's parent field, with cascade-all and orphan removal, so a column dropped
	 * from this list is deleted; it loads sorted by columnOrder.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "parent", orphanRemoval = true)
	@OrderBy("columnOrder")
	private List<ReportColumn> columns = new ArrayList<ReportColumn>();

	public List<ReportColumn> getColumns() {
		return columns;
	}
	/**
	 * Only appends; because the mapping is owned by the column's parent field, the caller must
	 * also set that parent (as ReportColumn(report) does) for the link to persist.
	 */
	public void addColumn(ReportColumn column){
		columns.add(column);
	}	
	public void addCondition(ReportCondition condition){
		conditions.add(condition);
	}
	public void setColumns(List<ReportColumn> columns) {
		this.columns = columns;
	}

	public List<ReportCondition> getConditions() {
		return conditions;
	}

	/**
	 * Same ownership and cascade rules as columns, sorted by conditionOrder.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "parent", orphanRemoval = true)
	@OrderBy("conditionOrder")
	private List<ReportCondition> conditions = new ArrayList<ReportCondition>();

	public void setConditions(List<ReportCondition> conditions) {
		this.conditions = conditions;
	}

	/**
	 * No mappedBy, so under JPA defaults the report side owns this association; it is sorted by
	 * groupOrder.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, orphanRemoval = true)
	@OrderBy("groupOrder")
	private List<DashboardGroup> dashboardGroups = new ArrayList<DashboardGroup>();

	public List<DashboardGroup> getDashboardGroups() {
		return dashboardGroups;
	}

	public void setDashboardGroups(List<DashboardGroup> dashboardGroups) {
		this.dashboardGroups = dashboardGroups;
	}

	public void setReportConfigType(String reportConfigType) {
		getChildProperties().put(REPORT_CONFIG_TYPE, reportConfigType);
	}

	/**
	 * Returns null for a missing, empty or whitespace-only value, so "  " reads back as null.
	 */
	public String getReportConfigType() {

		String reportConfigType = (String) getChildProperties().get(REPORT_CONFIG_TYPE);
		if (StringUtils.isNotBlank(reportConfigType)) {
			return reportConfigType;
		}
		return null;
	}

	public void setReportResultType(String reportResultType) {
		getChildProperties().put(REPORT_RESULT_TYPE, reportResultType);
	}

	public String getReportResultType() {
		String reportResultType = (String) getChildProperties().get(REPORT_RESULT_TYPE);

		if (StringUtils.isNotBlank(reportResultType)) {
			return reportResultType;
		}
		return null;

	}

	/**
	 * Writes the value both to the widget_type column and to the child-properties map, so the two
	 * stay equal.
	 */
	public void setReportType(String reportType) {
		this.setWidgetType(reportType);
		getChildProperties().put(REPORT_TYPE, reportType);
	}

	/**
	 * Falls back to "table" when the stored value is missing or blank.
	 */
	public String getReportType() {
		String reportType = (String) getChildProperties().get(REPORT_TYPE);
		if (StringUtils.isNotBlank(reportType)) {
			return reportType;
		}
		return "table";
	}

	public void setWidgetProperties(Object widgetProperties) {
		getChildProperties().put(WIDGET_PROPERTIES, widgetProperties);
	}

	public Object getWidgetProperties() {
		return getChildProperties().get(WIDGET_PROPERTIES);
	}

	public void setQuerySettings(QuerySettings querySettings) {
		getChildProperties().put(QUERY_SETTINGS, querySettings);
	}

	public QuerySettings getQuerySettings() {
		return (QuerySettings) getChildProperties().get(QUERY_SETTINGS);
	}

	public void setScheduleQuerySettings(QuerySettings querySettings) {
		getChildProperties().put(SCHEDULE_QUERY_SETTINGS, querySettings);
	}

	public QuerySettings getScheduleQuerySettings() {
		return (QuerySettings) getChildProperties().get(SCHEDULE_QUERY_SETTINGS);
	}

	public PublisherBand getPublisherBand() {
		return (PublisherBand) getChildProperty(PUBLIHSER_REPORT_BANDS);
	}

	public void setPublisherBand(PublisherBand rootBand) {
		getChildProperties().put(PUBLIHSER_REPORT_BANDS, rootBand);
	}

	public ScriptBean getScriptBean() {
		return (ScriptBean) getChildProperty(SCRIPT_REPORT_BEAN);
	}

	public void setScriptBean(ScriptBean rootBand) {
		getChildProperties().put(SCRIPT_REPORT_BEAN, rootBand);
	}

	/**
	 * Boxed Boolean, so an unset value is null rather than false.
	 */
	@Column (name = "dashboard_part")
	private Boolean dashboardPart;

	public Boolean getDashboardPart() {
		return dashboardPart;
	}

	public void setDashboardPart(Boolean dashboardPart) {
		this.dashboardPart = dashboardPart;
	}

	/**
	 * Same ownership and cascade rules as columns, sorted by parameterOrder.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "parent", orphanRemoval = true)
	@OrderBy("parameterOrder")
	private List<ReportParameter> parameters = new ArrayList<ReportParameter>();

	public List<ReportParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<ReportParameter> parameters) {
		this.parameters = parameters;
	}

	@Column (name = "widget_type")
	private String widgetType;

	/**
	 * Returns getReportType() instead of the widgetType field, so the result comes from the child
	 * property and is "table" when that property is blank.
	 */
	public String getWidgetType() {
		return getReportType();
	}

	public void setWidgetType(String widgetType) {
		this.widgetType = widgetType;
	}

	/**
	 * Not initialised, unlike the ordered lists, so the getter can return null; it is hidden from
	 * JSON.
	 */
	@OneToMany(mappedBy = "report", orphanRemoval = true, cascade = { CascadeType.ALL })
	@JsonIgnore
	private List<Template> templates;

	public List<Template> getTemplates() {
		return templates;
	}

	public void setTemplates(List<Template> templates) {
		this.templates = templates;
	}
	/**
	 * Orphan removal but no cascade, unlike templates and delivery plans, so saving the report
	 * does not save new statistics.
	 */
	@OneToMany (mappedBy = "report", orphanRemoval = true)
	@JsonIgnore
	private List<ReportStatistics> reportStatistics;

	

	/**
	 * @return the reportStatistics
	 */
	public List<ReportStatistics> getReportStatistics() {
		return reportStatistics;
	}

	/**
	 * @param reportStatistics
	 *            the reportStatistics to set
	 */
	public void setReportStatistics(List<ReportStatistics> reportStatistics) {
		this.reportStatistics = reportStatistics;
	}
	
	@OneToMany(mappedBy = "report", orphanRemoval = true, cascade = { CascadeType.ALL })
	@JsonIgnore
	private List<DeliveryPlan> deliveryPlans;

	public List<DeliveryPlan> getDeliveryPlans() {
		return deliveryPlans;
	}

	public void setDeliveryPlans(List<DeliveryPlan> deliveryPlans) {
		this.deliveryPlans = deliveryPlans;
	}
	
	

	/**
	 * Copies the base state through the inherited clone, then shares the same parent and physical
	 * meta object references. It then replaces the column and condition lists with new lists of
	 * cloned elements, so edits to the copy's columns or conditions leave the original untouched.
	 * The first setColumns call is overwritten by the one that follows it. This method does not
	 * copy parameters, dashboard groups, templates or delivery plans.
	 */
	@Override
	public Object clone() {
		Report clone = new Report();
		this.clone(clone);
		clone.setColumns(getColumns());
		clone.setParent(this.getParent());		
		clone.setPhysicalMetaObject(getPhysicalMetaObject());
		clone.setColumns(new ArrayList<ReportColumn>());
		for (ReportColumn col : getColumns()) {
			clone.addColumn((ReportColumn) col.clone());
		}
		clone.setConditions(new ArrayList<ReportCondition>());
		for (ReportCondition cond : getConditions()) {
			clone.addCondition((ReportCondition) cond.clone());
		}
		return clone;
	}
}
