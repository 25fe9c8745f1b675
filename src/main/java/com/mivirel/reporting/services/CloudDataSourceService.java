/*
 * Stores and reads cloud data source definitions of two kinds, NetSuite and Fusion, converting
 * between the web request and response objects and the persisted CloudDataSource entity. A save
 * request is mapped, according to its declared type, into a fresh type-specific config object that
 * is attached to a new or existing entity before one repository save. Reads filter by user,
 * resolve the creator's login through the user repository, and build a response whose shape
 * depends on the stored type. Every public method runs inside a transaction, so entity changes and
 * lazy lookups happen within one unit of work.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceRepository;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;
import com.mivirel.reporting.domain.metaobjects.report.FusionCloudDataSourceConfig;
import com.mivirel.reporting.domain.metaobjects.report.NetSuiteCloudDataSourceConfig;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.CloudDataSourceDTO;
import com.mivirel.reporting.web.controllers.CloudDataSourceRequestParam;
import com.mivirel.reporting.web.controllers.CloudDataSourceSaveRequestDTO;
import com.mivirel.reporting.web.controllers.DataSourceParamSource;
import com.mivirel.reporting.web.controllers.FusionCloudDataSourceDTO;
import com.mivirel.reporting.web.controllers.FusionDataSourceSaveRequestDTO;
import com.mivirel.reporting.web.controllers.NetSuiteDataSourceSaveRequestDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CloudDataSourceService implements ICloudDataSourceService {
		
	private static final Logger LOGGER = LoggerFactory.getLogger(CloudDataSourceService.class);
	
	@Autowired
	private CloudDataSourceRepository cloudDataSourceRepository;
	
	@Autowired
	private UserRepository userRepository;

	@Override
	@Transactional
	public void saveCloudDataSource(CloudDataSourceSaveRequestDTO cloudDataSourceSaveRequestDTO) throws CloudDataSourceException {
		LOGGER.info("Cloud datasource persist intiated");
		CloudDataSource cloudDataSource = null;
		CloudDataSourceType cloudDataSourceType = cloudDataSourceSaveRequestDTO.getCloudDataSourceType();
				
		if (cloudDataSourceType.equals(CloudDataSourceType.NETSUITE)) {
			NetSuiteDataSourceSaveRequestDTO suiteDataSourceSaveRequestDTO = (NetSuiteDataSourceSaveRequestDTO) cloudDataSourceSaveRequestDTO;
			
			// Load the existing data source when an id is given, otherwise create a new one.
			if (suiteDataSourceSaveRequestDTO.getId() != null && suiteDataSourceSaveRequestDTO.getId() > 0) {
				cloudDataSource = cloudDataSourceRepository.getOne(suiteDataSourceSaveRequestDTO.getId());
			} else {
				cloudDataSource = new CloudDataSource();
			}
			
			// The request id is copied back onto the entity in both branches, so an update keeps
			// the id it was loaded with.
			cloudDataSource.setId(suiteDataSourceSaveRequestDTO.getId());
			// A new config object is built on every save, so the entity's previous config is
			// replaced wholesale rather than merged field by field.
			NetSuiteCloudDataSourceConfig cloudDataSourceConfig = new NetSuiteCloudDataSourceConfig();
			cloudDataSourceConfig.setAccountId(suiteDataSourceSaveRequestDTO.getAccountId());
			cloudDataSourceConfig.setCallback(suiteDataSourceSaveRequestDTO.getCallback());
			cloudDataSourceConfig.setConsumerKey(suiteDataSourceSaveRequestDTO.getConsumerKey());
			cloudDataSourceConfig.setConsumerSecret(suiteDataSourceSaveRequestDTO.getConsumerSecret());
			cloudDataSourceConfig.setTokenKey(suiteDataSourceSaveRequestDTO.getTokenKey());
			cloudDataSourceConfig.setTokenSecret(suiteDataSourceSaveRequestDTO.getTokenSecret());
			cloudDataSource.setCloudDataSourceConfig(cloudDataSourceConfig);
			cloudDataSourceConfig.setParams(suiteDataSourceSaveRequestDTO.getParams());
			cloudDataSource.setName(new LocalizedString("en", suiteDataSourceSaveRequestDTO.getName()));
			cloudDataSource.setDescription(new LocalizedString("en", suiteDataSourceSaveRequestDTO.getDescription()));
			cloudDataSource.setDataSourceType(cloudDataSourceType);


		}  else if (cloudDataSourceType.equals(CloudDataSourceType.FUSION)) {
			// The Fusion branch follows the same load-or-create pattern as the NetSuite branch,
			// with an id of null or zero or below giving a new entity.
			FusionDataSourceSaveRequestDTO fusionDataSourceSaveRequestDTO = (FusionDataSourceSaveRequestDTO)cloudDataSourceSaveRequestDTO;
			if (fusionDataSourceSaveRequestDTO.getId() != null && fusionDataSourceSaveRequestDTO.getId() > 0) {
				cloudDataSource = cloudDataSourceRepository.getOne(fusionDataSourceSaveRequestDTO.getId());
			} else {
				cloudDataSource = new CloudDataSource();
			}
			cloudDataSource.setId(fusionDataSourceSaveRequestDTO.getId());
			FusionCloudDataSourceConfig fusionCloudDataSourceConfig  = new FusionCloudDataSourceConfig();
			
			fusionCloudDataSourceConfig.setFusionUrl(fusionDataSourceSaveRequestDTO.getFusionUrl());
			fusionCloudDataSourceConfig.setFusionUserName(fusionDataSourceSaveRequestDTO.getFusionUserName());
			fusionCloudDataSourceConfig.setFusionPassword(fusionDataSourceSaveRequestDTO.getFusionPassword());
			// The four endpoint and content-server values are read from the request's attribute
			// map by fixed keys, so the map must be non-null, a missing key stores null, and a
			// non-String value fails the cast. getCloudDataSourceById writes these same keys back
			// out.
			fusionCloudDataSourceConfig.setReportServiceEndpoint((String)fusionDataSourceSaveRequestDTO.getAttributes().get("fusion-report-service-endpoint"));
			fusionCloudDataSourceConfig.setScheduleServiceEndpoint((String)fusionDataSourceSaveRequestDTO.getAttributes().get("fusion-schedule-service-endpoint"));
			fusionCloudDataSourceConfig.setWebContentServerName((String)fusionDataSourceSaveRequestDTO.getAttributes().get("fusion-webcontent-server-name"));
			fusionCloudDataSourceConfig.setWebContentSecurityGroup((String)fusionDataSourceSaveRequestDTO.getAttributes().get("fusion-webcontent-security-group"));
			
			cloudDataSource.setCloudDataSourceConfig(fusionCloudDataSourceConfig);
			cloudDataSource.setName(new LocalizedString("en", fusionDataSourceSaveRequestDTO.getName()));
			cloudDataSource.setDescription(new LocalizedString("en", fusionDataSourceSaveRequestDTO.getDescription()));
			cloudDataSource.setDataSourceType(cloudDataSourceType);
		}
		
		// A single save covers both the insert and the update case, because the entity was either
		// loaded by id or newly constructed above.
		cloudDataSourceRepository.save(cloudDataSource);
			
	}

	@Override
	@Transactional
	public List<CloudDataSourceDTO> getAllCloudDataSources(Long userId) {
		if (userId == null) {
			return null;
		}
		// The repository query takes a list of entity classes to match, and here only
		// CloudDataSource is requested.
		List<Class> classes = new ArrayList<Class>();
		classes.add(CloudDataSource.class);
		
		List<CloudDataSourceDTO> cloudDataSourceDTOs = new ArrayList<CloudDataSourceDTO>();
		List<CloudDataSource> cloudDataSources = cloudDataSourceRepository.findByTypeAndUserId(classes, userId);
		if (CollectionUtils.isNotEmpty(cloudDataSources)) {
			cloudDataSources.forEach(ds -> {
				// Each data source triggers its own user lookup to turn the creator id into a
				// login for the response.
				User user = userRepository.getOne(ds.getCreatedBy());
				CloudDataSourceType dataSourceType = ds.getDataSourceType();
				CloudDataSourceDTO cloudDataSourceDTO = new CloudDataSourceDTO();
				cloudDataSourceDTO.setName(ds.getDefaultLocaleName());
				cloudDataSourceDTO.setModifiedDate(ds.getLastModifiedDate());
				cloudDataSourceDTO.setDescription(ds.getDefaultLocaleDescription());
				cloudDataSourceDTO.setCloudDataSourceType(ds.getDataSourceType());
				cloudDataSourceDTO.setCreatedBy(user.getLogin());
				cloudDataSourceDTO.setId(ds.getId());
				cloudDataSourceDTO.setObjectKey(ds.getObjectKey());
				// Only NetSuite sources carry request params in the list view. Fusion entries get
				// the common fields alone.
				if (dataSourceType.equals(CloudDataSourceType.NETSUITE)) {
					NetSuiteCloudDataSourceConfig cloudDataSourceConfig = (NetSuiteCloudDataSourceConfig)ds.getCloudDataSourceConfig();
					List<CloudDataSourceRequestParam> cloudDataSourceRequestParams = cloudDataSourceConfig.getParams();
					if (CollectionUtils.isNotEmpty(cloudDataSourceRequestParams)) {
						// Every param is tagged with the DATASOURCE source name before being
						// returned, so callers can tell these params came from the data source
						// definition. The tagging mutates the param objects held by the loaded
						// config.
						for(CloudDataSourceRequestParam cloudDataSourceRequestParam : cloudDataSourceRequestParams) {
							cloudDataSourceRequestParam.setSource(DataSourceParamSource.DATASOURCE.getName());
						}
					}
					cloudDataSourceDTO.setParams(cloudDataSourceConfig.getParams());
				}
				cloudDataSourceDTOs.add(cloudDataSourceDTO);
			});
		}
		return cloudDataSourceDTOs;
	}

	@Override
	@Transactional
	public CloudDataSourceDTO getCloudDataSourceById(Long datasourceId) {
		// The filter empties the Optional when the logged-in user is not the creator, so another
		// user's id gives the same null result as an unknown id.
		Optional<CloudDataSource> cloudDataSource = cloudDataSourceRepository.findById(datasourceId)
				.filter(ds -> SecurityUtils.loggedInUser().getId().equals(ds.getCreatedBy()));
		// The stored type is matched by comparing type names. A present entity whose type is
		// neither NETSUITE nor FUSION falls through to the null return.
		if (cloudDataSource.isPresent() && CloudDataSourceType.NETSUITE.getName().equals(cloudDataSource.get().getDataSourceType().getName())) {
			User user = userRepository.getOne(cloudDataSource.get().getCreatedBy());
			NetSuiteCloudDataSourceConfig cloudDataSourceConfig = (NetSuiteCloudDataSourceConfig)cloudDataSource.get().getCloudDataSourceConfig();
			CloudDataSourceDTO cloudDataSourceDTO = new CloudDataSourceDTO();
			// The id set on the response is the requested id, which equals the entity's id because
			// the lookup was made by it.
			cloudDataSourceDTO.setId(datasourceId);
			cloudDataSourceDTO.setCloudDataSourceType(cloudDataSource.get().getDataSourceType());
			cloudDataSourceDTO.setCreatedBy(user.getLogin());
			cloudDataSourceDTO.setDescription(cloudDataSource.get().getDefaultLocaleDescription());
			cloudDataSourceDTO.setModifiedDate(cloudDataSource.get().getLastModifiedDate());
			cloudDataSourceDTO.setName(cloudDataSource.get().getDefaultLocaleName());
			// The NetSuite response returns the full config, including params, account id,
			// callback and the consumer and token key and secret values.
			cloudDataSourceDTO.setParams(cloudDataSourceConfig.getParams());
			cloudDataSourceDTO.setAccountId(cloudDataSourceConfig.getAccountId());
			cloudDataSourceDTO.setCallback(cloudDataSourceConfig.getCallback());
			cloudDataSourceDTO.setConsumerKey(cloudDataSourceConfig.getConsumerKey());
			cloudDataSourceDTO.setConsumerSecret(cloudDataSourceConfig.getConsumerSecret());
			cloudDataSourceDTO.setTokenKey(cloudDataSourceConfig.getTokenKey());
			cloudDataSourceDTO.setTokenSecret(cloudDataSourceConfig.getTokenSecret());
			return cloudDataSourceDTO;
		} else if (cloudDataSource.isPresent() && CloudDataSourceType.FUSION.getName().equals(cloudDataSource.get().getDataSourceType().getName())) {
			User user = userRepository.getOne(cloudDataSource.get().getCreatedBy());
			FusionCloudDataSourceConfig fusionCloudDataSourceConfig = (FusionCloudDataSourceConfig)cloudDataSource.get().getCloudDataSourceConfig();
			// Fusion sources are returned as FusionCloudDataSourceDTO, a different response class
			// from NetSuite.
			FusionCloudDataSourceDTO fusionCloudDataSourceDTO = new FusionCloudDataSourceDTO();
			fusionCloudDataSourceDTO.setId(datasourceId);
			fusionCloudDataSourceDTO.setCloudDataSourceType(cloudDataSource.get().getDataSourceType());
			fusionCloudDataSourceDTO.setCreatedBy(user.getLogin());
			fusionCloudDataSourceDTO.setDescription(cloudDataSource.get().getDefaultLocaleDescription());
			fusionCloudDataSourceDTO.setModifiedDate(cloudDataSource.get().getLastModifiedDate());
			fusionCloudDataSourceDTO.setName(cloudDataSource.get().getDefaultLocaleName());
			fusionCloudDataSourceDTO.setFusionUrl(fusionCloudDataSourceConfig.getFusionUrl());
			// Only the Fusion URL and user name are copied. The stored Fusion password is not put
			// into the response.
			fusionCloudDataSourceDTO.setFusionUser(fusionCloudDataSourceConfig.getFusionUserName());
			// The four config values are rebuilt into an attribute map under the same keys that
			// saveCloudDataSource reads, so a saved request and a fetched response use one
			// attribute layout.
			Map<String, Object> fusionAttributes = new HashMap<String,Object>();
			fusionAttributes.put("fusion-report-service-endpoint", fusionCloudDataSourceConfig.getReportServiceEndpoint());
			fusionAttributes.put("fusion-schedule-service-endpoint", fusionCloudDataSourceConfig.getScheduleServiceEndpoint());
			fusionAttributes.put("fusion-webcontent-server-name", fusionCloudDataSourceConfig.getWebContentServerName());
			fusionAttributes.put("fusion-webcontent-security-group", fusionCloudDataSourceConfig.getWebContentSecurityGroup() );
			fusionCloudDataSourceDTO.setAttributes(fusionAttributes);
			return fusionCloudDataSourceDTO;
		}
		// Null means the id was not found, the caller does not own it, or the type is unsupported.
		return null;
	}
}
