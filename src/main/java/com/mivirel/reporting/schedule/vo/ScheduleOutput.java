/*
 * One output definition inside OrbitProcess.outputs; it inherits from OrbitProcessParent the run
 * fields that are filled once the output has run. The delimiter, quote and escape fields and the
 * two suppress flags only apply to CSV output. ignoreUnknown lets JSON with extra properties still
 * load. NON_NULL leaves null fields out when writing, but the two primitive booleans can never be
 * null, so they are always written.
 */
package com.mivirel.reporting.schedule.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * One output a process produces: its type (PDF, XLSX, CSV...), the template it is rendered with
 * (a template id of -1 or below means none), the CSV options, an optional delivery plan for
 * bursting, and where the output is delivered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScheduleOutput extends OrbitProcessParent {

	/**
	 * Each Serializable class in a hierarchy carries its own serialVersionUID; this one does not
	 * replace the one in OrbitProcessParent.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String outputType;
	private String templateType;
	private Long templateId;
	private Long deliveryPlanId;
	private String delimiter;
	private String quoteCharacter;
	/**
	 * Primitive, so it reads false when the JSON leaves it out; suppressEscapeCharacter behaves
	 * the same way.
	 */
	private boolean suppressQuoteCharacter;
	private String escapeCharacter;
	private boolean suppressEscapeCharacter;
	/**
	 * Starts empty rather than null, so deliveries can be added without a null check;
	 * setDeliveries(null) removes that guarantee.
	 */
	private List<OutputDelivery> deliveries = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public Long getDeliveryPlanId() {
		return deliveryPlanId;
	}

	public void setDeliveryPlanId(Long deliveryPlanId) {
		this.deliveryPlanId = deliveryPlanId;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getQuoteCharacter() {
		return quoteCharacter;
	}

	public void setQuoteCharacter(String quoteCharacter) {
		this.quoteCharacter = quoteCharacter;
	}

	public boolean isSuppressQuoteCharacter() {
		return suppressQuoteCharacter;
	}

	public void setSuppressQuoteCharacter(boolean suppressQuoteCharacter) {
		this.suppressQuoteCharacter = suppressQuoteCharacter;
	}

	public String getEscapeCharacter() {
		return escapeCharacter;
	}

	public void setEscapeCharacter(String escapeCharacter) {
		this.escapeCharacter = escapeCharacter;
	}

	public boolean isSuppressEscapeCharacter() {
		return suppressEscapeCharacter;
	}

	public void setSuppressEscapeCharacter(boolean suppressEscapeCharacter) {
		this.suppressEscapeCharacter = suppressEscapeCharacter;
	}

	public List<OutputDelivery> getDeliveries() {
		return deliveries;
	}

	public void setDeliveries(List<OutputDelivery> deliveries) {
		this.deliveries = deliveries;
	}
}
