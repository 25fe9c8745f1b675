/*
 * Serializable request holder whose single field tells the server which kind of cloud data source
 * a save request describes.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;

import java.io.Serializable;

public class CloudDataSourceSaveRequestDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private CloudDataSourceType cloudDataSourceType;
	
	/**
	 * The no-argument constructor lets the request be created empty and then filled through the
	 * setter.
	 */
	public CloudDataSourceSaveRequestDTO() {
		
	}
	public CloudDataSourceType getCloudDataSourceType() {
		return cloudDataSourceType;
	}
	public void setCloudDataSourceType(CloudDataSourceType cloudDataSourceType) {
		this.cloudDataSourceType = cloudDataSourceType;
	}
}
