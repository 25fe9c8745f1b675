/*
 * Exposes Ext Direct remote methods that save, validate, load and list cloud data source
 * definitions. Request DTOs go to ICloudDataSourceService, and connection checks go to
 * BIReportService. The save and validate methods answer with a map holding a "status" of "success"
 * or "failed" and a "msg" text, so the client reads the outcome from the map rather than from an
 * exception. The Fusion save and validate paths both require the report and schedule service
 * endpoint attributes before doing any work. getCloudDataSourceById supplies default values for
 * those attributes when a new Fusion source is being prepared.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.integration.fusion.exception.OrbitFusionBIReportException;
import com.mivirel.reporting.integration.fusion.model.FusionUser;
import com.mivirel.reporting.integration.fusion.service.BIReportService;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.CloudDataSourceException;
import com.mivirel.reporting.services.ICloudDataSourceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller("CloudDataSourceController")
public class CloudDataSourceController extends AbstractController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CloudDataSourceController.class);
	
	/**
	 * Persists and looks up cloud data source definitions; the save, load and list methods below
	 * all delegate to it.
	 */
	@Autowired
	private ICloudDataSourceService cloudDataSourceService;
	
	
	/**
	 * Used in this class only by validateFusionDataSource, to test the supplied credentials
	 * against the remote reporting service.
	 */
	@Autowired
	private BIReportService biReportService;
	
	
	@ExtDirectMethod
	public Map<String, String> saveDataSource(NetSuiteDataSourceSaveRequestDTO netSuiteDataSourceSaveRequestDTO) {
    	Map<String, String> map = new HashMap<String, String>();
    	LOGGER.info("Cloud datasource save initiated");
		// Saves only when the request type is NETSUITE; for any other type nothing is saved and
		// the map comes back empty, with neither status nor msg.
		if(netSuiteDataSourceSaveRequestDTO.getCloudDataSourceType().equals(CloudDataSourceType.NETSUITE)){
	    	NetSuiteDataSourceSaveRequestDTO dataSourceSaveRequestDTO = netSuiteDataSourceSaveRequestDTO;
	    	try {
	    		cloudDataSourceService.saveCloudDataSource(dataSourceSaveRequestDTO);
				map.put("status", "success");
				map.put("msg", "Datasource saved successfully");
			} catch (CloudDataSourceException e) {
				// A service failure is reported to the client through the map, with the
				// exception's message, instead of being thrown.
				LOGGER.error("Save failed for cloud datasource", e);
				map.put("status", "failed");
				map.put("msg", e.getMessage());
			}
		}
		return map;
    }
	
	@ExtDirectMethod
	public Map<String, String> saveFusionDataSource(FusionDataSourceSaveRequestDTO fusionDataSourceSaveRequestDTO) {
		Map<String, String> map = new HashMap<String, String>();
		// Both endpoint attributes must be present; if either is missing, a failed result returns
		// before the service is called, so nothing is persisted.
		if(fusionDataSourceSaveRequestDTO.getAttributes().get("fusion-report-service-endpoint") == null || fusionDataSourceSaveRequestDTO.getAttributes().get("fusion-schedule-service-endpoint")== null ){
			map.put("status", "failed");
			map.put("msg", "Fusion datasource service endpoints are not set !!!");
			return map;
		}
		try {
			cloudDataSourceService.saveCloudDataSource(fusionDataSourceSaveRequestDTO);
			map.put("status", "success");
			map.put("msg", "Datasource saved successfully");
		} catch (CloudDataSourceException e) {
			LOGGER.error("Save failed for cloud datasource", e);
			map.put("status", "failed");
			map.put("msg", e.getMessage());
		}
		return map;
	}
	
	
	@ExtDirectMethod
	public Map<String, String> validateFusionDataSource(FusionDataSourceSaveRequestDTO fusionDataSourceSaveRequestDTO) {
		Map<String, String> result = new HashMap<String, String>();
		LOGGER.info("Validating Fusion Datasource connection ...");
		if (fusionDataSourceSaveRequestDTO.getAttributes().get("fusion-report-service-endpoint") == null
				|| fusionDataSourceSaveRequestDTO.getAttributes().get("fusion-schedule-service-endpoint") == null) {
			result.put("status", "failed");
			result.put("msg", "Fusion datasource service endpoints are not set !!!");
			return result;
		}
		// Credentials and base URL come from the request fields, and the two endpoint paths come
		// from its attributes map, cast to String.
		FusionUser fusionUser = new FusionUser(fusionDataSourceSaveRequestDTO.getFusionUserName(),
				fusionDataSourceSaveRequestDTO.getFusionPassword(), fusionDataSourceSaveRequestDTO.getFusionUrl(),
				(String) fusionDataSourceSaveRequestDTO.getAttributes().get("fusion-report-service-endpoint"),
				(String) fusionDataSourceSaveRequestDTO.getAttributes().get("fusion-schedule-service-endpoint")
				);
		try {
			// A false answer and an exception both give status failed, but with different
			// messages, so the client can tell a rejected check from a call that could not
			// complete.
			if(biReportService.isValidUser(fusionUser)){
				result.put("status", "success");
				result.put("msg", "Datasource connection is valid !!!");
			}else{
				result.put("status", "failed");
				result.put("msg", "Datasource connection is invalid !!!");
			}
		} catch (OrbitFusionBIReportException e) {
			LOGGER.error("Fusion data source connection failed : ", e);
			result.put("status", "failed");
			result.put("msg", "Datasource connection is not valid. Either Invalid fusion Url or credentials given !!!");
		}
		return result;
	}
	
	@ExtDirectMethod
	public CloudDataSourceDTO getCloudDataSourceById(Long datasourceId, String dataSourceType){
		LOGGER.info("Cloud datasource loading...");
		CloudDataSourceDTO dataSourceSaveRequestDTO = null;
		// With an id the stored source is returned; without one a new, unsaved DTO is built from
		// the type name so the client can start a blank form.
		if(datasourceId != null){
			dataSourceSaveRequestDTO = cloudDataSourceService.getCloudDataSourceById(datasourceId);
		}else{
			switch (dataSourceType) {
			case "FUSION":
				// For FUSION the new DTO is prefilled with the default service endpoint paths and
				// empty web content settings; its attributes map is created first if the DTO
				// starts without one.
				FusionCloudDataSourceDTO fusionCloudDataSourceDTO = new FusionCloudDataSourceDTO();
				Map<String,Object> properties = fusionCloudDataSourceDTO.getAttributes();
				if(properties == null){
					properties = new HashMap<String,Object>();
					fusionCloudDataSourceDTO.setAttributes(properties);
				}
				properties.put("fusion-report-service-endpoint", "/xmlpserver/services/v2/ReportService");
				properties.put("fusion-schedule-service-endpoint", "/xmlpserver/services/v2/ScheduleService");
				properties.put("fusion-webcontent-server-name", "");
				properties.put("fusion-webcontent-security-group", "");
				dataSourceSaveRequestDTO = fusionCloudDataSourceDTO;
				break;

			// Any other type name gets a plain CloudDataSourceDTO with no preset attributes.
			default:
				dataSourceSaveRequestDTO = new CloudDataSourceDTO();
			}
		}
		return dataSourceSaveRequestDTO;
	}
	
	@ExtDirectMethod
	public List<CloudDataSourceDTO> getAllCloudDataSources(){
		// Only the logged-in user's data sources are listed, looked up by that user's id.
		User user = SecurityUtils.loggedInUser();
		return cloudDataSourceService.getAllCloudDataSources(user.getId());
	}

}
