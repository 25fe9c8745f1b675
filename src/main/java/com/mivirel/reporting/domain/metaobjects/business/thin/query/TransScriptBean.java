/*
 * Describes a named script with its logic text, its type, a list of script queries and optional
 * nested script beans, so beans can nest into a tree the same way publisher bands do.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

import java.util.ArrayList;
import java.util.List;

public class TransScriptBean {
	
	/**
	 * The three strings start as empty strings, so their getters return "" rather than null unless
	 * a setter stores null.
	 */
	private String scriptLogic = "";
	
	private String name = "";
	
	private String scriptType = "";
	
	/**
	 * Child beans start null while queries start as an empty list, so a leaf bean returns null
	 * here but an empty list below; walkers must null-check before iterating.
	 */
	private List<TransScriptBean> beans=null;

	private List<TransScriptQuery> queries = new ArrayList<TransScriptQuery>();

	public String getScriptLogic() {
		return scriptLogic;
	}

	public void setScriptLogic(String scriptLogic) {
		this.scriptLogic = scriptLogic;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScriptType() {
		return scriptType;
	}

	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}

	public List<TransScriptBean> getBeans() {
		return beans;
	}

	public void setBeans(List<TransScriptBean> beans) {
		this.beans = beans;
	}

	public List<TransScriptQuery> getQueries() {
		return queries;
	}

	public void setQueries(List<TransScriptQuery> queries) {
		this.queries = queries;
	}

	@Override
	public String toString() {
		return "TransScriptBean [scriptLogic=" + scriptLogic + ", name="
				+ name + ", scriptType=" + scriptType + ", beans=" + beans
				+ ", queries=" + queries + "]";
	}
}
