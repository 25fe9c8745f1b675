/*
 * Carries the client's request for building the query columns of an adapter node: the node's id,
 * its physical object and data source ids, a name and description, and the web service metadata
 * parameters. It is a plain serializable bean without logic, so every field stays null until its
 * setter is called.
 */
package com.mivirel.reporting.services.external;

import com.mivirel.reporting.dto.WebServiceMetadataParameterDTO;

import java.io.Serializable;
import java.util.List;

/**
 * Client request to build the query columns of an adapter (NetSuite) node of a dataset.
 */
public class AdapterNodeRequestDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long physicalObjectId;
	private Long datasourceId;
	private String name;
	private String description;
	/**
	 * Kept as passed, not copied, so later changes to the caller's list show through getParams; a
	 * null list and an empty one are both stored unchanged.
	 */
	private List<WebServiceMetadataParameterDTO> params;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getPhysicalObjectId() {
		return physicalObjectId;
	}

	public void setPhysicalObjectId(Long physicalObjectId) {
		this.physicalObjectId = physicalObjectId;
	}

	public Long getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(Long datasourceId) {
		this.datasourceId = datasourceId;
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

	public List<WebServiceMetadataParameterDTO> getParams() {
		return params;
	}

	public void setParams(List<WebServiceMetadataParameterDTO> params) {
		this.params = params;
	}
}
