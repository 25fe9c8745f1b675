package com.mivirel.reporting.services;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.nodes.ReportNode;
import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.dataset.nodes.WebServiceNode;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.dto.AclSecurityDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaObjectService {

	private final Logger logger = LoggerFactory.getLogger(MetaObjectService.class);

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private QueryResultService queryResultService;

	@Autowired
	private StagingDataService stagingDataService;

	@Autowired
	private SqlMetadataService sqlMetadataService;

	@Transactional
	public DataNode mergeDataNodeWithLogicalTable(DataNode dataNode) throws UnAuthorizedOrbitActionException{
		if(StringUtils.isBlank(dataNode.getLogicalTableKey())){
			throw new RuntimeException("Logical table key not found!");
		}
		LogicalTable logicalTable = (LogicalTable)metaObjectRepository.findByObjectKey(dataNode.getLogicalTableKey());

		if(logicalTable == null) {
			throw new RuntimeException("Invalid logical table key=>" + dataNode.getLogicalTableKey());
		}

		Domain domain = (Domain)logicalTable.getParent().getParent();
		AclSecurityDTO aclSecurityDTO = getAccessPermissions(domain);
		boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
		if(domain.getDomainType() == DomainType.DATASET) {
			if(!accessPermissions[1]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		}else {
			if(!accessPermissions[0]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		}
		
		SqlPhysicalTable physicalTable = (SqlPhysicalTable) logicalTable.getPhysicalTable();

		try {
			DataNode lNode = (DataNode)logicalTable.getProperty("DATA_NODE");
			if(lNode.getColumns().size() != dataNode.getColumns().size()) {
				dataNode.setModified(true);
			}
		}catch(Exception op) {}
		
		boolean staging = true;
		// Create physical model if necessary
		if(dataNode instanceof SqlNode){
			SqlNode node = (SqlNode)dataNode;
			staging = node.isStaging();
			
			if(staging) {
				if(((TargetTableType)physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.INLINE_SQL.getCode())) {
					dataNode.setModified(true);
					SqlDataSource dataSource = stagingDataService.getStagingDatasource();
					createOrUpdatePhysicalModel(logicalTable, physicalTable, dataSource);
				}
				physicalTable.setProperty("stt", node.getTableName());
				physicalTable.setProperty("sttt", TargetTableType.TABLE);
			}else {
				if(((TargetTableType)physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.TABLE.getCode())) {
					dataNode.setModified(true);
					SqlDataSource dataSource = (SqlDataSource)metaObjectRepository.findByObjectKey(node.getDataSourceKey());
					createOrUpdatePhysicalModel(logicalTable, physicalTable, dataSource);
				}else {
					SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel)physicalTable.getPhysicalModel(); 
					LogicalModel logicalModel = (LogicalModel)logicalTable.getParent();
					if("fusion".equals(dataNode.getConnectorType())) {
						sqlPhysicalModel.setProperty("WEBSERVICE", Boolean.TRUE);
						logicalModel.setProperty("qen", "fusion_query");
					}else if("sql".equals(dataNode.getConnectorType())){
						sqlPhysicalModel.removeChildProperty("WEBSERVICE");
						logicalModel.removeChildProperty("qen");
		
						SqlDataSource dataSource = (SqlDataSource)metaObjectRepository.findByObjectKey(node.getDataSourceKey());
						sqlPhysicalModel.setDatasource(dataSource);
					}
					sqlPhysicalModel = (SqlPhysicalModel)metaObjectRepository.save(sqlPhysicalModel);
					logicalModel = (LogicalModel)metaObjectRepository.save(logicalModel);
				}			
				physicalTable.setProperty("stt", node.getSql());
				physicalTable.setProperty("sttt", TargetTableType.INLINE_SQL);
			}
		}else if(dataNode instanceof WebServiceNode){ 
			WebServiceNode node = (WebServiceNode)dataNode;
			staging = node.isStaging();
			
			if(staging) {
				if(((TargetTableType)physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.INLINE_SQL.getCode())) {
					dataNode.setModified(true);
					SqlDataSource dataSource = stagingDataService.getStagingDatasource();
					createOrUpdatePhysicalModel(logicalTable, physicalTable, dataSource);
				}
				physicalTable.setProperty("stt", node.getTableName());
				physicalTable.setProperty("sttt", TargetTableType.TABLE);
				physicalTable.removeChildProperty("SOAP_PROCEDURE");
			}else {
				if(((TargetTableType)physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.TABLE.getCode())) {
					dataNode.setModified(true);					
					createOrUpdatePhysicalModel(logicalTable, physicalTable, null);
				}				
				physicalTable.setProperty("stt", node.getQuery());
				physicalTable.setProperty("sttt", TargetTableType.INLINE_SQL);
				physicalTable.setProperty("SOAP_PROCEDURE", node.getSoapProcedure());
			}			
		} 
		
		if(dataNode instanceof ReportNode){
			ReportNode node = (ReportNode)dataNode;
			staging = node.isStaging();
			if(staging) {
				if(((TargetTableType)physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.INLINE_SQL.getCode())) {
					dataNode.setModified(true);
					SqlDataSource dataSource = stagingDataService.getStagingDatasource();
					createOrUpdatePhysicalModel(logicalTable, physicalTable, dataSource);
				}
				physicalTable.setProperty("stt", node.getTableName());
				physicalTable.setProperty("sttt", TargetTableType.TABLE);
			}else {
				ClientQueryModel clientQueryModel = node.getClientQueryModel();
				Category reportBo = (Category)metaObjectRepository.getOne(clientQueryModel.getBusinessObjectId());
				LogicalModel reportLogicalModel = (LogicalModel)reportBo.getParent();
				SqlPhysicalModel reportPhysicalModel = (SqlPhysicalModel)reportLogicalModel.getPhysicalModel();
				SqlDataSource sqlDataSource = reportPhysicalModel.getDatasource();
				
				if(sqlDataSource == null){
					throw new RuntimeException("Staging should be enabled for reports built on fusion datasource");
				}
				logger.debug("Report datasource key=>{}",sqlDataSource.getObjectKey());
				if(((TargetTableType) physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.TABLE.getCode())) {
					dataNode.setModified(true);
					createOrUpdatePhysicalModel(logicalTable, physicalTable, sqlDataSource);
				}else {
					SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel)physicalTable.getPhysicalModel(); 
					LogicalModel logicalModel = (LogicalModel)logicalTable.getParent();
	
					sqlPhysicalModel.setDatasource(sqlDataSource);
					sqlPhysicalModel = (SqlPhysicalModel)metaObjectRepository.save(sqlPhysicalModel);
					logicalModel = (LogicalModel)metaObjectRepository.save(logicalModel);
				}
	
				clientQueryModel.setApplyRowLimit(false);
				String query = null;
				try{
					query = queryResultService.getExactQuery(clientQueryModel,false);
					logger.debug("Generated report query=>{}",query);
				}catch(Exception e){
					logger.error("Error when generating report query with params",e);
					throw new RuntimeException("Error when generating report sql to update report node defintion in dataset. Error=>" + e.toString());
				}				
				physicalTable.setProperty("stt",query);
				physicalTable.setProperty("sttt",TargetTableType.INLINE_SQL);
			}
		}

		Map<String,MetaObject> cachedMetaObjects = new HashMap<String,MetaObject>();
		List<NodeColumn> columns = dataNode.getColumns();
		
		int ind = 0;
		List<IPhysicalColumn> physicalColumns = new ArrayList<IPhysicalColumn>();
		List<LogicalColumn> logicalColumns = new ArrayList<LogicalColumn>();
		
		SqlPhysicalModel physicalModel = (SqlPhysicalModel)physicalTable.getPhysicalModel();
		for(NodeColumn nodeColumn: columns){
			LogicalColumn logicalColumn = null;
			IPhysicalColumn physicalColumn = null;
			
			if(StringUtils.isNotBlank(nodeColumn.getLogicalColumnKey())){
				logicalColumn = (LogicalColumn)metaObjectRepository.findByObjectKey(nodeColumn.getLogicalColumnKey());
				// Skip if formula columns
				if(TargetColumnType.FORMULA == (TargetColumnType)logicalColumn.getProperty("tct")) {
					continue;
				}
				physicalColumn = logicalColumn.getPhysicalColumn();
			}else{
				logicalColumn = new LogicalColumn();
				logicalColumn.setLogicalTable(logicalTable);
				
				physicalColumn = new SqlPhysicalColumn(physicalTable);
				dataNode.setModified(true);
			}
	
			physicalColumn.setProperty("datatype",DataType.valueOf(nodeColumn.getDatatype()));
			if(staging) {
				physicalColumn.setProperty("tc","COL"+ind);				
			}else {
				physicalColumn.setProperty("tc",nodeColumn.getColumnName());
			}
	
			IMetaObject parentMetaObject = sqlMetadataService.getParentMetaObject(DataType.valueOf(nodeColumn.getDatatype()),physicalModel,cachedMetaObjects);
			if(parentMetaObject != null) {
				physicalColumn.setParentMetaObject(parentMetaObject);
			}
			physicalColumn.setAggregationType(AggregationType.NONE);
			physicalColumn.setFieldType(FieldType.ATTRIBUTE);
			physicalColumn.setDefaultLocaleName(nodeColumn.getName());
			physicalColumn.setDefaultLocaleDescription(nodeColumn.getDescription());
			
			physicalColumn = (IPhysicalColumn)metaObjectRepository.save((MetaObject)physicalColumn);
			physicalColumns.add(physicalColumn);
			
			logicalColumn.setPhysicalColumn(physicalColumn);
			logicalColumn.setDefaultLocaleName(nodeColumn.getName());
			logicalColumn.setDefaultLocaleDescription(nodeColumn.getDescription());
			
			logicalColumn = (LogicalColumn)metaObjectRepository.save(logicalColumn);
			logicalColumns.add(logicalColumn);
			physicalTable.addPhysicalColumn(physicalColumn);				
			
			nodeColumn.setLogicalColumnKey(logicalColumn.getObjectKey());
			ind++;
		}
		
		if(CollectionUtils.isNotEmpty(logicalTable.getLogicalModel().getCategories())) {
			List<LogicalColumn> deleteColumns = new ArrayList<LogicalColumn>();
			deleteColumns.addAll(logicalTable.getLogicalColumns());
			// Keep only the columns that are no longer part of the node
			deleteColumns.removeAll(logicalColumns);
			
			for(LogicalColumn column:deleteColumns) {
				List<IMetaObject> reportColumns = metaObjectRepository.findByInheritedMetaObject(column);
				for(IMetaObject reportCol:reportColumns) {
					ReportColumn reportColumn = (ReportColumn)reportCol;
					List<MetaObjectDTO> conditions = metaObjectRepository.findReportConditionsByReportColumn(reportColumn.getId());
					for(MetaObjectDTO condition:conditions) {
						metaObjectRepository.deleteById(condition.getId());
					}
					
					if(CollectionUtils.isEmpty(conditions)) {
						metaObjectRepository.delete(reportColumn);
					}
				}
				List<Category> categories = logicalTable.getLogicalModel().getCategories();
				for(Category category:categories) {
					logger.debug("Checking column exist or not in business object=>{}",category.getDefaultLocaleName());
					removeColumnFromCategrory(category, column);
				}				
				
				// Remove relationships built on the broken columns
				logger.debug("Checking column exist in any relationship of logical model=>{}",logicalTable.getLogicalModel().getDefaultLocaleName());
				List<LogicalRelationship> relations =  logicalTable.getLogicalModel().getLogicalRelationships();
				List<LogicalRelationship> relationsList = new ArrayList<LogicalRelationship>();
				for(LogicalRelationship logicalRelationship:relations) {
					if(!logicalRelationship.isComplex()) {
						if((logicalRelationship.getFromColumn().getId().longValue() == column.getId().longValue() ) || (logicalRelationship.getToColumn().getId().longValue() == column.getId().longValue())) {
							// Remove
							relationsList.add(logicalRelationship);
						}
					}else {
						if((logicalRelationship.getFromTable().getId().longValue() == column.getParent().getId().longValue() ) || (logicalRelationship.getToTable().getId().longValue() == column.getParent().getId().longValue())) {
							relationsList.add(logicalRelationship);
						}
					}
					
				}				

				if(!relationsList.isEmpty()) {
					relations.removeAll(relationsList);
					logger.debug("Removed {} relationships buiuld on the column {}",relationsList.size(),column.getDefaultLocaleName());
				}			
			}			
		}
		

		// Set logical table properties
		DataNode node = (DataNode)logicalTable.getProperty("DATA_NODE");
		if(!getDatasetDeveloperSecurity(node, dataNode)) {
			throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
		}

		logicalTable.setProperty("DATA_NODE",dataNode);
		logicalTable.setDefaultLocaleName(dataNode.getName());
		logicalTable.setDefaultLocaleDescription(dataNode.getDescription());

		logicalTable.setLogicalColumns(logicalColumns);
		logicalTable = (LogicalTable)metaObjectRepository.save(logicalTable);

		physicalTable.setPhysicalColumns(physicalColumns);
		physicalTable = (SqlPhysicalTable)metaObjectRepository.save(physicalTable);
		
		// Update business object
		Category cat = (Category)metaObjectRepository.findByObjectKey("CAT_" + logicalTable.getObjectKey());
		if(cat != null) {
			cat.setDefaultLocaleName(logicalTable.getDefaultLocaleName());
			cat.setDefaultLocaleDescription(logicalTable.getDefaultLocaleDescription());
			cat.setLogicalColumns(logicalColumns);
			cat = (Category)metaObjectRepository.save(cat);
		}

		// Dataset domain flag
		boolean saveFlag = false;
		if(domain.getDomainType() == DomainType.QUERY){
			domain.setProperty("DATA_NODE", dataNode);
			domain.setDefaultLocaleName(dataNode.getName());
			saveFlag = true;
		}else {
			if(dataNode.isModified()) {
				DataNode dNode = (DataNode)domain.getProperty("DATA_NODE");
				if(dNode != null) {
					dNode.setModified(true);
					saveFlag = true;
				}
			}
		}
		if(saveFlag) {
			domain = (Domain)metaObjectRepository.save(domain);
		}		
		return dataNode;
	}

	private void createOrUpdatePhysicalModel(LogicalTable logicalTable, IPhysicalTable physicalTable, SqlDataSource dataSource){
		Domain domain = (Domain)logicalTable.getParent().getParent();

        boolean newPhysicalModel = true;
        SqlPhysicalModel physicalModel = null;
        
        for(IPhysicalModel iPhysicalModel : domain.getPhysicalModels()){
        	physicalModel = (SqlPhysicalModel)iPhysicalModel;
        	if(dataSource != null && physicalModel.getDatasource() != null && physicalModel.getDatasource().getObjectKey().equals(dataSource.getObjectKey())){
        		physicalModel.removeChildProperty("WEBSERVICE");
                newPhysicalModel = false;
                break;
            }else if(physicalModel.getProperty("WEBSERVICE") != null) {
        		newPhysicalModel = false;
                break;
        	}
        }

        if(newPhysicalModel) {
        	physicalModel = new SqlPhysicalModel();

        	String physicalModelName = null;
        	if(dataSource != null) {
	                physicalModel.setDatasource(dataSource);
	                physicalModelName = Util.beautifyName(dataSource.getDefaultLocaleName());
            }else {
	            physicalModel.setProperty("WEBSERVICE", Boolean.TRUE);
	            physicalModelName = "Web Services Physical Model";
            }
        	physicalModel.setName(new LocalizedString("en",Util.getPhysicalModelIdPrefix().toUpperCase() + " " + physicalModelName ) );

            physicalModel.setDomain(domain);
            physicalModel = (SqlPhysicalModel)metaObjectRepository.save(physicalModel);
          
            logger.debug("Saved and added physical model={},domainKey={}",physicalModelName,domain.getObjectKey());
            domain.addPhysicalModel(physicalModel);
            domain = (Domain)metaObjectRepository.save(domain);
        }else {
        	physicalModel = (SqlPhysicalModel)metaObjectRepository.save(physicalModel);
        }
        physicalTable.setParent(physicalModel);
        physicalTable = (IPhysicalTable)metaObjectRepository.save((SqlPhysicalTable)physicalTable);
	}

	@Transactional
	public Domain addReportNode(Long datasetId,ReportNode reportNode, String domainName,String domainDescription){
		Domain domain = null;
		if(datasetId == null){
			domain = createNewDomain();
			domain.setDefaultLocaleName(domainName);
			domain.setDefaultLocaleDescription(domainDescription);
			domain.setDomainType(DomainType.DATASET);
			// Set Dataset properties
			DataNode dataNode = new DataNode(reportNode.getName(),reportNode.getDescription());
			String datasetTableName = String.format("%s%s","DS_", RandomStringUtils.randomAlphanumeric(17).toUpperCase());
			dataNode.setTableName(datasetTableName);			
			domain.setProperty("DATA_NODE", dataNode);
			domain.setProperty("DATASET_TABLE_NAME",datasetTableName);
			domain = (Domain)metaObjectRepository.save(domain);
			datasetId = domain.getId();
			logger.debug("Dataset created successfully. Id=>{},name=>{}",datasetId,domainName);
		}else {
			domain = (Domain)metaObjectRepository.getOne(datasetId);
		}

		// Save report node here
		try{
			if(reportNode.isStaging()){
				stagingDataService.createDataNode(reportNode,datasetId);
			}else{
				domain = addNonStagingReportNode(reportNode, domain);
			}
		}catch(Exception e){
			logger.error("Error when creating report node. name=>{}",reportNode.getName(),e);
			throw new RuntimeException("Failed to create report node. Error=>" + e.toString());
		}

		return domain;
	}

}
