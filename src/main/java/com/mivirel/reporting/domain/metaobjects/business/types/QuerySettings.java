package com.mivirel.reporting.domain.metaobjects.business.types;

import java.io.Serializable;

/**
 * Run settings of a query model, stored with reports ("querySettings", "scheduleQuerySettings").
 * maxRows and queryTimeout of 0 or less mean "use the preference"; a scheduled maxRows of -99
 * means no row limit.
 */
public class QuerySettings implements Serializable {
	private static final long serialVersionUID = 1L;

	private Boolean autoQuery = Boolean.FALSE;
	private Boolean doQueryLog = Boolean.FALSE;
	private Integer maxRows = 0;
	private Integer queryTimeout = 0;
	private boolean disableDistinct;

	public Boolean getAutoQuery() {
		return autoQuery;
	}

	public void setAutoQuery(Boolean autoQuery) {
		this.autoQuery = autoQuery;
	}

	public Boolean getDoQueryLog() {
		return doQueryLog;
	}

	public void setDoQueryLog(Boolean doQueryLog) {
		this.doQueryLog = doQueryLog;
	}

	public Integer getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Integer maxRows) {
		this.maxRows = maxRows;
	}

	public Integer getQueryTimeout() {
		return queryTimeout;
	}

	public void setQueryTimeout(Integer queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	public boolean isDisableDistinct() {
		return disableDistinct;
	}

	public void setDisableDistinct(boolean disableDistinct) {
		this.disableDistinct = disableDistinct;
	}

	@Override
	public String toString() {
		return "QuerySettings [autoQuery=" + autoQuery + ", doQueryLog=" + doQueryLog + ", maxRows=" + maxRows
				+ ", queryTimeout=" + queryTimeout + ", disableDistinct=" + disableDistinct + "]";
	}
}
