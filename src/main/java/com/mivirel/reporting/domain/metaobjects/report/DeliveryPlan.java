/*
 * JPA entity, stored in its own table joined by primary key to the MetaObject hierarchy under
 * discriminator "29", that describes how a report's output is delivered. It holds a delivery type,
 * a history flag, an optional map field and a lazily loaded link to its Report, which JSON
 * serialization skips. The client query model is not a column: it is kept as a property under the
 * QUERY_MODEL key and read back by that key with a cast. getModifiedClientQueryModel then patches
 * that model's selections before it is returned.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "orb_delivery_plan")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("29")
public class DeliveryPlan extends MetaObject {

	private static final long serialVersionUID = 1L;

	private static final String CLASS_ID = "DeliveryPlan";

	public static final String QUERY_MODEL = "QUERY_MODEL";

	/**
	 * Validation rejects null, and the column holds at most 20 characters; a new instance starts
	 * as "EMAIL".
	 */
	@NotNull
	@Column(name = "delivery_type", length = 20)
	private String deliveryType = "EMAIL";
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "report_id")
	private Report report;
	@NotNull
	@Column(name = "history")
	private Boolean history = Boolean.FALSE;
	@Column(name = "map_field")
	private String mapField;

	public DeliveryPlan() {
		super();
		this.setName(new LocalizedString());
		this.setDescription(new LocalizedString());
	}

	/**
	 * The report argument is not stored, so this behaves like the no-argument constructor and
	 * callers still need setReport.
	 */
	public DeliveryPlan(IMetaObject report) {
		super();
		this.setName(new LocalizedString());
		this.setDescription(new LocalizedString());
	}

	public String getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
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

	public void setClientQueryModel(ClientQueryModel clientQueryModel) {
		this.setProperty(QUERY_MODEL, clientQueryModel);
	}

	/**
	 * Fails with ClassCastException if anything other than a ClientQueryModel was stored under
	 * QUERY_MODEL.
	 */
	public ClientQueryModel getClientQueryModel() {
		return (ClientQueryModel) this.getChildProperties().get(QUERY_MODEL);
	}

	// Selections without a logical column or formula get a NULL() formula
	public ClientQueryModel getModifiedClientQueryModel() {
		// Edits the selections of the model in place, with no copy made here; a null model or null
		// selection list throws NullPointerException.
		ClientQueryModel query = getClientQueryModel();
		List<ClientSelection> selections = query.getSelections();
		for (ClientSelection clientSelection : selections) {
			// For example, a selection with no logical column id and formula "  " gets "NULL()",
			// while one with a column id or a non-blank formula is left unchanged.
			if ((clientSelection.getLogicalColumnId() == null) && (StringUtils.isBlank(clientSelection.getFormula())))
				clientSelection.setFormula("NULL()");
		}
		return query;
	}
}
