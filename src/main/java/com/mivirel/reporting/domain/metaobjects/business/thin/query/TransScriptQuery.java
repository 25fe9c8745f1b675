package com.mivirel.reporting.domain.metaobjects.business.thin.query;

/**
 * Transfer form of a ScriptQuery: a named input of a script bean, given as SQL text or, for type
 * "orbitqe", as a query model.
 */
public class TransScriptQuery {

	private String id;

	private String name;

	private String sql;

	private String type;

	private TransClientQueryModel clientQueryModel;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public TransClientQueryModel getClientQueryModel() {
		return clientQueryModel;
	}

	public void setClientQueryModel(TransClientQueryModel clientQueryModel) {
		this.clientQueryModel = clientQueryModel;
	}

	@Override
	public String toString() {
		return "TransScriptQuery [id=" + id + ", name=" + name + ", sql=" + sql + ", type=" + type
				+ ", clientQueryModel=" + clientQueryModel + "]";
	}
}
