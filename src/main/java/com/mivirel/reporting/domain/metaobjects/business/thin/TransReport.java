/*
 * Carries a full report definition from end to end: its folder, its columns, parameters and
 * conditions, dashboard groups, conditional-format rules, drilldowns, a publisher band, a script
 * bean, templates, a custom widget and a dataset domain. Most of the lists start empty, and the
 * publisher band, script bean and custom widget are created along with the report, so their
 * getters return objects that callers can fill in directly. The templates list and the dataset are
 * the exceptions: both stay null until a setter is called. Each setter replaces the stored
 * reference without copying it.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransConditionalFormat;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransDrilldown;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransPublisherBand;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransScriptBean;

import java.util.ArrayList;
import java.util.List;

public class TransReport extends TransMetaObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Refers to the enclosing folder; nothing here adds this report to that folder's children
	 * list.
	 */
	private TransFolder folder;
	private List<TransReportColumn> columns = new ArrayList<TransReportColumn>();
	private List<TransReportParameter> parameters = new ArrayList<TransReportParameter>();
	private List<TransReportCondition> conditions = new ArrayList<TransReportCondition>();
	private List<TransDashBoardGroup> dashboardGroups = new ArrayList<TransDashBoardGroup>();
	/**
	 * A Boolean object with no initial value, so it starts out null, and callers must check for
	 * null before unboxing it.
	 */
	private Boolean dashboardPart;
	/**
	 * Free text: no set of allowed values is checked here.
	 */
	private String widgetType;
	private List<TransConditionalFormat> cfrules = new ArrayList<TransConditionalFormat>();	
	private List<TransDrilldown> drilldowns = new ArrayList<TransDrilldown>();
	/**
	 * Created along with the report so that getPublisherBand() returns an object right away,
	 * though setPublisherBand(null) can still clear it.
	 */
	private TransPublisherBand publisherBand=new TransPublisherBand();
	
	/**
	 * Created eagerly in the same way, so a new report always has a script bean to fill in.
	 */
	private TransScriptBean scriptbean = new TransScriptBean();
	/**
	 * Unlike the other lists it has no initializer, so getTemplates() returns null until
	 * setTemplates is called.
	 */
	private List<TransTemplate> templates;
	/**
	 * Also created eagerly, and it starts with the widget's own default group value.
	 */
	private TransCustomWidget tCustomWidget = new TransCustomWidget();

	/**
	 * Null until it is set, and it is the only reference field that toString() leaves out.
	 */
	private TransDomain tDataset;

	public List<TransDrilldown> getDrilldowns() {
		return drilldowns;
	}



	public void setDrilldowns(List<TransDrilldown> drilldowns) {
		this.drilldowns = drilldowns;
	}


	public List<TransConditionalFormat> getCfrules() {
		return cfrules;
	}



	public void setCfrules(List<TransConditionalFormat> cfrules) {
		this.cfrules = cfrules;
	}



	public TransFolder getFolder() {
		return folder;
	}

	public void setFolder(TransFolder folder) {
		this.folder = folder;
	}

	public List<TransReportColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<TransReportColumn> columns) {
		this.columns = columns;
	}

	public List<TransReportParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<TransReportParameter> parameters) {
		this.parameters = parameters;
	}
	public List<TransReportCondition> getConditions() {
		return conditions;
	}

	public void setConditions(List<TransReportCondition> conditions) {
		this.conditions = conditions;
	}

	public List<TransDashBoardGroup> getDashboardGroups() {
		return dashboardGroups;
	}

	public void setDashboardGroups(List<TransDashBoardGroup> dashboardGroups) {
		this.dashboardGroups = dashboardGroups;
	}

	public Boolean getDashboardPart() {
		return dashboardPart;
	}

	public void setDashboardPart(Boolean dashboardPart) {
		this.dashboardPart = dashboardPart;
	}
	
	public String getWidgetType() {
		return widgetType;
	}



	public void setWidgetType(String widgetType) {
		this.widgetType = widgetType;
	}



    /**
	 * @return the publisherBand
	 */
	public TransPublisherBand getPublisherBand() {
		return publisherBand;
	}



	/**
	 * @param publisherBand the publisherBand to set
	 */
	public void setPublisherBand(TransPublisherBand publisherBand) {
		this.publisherBand = publisherBand;
	}

	
	public TransScriptBean getScriptbean() {
		return scriptbean;
	}



	public void setScriptbean(TransScriptBean scriptbean) {
		this.scriptbean = scriptbean;
	}



	public List<TransTemplate> getTemplates() {
		return templates;
	}



	public void setTemplates(List<TransTemplate> templates) {
		this.templates = templates;
	}
	
	public TransCustomWidget gettCustomWidget() {
		return tCustomWidget;
	}



	public void settCustomWidget(TransCustomWidget tCustomWidget) {
		this.tCustomWidget = tCustomWidget;
	}
	
	

	public TransDomain gettDataset() {
		return tDataset;
	}



	public void settDataset(TransDomain tDataset) {
		this.tDataset = tDataset;
	}



	@Override
	public String toString() {
		// Prints the folder and every list in full, but not the dataset or super.toString(), so
		// inherited fields and the dataset never appear in this output.
		return "TransReport [folder=" + folder + ", columns=" + columns + ", parameters=" + parameters + ", conditions="
				+ conditions + ", dashboardGroups=" + dashboardGroups + ", dashboardPart=" + dashboardPart
				+ ", widgetType=" + widgetType + ", cfrules=" + cfrules + ", drilldowns=" + drilldowns
				+ ", publisherBand=" + publisherBand + ", scriptbean=" + scriptbean + ", templates=" + templates
				+ ", tCustomWidget=" + tCustomWidget + "]";
	}







	

	

	

	

}
