/*
 * Carries a client query request: three key strings, lists of parameters, selections, constraints
 * and orders, two QuerySettings objects, a start row, two free-form maps, an optional publisher
 * band and a mode string. Every list, map and settings object starts non-null, so a freshly built
 * model can be filled through its getters without any setup. The list accessors carry a T prefix.
 * Their setters, like those of the three keys, carry @JsonIgnore, which marks those properties as
 * ignored by Jackson.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.metaobjects.business.types.QuerySettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransClientQueryModel {
	
	private String domainKey;
	
	private String businessObjectKey;
	
	private String logicalModelKey;
	
	/**
	 * Each list starts empty, and its getter returns the list itself, so callers add items in
	 * place. A setter replaces the whole list, and passing null makes later getters return null.
	 */
	private List<TransClientParameter> parameters=new ArrayList<TransClientParameter>();
	
	private List<TransClientSelection> selections=new ArrayList<TransClientSelection>();
	
	private List<TransClientConstraint> constraints=new ArrayList<TransClientConstraint>();
	
	private List<TransClientOrder> orders=new ArrayList<TransClientOrder>();
	
	/**
	 * Two separate QuerySettings instances are created for each model. Changing one leaves the
	 * other, and other models, untouched unless a setter installs a shared instance.
	 */
	private QuerySettings querySettings=new QuerySettings();
	
	private QuerySettings scheduleQuerySettings=new QuerySettings();
	
	/**
	 * A boxed Integer starting at 0; the setter accepts null, so readers that unbox it must check
	 * first.
	 */
	private Integer startRow = 0;
	
	/**
	 * String-keyed map with untyped values; nothing here checks that its keys match the names in
	 * the parameters list.
	 */
	private Map<String, Object> parameterValues = new HashMap<String, Object>();
	
	private Map<String, Object> extraParams = new HashMap<String, Object>();

	/**
	 * Unlike the collections, it starts null and stays null until setPublisherBand is called.
	 */
	private TransPublisherBand publisherBand;
	
	/**
	 * Defaults to the string JSON; the setter accepts any string, including null.
	 */
	private String mode ="JSON";

	public QuerySettings getQuerySettings() {
		return querySettings;
	}

	public void setQuerySettings(QuerySettings querySettings) {
		this.querySettings = querySettings;
	}

	public QuerySettings getScheduleQuerySettings() {
		return scheduleQuerySettings;
	}

	public void setScheduleQuerySettings(QuerySettings scheduleQuerySettings) {
		this.scheduleQuerySettings = scheduleQuerySettings;
	}
	
	public Integer getStartRow() {
		return startRow;
	}

	public void setStartRow(Integer startRow) {
		this.startRow = startRow;
	}

	public Map<String, Object> getParameterValues() {
		return parameterValues;
	}

	public void setParameterValues(Map<String, Object> parameterValues) {
		this.parameterValues = parameterValues;
	}

	public Map<String, Object> getExtraParams() {
		return extraParams;
	}

	public void setExtraParams(Map<String, Object> extraParams) {
		this.extraParams = extraParams;
	}

	public String getDomainKey() {
		return domainKey;
	}
	
	@JsonIgnore
	public void setDomainKey(String domainKey) {
		this.domainKey = domainKey;
	}

	public String getBusinessObjectKey() {
		return businessObjectKey;
	}
	
	@JsonIgnore
	public void setBusinessObjectKey(String businessObjectKey) {
		this.businessObjectKey = businessObjectKey;
	}

	public String getLogicalModelKey() {
		return logicalModelKey;
	}
	@JsonIgnore
	public void setLogicalModelKey(String logicalModelKey) {
		this.logicalModelKey = logicalModelKey;
	}

	public List<TransClientParameter> getTparameters() {
		return parameters;
	}
	
	@JsonIgnore
	public void setTparameters(List<TransClientParameter> tparameters) {
		this.parameters = tparameters;
	}

	public List<TransClientSelection> getTselections() {
		return selections;
	}
	
	@JsonIgnore
	public void setTselections(List<TransClientSelection> tselections) {
		this.selections = tselections;
	}

	public List<TransClientConstraint> getTconstraints() {
		return constraints;
	}
	
	@JsonIgnore
	public void setTconstraints(List<TransClientConstraint> tconstraints) {
		this.constraints = tconstraints;
	}
	public List<TransClientOrder> getTorders() {
		return orders;
	}
	
	@JsonIgnore
	public void setTorders(List<TransClientOrder> torders) {
		this.orders = torders;
	}

	public TransPublisherBand getPublisherBand() {
		return publisherBand;
	}

	public void setPublisherBand(TransPublisherBand publisherBand) {
		this.publisherBand = publisherBand;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * scheduleQuerySettings is not part of this text, so two models that differ only there print
	 * the same.
	 */
	@Override
	public String toString() {
		return "TransClientQueryModel [domainKey=" + domainKey
				+ ", businessObjectKey=" + businessObjectKey
				+ ", logicalModelKey=" + logicalModelKey + ", parameters="
				+ parameters + ", selections=" + selections + ", constraints="
				+ constraints + ", orders=" + orders + ", querySettings="
				+ querySettings + ", startRow=" + startRow
				+ ", parameterValues=" + parameterValues + ", extraParams="
				+ extraParams + ", publisherBand=" + publisherBand + ", mode="
				+ mode + "]";
	}
}
