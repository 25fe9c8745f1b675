/*
 * Contract for cloud data sources: save one from a request, which may throw
 * CloudDataSourceException, list them by project id, or fetch one by its id.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.web.controllers.CloudDataSourceDTO;
import com.mivirel.reporting.web.controllers.CloudDataSourceSaveRequestDTO;

import java.util.List;

public interface ICloudDataSourceService {
	
	void saveCloudDataSource(CloudDataSourceSaveRequestDTO cloudDataSourceRequest) throws CloudDataSourceException;
	
	List<CloudDataSourceDTO> getAllCloudDataSources(Long projectId);
	
	CloudDataSourceDTO getCloudDataSourceById(final Long cloudDataSourceId);
	

}
