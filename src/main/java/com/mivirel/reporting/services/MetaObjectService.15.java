package com.mivirel.reporting.services;
import com.mivirel.reporting.dataset.nodes.ReportNode;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.MetaObjectSecurityRepository;
import com.mivirel.reporting.security.SecurityUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetaObjectService {
	private final Logger logger = LoggerFactory.getLogger(MetaObjectService.class);
	
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	@Autowired
	private AutoModeler autoModeler;
	@Autowired
	private QueryResultService queryResultService;
	@Autowired
	private MetaObjectSecurityRepository metaObjectSecurityRepository;

	/**
	 * Generates a domain whose single SQL object is the report's query, run against the
	 * datasource of the report's business object.
	 */
	private Domain addNonStagingReportNode(ReportNode reportNode, Domain dataSet) {
		try {
			ClientQueryModel clientQueryModel = reportNode.getClientQueryModel();
			
			Category bo 				= (Category)metaObjectRepository.getOne(clientQueryModel.getBusinessObjectId());
			LogicalModel logicalModel 	= (LogicalModel)bo.getParent();
			SqlPhysicalModel sqlPhysicalModel 	= (SqlPhysicalModel)logicalModel.getPhysicalModel(); 
			Domain domain				= logicalModel.getDomain();
			
			SqlDataSource sqlDataSource = sqlPhysicalModel.getDatasource();
			// Only a SQL datasource can run the report's query directly, so without one the report
			// cannot be added here and this fails.
			if (sqlDataSource == null) {
				throw new RuntimeException("Staging should be enabled for reports built on fusion datasource");
			}
			
			autoModeler.setDataSource(sqlDataSource);
			autoModeler.setLocale("en"); //hardcode the locale
			if (dataSet != null) {
				autoModeler.setModelName(dataSet.getDefaultLocaleName());
				autoModeler.setModelDesc(dataSet.getDefaultLocaleDescription());
				autoModeler.setModelKey(dataSet.getObjectKey());
				autoModeler.setBusinessObjectName(dataSet.getDefaultLocaleName());
			}
			
			// This turns off the row limit on the report's own query model, which is also stored
			// on the SQL object below, so the generated SQL returns all rows.
			clientQueryModel.setApplyRowLimit(false);
			String query = queryResultService.getExactQuery(clientQueryModel, false);
			logger.debug("SqlQuery from query model=>{}", query);
			SqlObject sqlObject = new SqlObject();
			sqlObject.setObjectName(clientQueryModel.getReportName());
			
			reportNode.setConnectorType("report");
			reportNode.setModified(false);
			sqlObject.setDataNode(reportNode);
			
			String schemaName = null;
			HashMap<Long, Object> dsMap = new HashMap();
			List<LogicalTable> logicalTables = logicalModel.getLogicalTables();
			boolean webService = false;
			// Records each logical table's datasource by id, so tables sharing one datasource
			// count once. Tables whose physical model has a WEBSERVICE property are left out of
			// that count but set webService.
			for (LogicalTable logicalTable : logicalTables) { 
				// This reassigns sqlPhysicalModel, but the schema choice below still uses
				// sqlDataSource from the business object's model.
				sqlPhysicalModel = (SqlPhysicalModel)logicalTable.getPhysicalTable().getPhysicalModel();
				if (sqlPhysicalModel.getProperty("WEBSERVICE") != null) {
					webService = true;
					continue;
				}
				
				//prep for checking multiple datasources
				dsMap.put(sqlPhysicalModel.getDatasource().getId(), sqlPhysicalModel.getDatasource());
			}
			
			// A schema name is set only when at most one distinct datasource and no web service
			// are involved. For example, tables on datasource ids 3 and 7 give a size of 2, so the
			// schema stays null.
			if (dsMap.size() > 1 || webService) {
				//don't use schemaName, if more than 1 Datasource or a web service is involved
				schemaName = null;
			} else {
				// Only MYSQL and ORACLE dialects get a schema. For Oracle it is the upper-cased
				// username, and for any other dialect it stays null.
				if ("MYSQL".equals(sqlDataSource.getDialectType())) {
					schemaName = sqlDataSource.getDatabaseName();
				} else if ("ORACLE".equals(sqlDataSource.getDialectType())) {
					schemaName = sqlDataSource.getUsername().toUpperCase();
				}
			}
			logger.debug("schemaName=>{}", schemaName);
			sqlObject.setSchemaName(schemaName);
			sqlObject.setSqlQuery(query);
			
			List<String> columnLabels = new ArrayList<String>();
			// Column names follow the order of the selections.
			for (ClientSelection selection : clientQueryModel.getSelections()) {
				columnLabels.add(selection.getName());
			}
			
			sqlObject.setColumnNames(columnLabels);
			sqlObject.setClientQueryModel(clientQueryModel);
			sqlObject.setNodeType("report");
			sqlObject.setUploadFileName(clientQueryModel.getReportName());
			
			List<SqlObject> sqlObjs = new ArrayList<SqlObject>();
			sqlObjs.add(sqlObject);
			autoModeler.setSqlObjects(sqlObjs);
			
			domain = autoModeler.generateDomain();
			return domain;
		} catch(Exception e) {
			// Every failure, including the datasource check above, is rethrown as a
			// RuntimeException carrying only the message.
			logger.error("Exception message {}", e.getMessage());
			throw new RuntimeException("Error when adding report to dataset=>" + e.getMessage());
		}
	}

	public boolean hasSecurity(Long metaObjectId) {
		return hasSecurity(metaObjectId, null);
	}

	/**
	 * Checks whether the logged-in user, through own roles, group roles or directly, has access
	 * to the meta object. A positive categoryId narrows the check to that category.
	 */
	public boolean hasSecurity(Long metaObjectId, Long categoryId) {
		
		// The set keeps each role id once, whether it comes from the user or from several groups.
		Set<Long> userRoles = new HashSet<Long>();
		for (Role role : SecurityUtils.loggedInUser().getRoles()) {
			userRoles.add(role.getId());
		}
		
		Set<Group> userGroups = SecurityUtils.loggedInUser().getGroups();
		for (Group group : userGroups) {
			for (Role role : group.getRoles()) {
				userRoles.add(role.getId());
			}
		}
		
		int count = 0;
		
		// A null, zero or negative categoryId falls back to the check without a category.
		if (categoryId != null && categoryId > 0){
			count = metaObjectSecurityRepository.hasSecurity(metaObjectId, new ArrayList(userRoles), SecurityUtils.loggedInUser().getId(), categoryId);
		}
		else {
			count = metaObjectSecurityRepository.hasSecurity(metaObjectId, new ArrayList(userRoles), SecurityUtils.loggedInUser().getId());
		}
		// Any matching grant is enough for access.
		return count > 0;
	}

	public Set<Role> getMetaObjectSecurityRoles(Long metaObjectId) {
		return getMetaObjectSecurityRoles(metaObjectId, null);
	}

	public Set<Role> getMetaObjectSecurityRoles(Long metaObjectId, Long categoryId) {
	
		// The same category rule as hasSecurity applies: only a positive id narrows the lookup.
		if (categoryId != null && categoryId > 0){
			return metaObjectSecurityRepository.getMetaObjectSecurityRoles(metaObjectId, categoryId);
		}
		else {
			return metaObjectSecurityRepository.getMetaObjectSecurityRoles(metaObjectId);		
		}
	}

	public Set<User> getMetaObjectSecurityUsers(Long metaObjectId) {
		return getMetaObjectSecurityUsers(metaObjectId, null);
	}

	public Set<User> getMetaObjectSecurityUsers(Long metaObjectId, Long categoryId) {
		
		if (categoryId != null && categoryId > 0){
			return metaObjectSecurityRepository.getMetaObjectSecurityUsers(metaObjectId, categoryId);
		}
		else {
			return metaObjectSecurityRepository.getMetaObjectSecurityUsers(metaObjectId);
		}
	}
	
} /* END class MetaObjectService */
