/*
 * Serializable bean that carries one delivery plan between the web layer and the services, made of
 * an id, texts, a delivery type string, a ClientQueryModel, a history flag and a mapField string.
 * Jackson ignores unknown JSON properties when it reads the bean. Name and description carry
 * @NoHtmlScriptAllowed, and that check is applied outside this class.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeliveryPlanDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	@NoHtmlScriptAllowed
	private String name;

	@NoHtmlScriptAllowed
	private String description;

	private String deliveryType;
	private ClientQueryModel clientQueryModel;
	/**
	 * history is a boxed Boolean, so it stays null when the JSON leaves it out, and a caller that
	 * unboxes it has to handle null.
	 */
	private Boolean history;
	private String mapField;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}

	public ClientQueryModel getClientQueryModel() {
		return clientQueryModel;
	}

	public void setClientQueryModel(ClientQueryModel clientQueryModel) {
		this.clientQueryModel = clientQueryModel;
	}

	public Boolean getHistory() {
		return history;
	}

	public void setHistory(Boolean history) {
		this.history = history;
	}

	public String getMapField() {
		return mapField;
	}

	public void setMapField(String mapField) {
		this.mapField = mapField;
	}
}
