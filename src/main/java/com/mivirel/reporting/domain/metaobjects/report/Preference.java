/*
 * Maps one row of orb_global_preferences: a generated id, a required key, a text value, a display
 * name and a sort sequence, with audit columns from AbstractAuditingEntity.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A global (per tenant) preference: key and value as text, shown to the administrator under its
 * name in sequence order. The values are loaded into OrbitPreferences at start-up.
 */
@Entity
@Table(name = "orb_global_preferences")
public class Preference extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	/**
	 * The mapping declares p_key NOT NULL, so a row without a key is rejected when written.
	 */
	@Column(name = "p_key", nullable = false)
	private String key;

	/**
	 * Holds up to 4000 characters; longer text does not fit the column as mapped.
	 */
	@Column(name = "value", length = 4000)
	private String value;

	@Column(name = "name")
	private String name;

	/**
	 * Boxed Integer, so a preference may have no sequence at all.
	 */
	@Column(name = "sequence")
	private Integer sequence;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	@Override
	public String toString() {
		// Includes the value, so logging a Preference writes its value in full.
		return "Preference [id=" + id + ", key=" + key + ", value=" + value + ", name=" + name + ", sequence="
				+ sequence + "]";
	}
}
