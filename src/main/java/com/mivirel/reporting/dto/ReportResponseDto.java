package com.mivirel.reporting.dto;

import java.io.Serializable;

/**
 * Answer of the report REST API: status is "success" with the data, or "failed" with errorMsg.
 */
public class ReportResponseDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String status;
	private String errorMsg;
	private Object data;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
