/*
 * The header line of an export, built from each column's header text in list order.
 */
package com.mivirel.reporting.exportfwk.model;

import java.util.List;
import java.util.stream.Collectors;

public class HeaderRow {
	
	private List<HeaderColumn<?>> headers;
	
	public HeaderRow() {}
	
	public HeaderRow(List<HeaderColumn<?>> headers) {
		this.headers = headers;
	}

	public void setHeaders(List<HeaderColumn<?>> headers) {
		this.headers = headers;
	}
	
	/**
	 * Needs a list set first, through the list constructor or setHeaders. The no-argument
	 * constructor leaves headers null.
	 */
	public void addHeader(HeaderColumn<?> header) {
		this.headers.add(header);
	}
	
	public String[] rowAsStringArray() {
		// Returns null, not an empty array, when no headers were set.
		if(null == headers)
			return null;
		return headers.stream().map(HeaderColumn::getHeaderDesc).collect(Collectors.toList()).toArray(new String[0]);
	}
	
}
