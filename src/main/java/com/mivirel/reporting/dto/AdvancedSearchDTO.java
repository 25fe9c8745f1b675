/*
 * Holds one hit of the advanced search, whatever kind of object it names, as a mutable bean. Each
 * underscore field receives the column alias of the same name, and Jackson derives the JSON keys
 * from the getters, so parent_name is also sent as parent_name. Identity is the id alone.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * One row of the advanced search, filled by BeanPropertyRowMapper from the column aliases of the search
 * queries. Two rows are equal when their ids are equal, which the search relies on to merge hits.
 */
public class AdvancedSearchDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String type;
	private String description;
	private String parent_name;
	private Long parent_id;
	private Date created_date;
	private Date updated_date;
	private String updated_by;
	private String created_by;
	private String widget_type;
	private String columns;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getParent_name() {
		return parent_name;
	}

	public void setParent_name(String parent_name) {
		this.parent_name = parent_name;
	}

	public Long getParent_id() {
		return parent_id;
	}

	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

	public Date getCreated_date() {
		return created_date;
	}

	public void setCreated_date(Date created_date) {
		this.created_date = created_date;
	}

	public Date getUpdated_date() {
		return updated_date;
	}

	public void setUpdated_date(Date updated_date) {
		this.updated_date = updated_date;
	}

	public String getUpdated_by() {
		return updated_by;
	}

	public void setUpdated_by(String updated_by) {
		this.updated_by = updated_by;
	}

	public String getCreated_by() {
		return created_by;
	}

	public void setCreated_by(String created_by) {
		this.created_by = created_by;
	}

	public String getWidget_type() {
		return widget_type;
	}

	public void setWidget_type(String widget_type) {
		this.widget_type = widget_type;
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	/**
	 * instanceof lets a subclass row equal this one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AdvancedSearchDTO)) {
			return false;
		}
		// Objects.equals also makes two null ids equal, so rows without an id collapse into one in
		// a set. Rows with id 5 from two queries collapse too: HashSet.add keeps the first and
		// drops the later one.
		return Objects.equals(id, ((AdvancedSearchDTO) obj).id);
	}

	/**
	 * Matches equals: id 5 hashes like Long 5 and a null id hashes to 0, so equal rows share a
	 * bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
