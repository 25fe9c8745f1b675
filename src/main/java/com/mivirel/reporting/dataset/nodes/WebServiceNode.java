/*
 * Dataset node for a web service source, holding its metadata DTO, a SOAP procedure name, a query
 * string and a nested SqlNode. Neither constructor changes staging, so it keeps DataNode's default
 * of true.
 */
package com.mivirel.reporting.dataset.nodes;

import com.mivirel.reporting.dto.WebserviceMetadataDTO;

public class WebServiceNode extends DataNode{
	
	private static final long serialVersionUID = 1L;
	private WebserviceMetadataDTO webServiceMetadataDTO;
	private String soapProcedure;
	private String query;
	/**
	 * A full SqlNode nested inside this node. It is serialized along with it, since the field is
	 * not transient.
	 */
	private SqlNode sqlNode;
	
	public WebServiceNode() {
		super();
	}

	public WebServiceNode(String name, String description) {
		super(name, description);
	}

	public WebserviceMetadataDTO getWebServiceMetadataDTO() {
		return webServiceMetadataDTO;
	}

	public void setWebServiceMetadataDTO(WebserviceMetadataDTO webServiceMetadataDTO) {
		this.webServiceMetadataDTO = webServiceMetadataDTO;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getSoapProcedure() {
		return soapProcedure;
	}

	public void setSoapProcedure(String soapProcedure) {
		this.soapProcedure = soapProcedure;
	}

	public SqlNode getSqlNode() {
		return sqlNode;
	}

	public void setSqlNode(SqlNode sqlNode) {
		this.sqlNode = sqlNode;
	}
	
	

}
