package com.mivirel.reporting.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mchange.v2.ser.SerializableUtils;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.Font;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.business.types.TableType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.dto.PropertiesNodeDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.MetaObjectAuditTranslator;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service public class MetaObjectService {
	private final Logger logger = LoggerFactory.getLogger(MetaObjectService.class);
	@Autowired
    private EventRegister<AuditEvent> auditEventRegister;
	
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	
	@Autowired private ObjectMapper objectMapper;

	/**
	 * Removes the given columns, inserts the new columns (encoded as "id~sourceId~parentId"),
	 * applies the changed properties and removes the given attributes.
	 */
	@Transactional
	public void saveMetaObjectProperties(List<PropertiesNodeDTO> propertiesList
			, List<PropertiesNodeDTO> removeAttrsList
			, List<Long> removedColumns, List<String> newColumns) {
		// Steps run in a fixed order. Removals come first. Inserts come next, and they rewrite
		// temporary ids in propertiesList, so property updates after them reach the new rows.
		// Attribute removals follow, and the domain stamp comes last.
		MetaObject columnObj = null;
		int objType = -1;
		// Only the first domain found is kept, and only that one gets the modification stamp at
		// the end, even when the objects span several domains.
		MetaObject domain = null;

		if(removedColumns != null && !removedColumns.isEmpty()){
			for (Long removeColumnId : removedColumns) {
				 logger.debug("Removeing column Id=>{}",removeColumnId);
				 // Ids of zero or below are skipped, so entries for objects that were never saved
				 // are ignored here.
				 if(removeColumnId > 0){
					 columnObj = metaObjectRepository.getOne(removeColumnId);
					 objType = columnObj.getObjType();
					 
					 boolean isPhysicalColumn = objType == MetaObjectType.SQL_PHYSICAL_COLUMN.getCode();
					 boolean isLogicalColumn = objType == MetaObjectType.LOGICAL_COLUMN.getCode();
					 boolean isMetaDataEditor = objType == MetaObjectType.METAOBJECT.getCode();
					 
					if(isPhysicalColumn){
						removePhysicalColumn(columnObj);
						if (domain == null) {
							try {
								// A column sits three levels below its domain. A
								// ClassCastException or NullPointerException from a shorter chain
								// is swallowed.
								domain = (MetaObject) columnObj.getParent().getParent().getParent();
							} catch(Exception e) {
								// if domain is not available through the hierarchy, just proceed without it.
							}
						}
					} else if(isLogicalColumn){
						// The parent table is read before the delete. The column is then taken out
						// of the table's list so the loaded table no longer holds it.
						LogicalTable lt= (LogicalTable)columnObj.getParent();
			    	    removeLogicalColumn((LogicalColumn)columnObj);
			    	    lt.getLogicalColumns().remove(columnObj);
						if (domain == null) {
							try {
								domain = (MetaObject) columnObj.getParent().getParent().getParent();
							} catch(Exception e) {
								// if domain is not available through the hierarchy, just proceed without it.
							}
						}
					} else if(isMetaDataEditor){						
						// Objects that point at this one as their parent metaobject are detached
						// and saved before the delete, so none is left referencing the removed
						// row.
						List<MetaObject> metaObjs = metaObjectRepository.findByParentMetaObject(columnObj);
						for (MetaObject metaObj : metaObjs) {
							metaObj.setParentMetaObject(null);
							metaObjectRepository.save(metaObj);
						}						
						metaObjectRepository.delete(columnObj);						
						if (objType == MetaObjectType.METAOBJECT.getCode()) {			    	    
				    	    // Only metaobjects that have a parent metaobject are audited.
				    	    if(columnObj.getParentMetaObject() != null){
					    	    EventContext context = new MetaObjectAuditTranslator(AuditActionType.METAOBJECT,columnObj.getLabel() +" MetaObject deleted",AuditChangeType.DELETE,columnObj,null).getContext();
					            AuditEventBuilder builder = new AuditEventBuilder(context);
					            auditEventRegister.register(builder);
				    	    }
			    	    }
					}
				}
			}
		}
		if(newColumns != null && !newColumns.isEmpty()){
			for (String string : newColumns) {
				
				// Each entry is "tempId~sourceId~parentId". A part that is not numeric throws
				// NumberFormatException, and fewer than three parts throws
				// ArrayIndexOutOfBoundsException. Entries are handled in list order, so an entry
				// can only refer to temporary ids of entries before it.
				String[] ids = string.split("~");
				IMetaObject parentObject = metaObjectRepository.getOne(Long.valueOf(Long.parseLong(ids[2])));
				objType = parentObject.getObjType();
				boolean isPhysicalTable = objType == MetaObjectType.SQL_PHYSICAL_TABLE.getCode();
				boolean isLogicalTable = objType == MetaObjectType.LOGICAL_TABLE.getCode();
				boolean isMetaDataEditor = objType == MetaObjectType.METAOBJECT.getCode();
				
				if(isPhysicalTable || isLogicalTable || isMetaDataEditor){				
					
					MetaObject newColumn = null;
					if(isPhysicalTable){
						SqlPhysicalColumn column = (SqlPhysicalColumn)metaObjectRepository.getOne(Long.valueOf(Long.parseLong(ids[1])));			
						
						newColumn = new SqlPhysicalColumn();
						newColumn.setParentMetaObject(column.getParentMetaObject());
						
						try {
							// The properties are deep-copied so the new column does not share a
							// mutable map with its source. If the copy fails, this is only logged,
							// and the column keeps its default properties.
							java.util.HashMap<String, Object> deepCopy = (java.util.HashMap<String, Object>)SerializableUtils.deepCopy(column.getChildProperties());
							newColumn.setChildProperties(deepCopy);
						} catch (Exception e) {
							logger.debug("Copying properties failed.", e);
						} 
						if (domain == null) {
							try {
								// A table sits two levels below its domain, one level fewer than a
								// column.
								domain = (MetaObject) parentObject.getParent().getParent();
							} catch(Exception e) {
								// if domain is not available through the hierarchy, just proceed without it.
							}
						}
				}
					else if(isLogicalTable){
						newColumn =  new LogicalColumn();
						MetaObject column = metaObjectRepository.getOne(Long.valueOf(Long.parseLong(ids[1])));
						// When the source is already a logical column, the new one inherits from
						// the same object and copies its properties. Any other source becomes the
						// inherited object itself.
						if(column instanceof LogicalColumn){
							newColumn.setInheritedMetaObject(((LogicalColumn)column).getInheritedMetaObject());
							
							try {
								java.util.HashMap<String, Object> deepCopy = (java.util.HashMap<String, Object>)SerializableUtils.deepCopy(column.getChildProperties());
								newColumn.setChildProperties(deepCopy);
							} catch (Exception e) {
								logger.debug("Copying properties failed.", e);
							}
							 
						} else{
							newColumn.setInheritedMetaObject(column);
						}
						newColumn.setParentMetaObject(column.getParentMetaObject());

						if (domain == null) {
							try {
								domain = (MetaObject) parentObject.getParent().getParent();
							} catch(Exception e) {
								// if domain is not available through the hierarchy, just proceed without it.
							}
						} 
					
					} else{
							newColumn = new MetaObject();
							newColumn.setParentMetaObject(parentObject );
					
					}
					
					// Identity and version are cleared so that the save below creates a new row
					// instead of updating the copied one.
					newColumn.setId(null);
					newColumn.setObjectKey(null);
					newColumn.setObjVersion(null);
					newColumn.setParent(parentObject );								
					
					logger.debug("Before inserting new column Id=>{}",ids[1]);
					MetaObject insertedColumn = (MetaObject)metaObjectRepository.save(newColumn);
					
					logger.debug("After inserting new column Id=>{}",insertedColumn.getId());
					
					
					int j=0;
					if(!isPhysicalTable && !isLogicalTable ){
						if(isMetaDataEditor){
							if(insertedColumn.getParentMetaObject() != null){
								EventContext context = new MetaObjectAuditTranslator(AuditActionType.METAOBJECT,insertedColumn.getLabel() +" MetaObject created",AuditChangeType.INSERT,null,insertedColumn).getContext();
					            AuditEventBuilder builder = new AuditEventBuilder(context);
					            auditEventRegister.register(builder);
							}
						}
					} else{
			
			
						// Later entries whose sourceId is this entry's temporary id are repointed
						// to the real id. For example, with "-1~5~10" saved as 42, "-3~-1~10"
						// becomes "-3~42~10". Only set() is used, so the outer loop keeps running
						// and newColumns must support set().
						for (String newRecord : newColumns) {
							String[] recIds = (newRecord).split("~");
							if(Long.parseLong(recIds[1]) == Long.parseLong(ids[0])){					
								newColumns.set(j,recIds[0]+"~"+insertedColumn.getId()+"~"+recIds[2]);				
							}
							j=j+1;
						}
					}


					// Property changes sent under the temporary id are moved to the real id, so
					// the loop below applies them to the inserted row. In this case propertiesList
					// has to be non-null.
					Long negativeId = Long.parseLong(ids[0]);
					for (PropertiesNodeDTO propertiesNodeDTO : propertiesList) 
					{
					if((propertiesNodeDTO.getId()).longValue() == negativeId.longValue()){
					
						propertiesNodeDTO.setId(insertedColumn.getId());

					
					}
				}
					// Children that are still queued get the real parent. For example, after
					// "-1~5~10" is saved as 42, "-2~7~-1" becomes "-2~7~42".
					int i=0;
					for (String newRecord : newColumns) {
						String[] recIds = (newRecord).split("~");
						final Long parentId = Long.parseLong(recIds[2]);
					if(parentId.equals(negativeId)){
						newColumns.set(i,recIds[0]+"~"+recIds[1]+"~"+insertedColumn.getId());					
					}
					i=i+1;
					}
				}
			}
		}
		if(propertiesList != null && !propertiesList.isEmpty()){
			
			for (PropertiesNodeDTO propertiesNodeDTO : propertiesList) {
				MetaObject metaObject = null;
				if(propertiesNodeDTO.getId()!= null){

					metaObject = metaObjectRepository.getOne(propertiesNodeDTO.getId());
				}
				if(metaObject != null)
				{
					logger.debug("Changing properties for the objectId=>{}, objType=>{}",metaObject.getId()
							, metaObject.getObjType());
					MetaObject oldMetaObject = null;
					
					oldMetaObject = metaObjectRepository.getOne(propertiesNodeDTO.getId());
					
					if (domain == null) {
						domain = metaObject.getDomainFromMetaObject();
					}
					
					Map<String, Object> map = propertiesNodeDTO.getProperties();
					
					metaObject = updateMetaObjectProperties(metaObject, map);
					
					logger.debug("Before saving properties for the objectId=>{}, objType=>{}",metaObject.getId()
							, metaObject.getObjType());
					metaObjectRepository.save(metaObject);
					
					 if (metaObject.getObjType() == MetaObjectType.METAOBJECT.getCode())  {
							
							if(metaObject.getParentMetaObject() != null){										
								EventContext context = new MetaObjectAuditTranslator(AuditActionType.METAOBJECT,metaObject.getLabel()  +" MetaObject updated",AuditChangeType.UPDATE,oldMetaObject,metaObject).getContext();
									AuditEventBuilder builder = new AuditEventBuilder(context);
									auditEventRegister.register(builder);	
							}
						}
								
				}
			}
		}
		

		if(removeAttrsList != null && !removeAttrsList.isEmpty()){
			
			for (PropertiesNodeDTO propertiesNodeDTO : removeAttrsList) {
				MetaObject metaObject = null;
				if(propertiesNodeDTO.getId()!= null){
					metaObject = metaObjectRepository.getOne(propertiesNodeDTO.getId());
				}
				if(metaObject != null)
				{
					if (domain == null) {
						domain = metaObject.getDomainFromMetaObject();
					}
					logger.debug("Removing properties for the objectId=>{}, objType=>{}",metaObject.getId()
							, metaObject.getObjType());
					
					Map<String, Object> map = propertiesNodeDTO.getProperties();
					
					// Any "Name(..)" or "Description(..)" key removes the whole localized
					// property, not just that one locale. If the object holds no such property,
					// the raw key is removed instead.
					Set<String> keys = map.keySet();
					for (String string : keys) {
						if(string.startsWith("Name(") &&  metaObject.getChildProperty("name")!=null){
							metaObject.removeChildProperty("name");
						} else if(string.startsWith("Description(") &&  metaObject.getChildProperty("description")!=null){
							metaObject.removeChildProperty("description");
						} else{
							metaObject.removeChildProperty(string);
						}
						
					}						
												
					logger.debug("Saving object after removing properties for the objId=>{}, objType=>{}",metaObject.getId()
							, metaObject.getObjType());
					metaObjectRepository.save(metaObject);
				}
			}
		}
		
				
		// A failure here, including when no user is logged in, leaves the domain unstamped and
		// does not roll back the changes above.
		try {
			if (domain != null) {
				domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
				domain.setLastModifiedDate(new Date());
				metaObjectRepository.save(domain);
			}
		} catch(Exception e) {
			// a failure to update the domain's modification data is ignored
		}
	}
	
	@Transactional
	public MetaObject saveListOfValues(Long logicalColumnId, Map<String, Object> properties) {
				
		LogicalColumn column= (LogicalColumn)metaObjectRepository.getOne(logicalColumnId);
		
		Object value =(Object) properties.get("lov");
		
		// A map is converted to a query model. If the conversion fails, this is only logged, and
		// the stored list of values stays as it was. Any other value, including a missing one,
		// clears it.
		if(value instanceof Map){
			
			ClientQueryModel query;
			try {
				query = objectMapper.convertValue(value,ClientQueryModel.class);
				column.setProperty("lov",query);
			} catch (IllegalArgumentException e) {
				logger.error("IllegalArgumentException message {}",e);
			}

		} else{			
			column.setProperty("lov", null);
		}
		try {
			MetaObject domain = column.getLogicalTable().getLogicalModel().getDomain();
			
			if (domain != null) {
				domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
				domain.setLastModifiedDate(new Date());
				
				metaObjectRepository.save(domain);
			}
		} catch(Exception e) {
			// a failure to update the domain's modification data is ignored
		}
		
		return (MetaObject) metaObjectRepository.save(column);
	}
	
	
	private  MetaObject updateMetaObjectProperties(MetaObject metaObject, Map<String, Object> map) {
		
		if(map!= null && !map.keySet().isEmpty()){
			Set<String> keys = map.keySet();
			
			Object value = null;			
			
			
			for (String key : keys) {
				value = map.get(key);
				
				// For example, "Name(de)" gives the locale code "de".
				if(key.startsWith("Name(") ){
					
					String localeCode = StringUtils.substringBetween(key, "(", ")");
					
					// When the object holds no name of its own, a deep copy of getName() is stored
					// first, so that the locale edit below changes only this object's copy.
					if(metaObject.getChildProperty("name") == null){
						try {
							metaObject.setName((LocalizedString)SerializableUtils.deepCopy(metaObject.getName()));
						} catch (Exception e) {
							// consider as normal flow - let it continue
							logger.debug("Failed to set properties.");
						}
					}	
					
					// When a map arrives, only its "en" entry is used. For example, "Name(de)"
					// with {en: "Total"} sets the "de" text to "Total".
					if(value instanceof LinkedHashMap){
						value = ((LinkedHashMap)value).get("en");
					}
					
					((LocalizedString)metaObject.getChildProperty("name")).setString(localeCode,(String)value );					
					
				} else if(key.startsWith("Description(") ){
					
					String localeCode = StringUtils.substringBetween(key, "(", ")");
					if(metaObject.getChildProperty("description") == null){
						try {
							metaObject.setDescription((LocalizedString)SerializableUtils.deepCopy(metaObject.getDescription()));
						} catch (Exception e) {
							// consider as normal flow - let it continue
							logger.debug("Failed to set properties.");
						}
						
					}
					
					if(value instanceof LinkedHashMap){
						value = ((LinkedHashMap)value).get("en");
					}					
					((LocalizedString)metaObject.getChildProperty("description")).setString(localeCode,(String)value );
					
				} else {					
					if("tt".equals(key)){

						// An unknown enum name throws IllegalArgumentException, and Spring then
						// rolls back the whole transaction.
						TableType tableType = TableType.valueOf((String)value);
						metaObject.setProperty("tt", tableType);
						
					} else if("sttt".equals(key)){
						
						TargetTableType targetTableType = TargetTableType.valueOf((String)value);
						metaObject.setProperty("sttt", targetTableType);
						
					} else if("lov".equals(key)||"aggregation".equals(key)||"datatype".equals(key)||"ft".equals(key)||"tct".equals(key)){ 					
						// these values arrive as a query map or as enum names and are converted to their types
						
						if("lov".equals(key)){
							if(value !=null && value instanceof Map){
								ClientQueryModel query;
								try {
									query = objectMapper.convertValue(value,ClientQueryModel.class);
									metaObject.setProperty(key, query);
								} catch (IllegalArgumentException e) {
									logger.error("IllegalArgumentException message {}",e);
								}
							} else{
								metaObject.setProperty(key, null);
							}
						
						} else {							
							
							String propValue = (String) value;														
							if("aggregation".equals(key)){
								// A blank aggregation clears the property. Unlike aggregation,
								// datatype, ft and tct are not checked for blanks, so a blank
								// value throws.
								if(StringUtils.isNotBlank(propValue)){
									metaObject.setProperty("aggregation", AggregationType.valueOf(propValue));
								} else{
									metaObject.setProperty("aggregation", null);
								}
							} else if("datatype".equals(key)){
								metaObject.setProperty("datatype", DataType.valueOf(propValue));
								
							} else if("ft".equals(key)){
								metaObject.setProperty("ft", FieldType.valueOf(propValue));
							} else if("tct".equals(key)){
								metaObject.setProperty("tct", TargetColumnType.valueOf(propValue));
						}
						}
						
							
						
					} else if("sttt".equals(key)){
						
						TargetTableType targetTableType = TargetTableType.valueOf((String)value);
						metaObject.setProperty("sttt", targetTableType);
						
					}  else if("tt".equals(key)){
						TableType tableType = TableType.valueOf((String)value);
						metaObject.setProperty("tt", tableType);
						
					} else if("srtpe".equals(key)){
						if(StringUtils.isNotBlank((String)value)){
						ReportColumn.SortType sortType = ReportColumn.SortType.valueOf((String)value);								  
						metaObject.setProperty(key, sortType);
						} else{
							metaObject.setProperty(key, null);
						}
				
				} else if("ppk".equals(key) || "pfk".equals(key) || "sr".equals(key) || "uidx".equals(key)){
						// A blank value clears the flag. Otherwise only "true", in any case, gives
						// true, and any other text gives false.
						metaObject.setProperty(key,  
								 StringUtils.isNotBlank(value.toString())? Boolean.valueOf(Boolean.parseBoolean(value.toString())):null);
					

					}  	else if("font".equals(key)){
						// Only a map is converted to a Font. Any other value clears the font.
						if(value instanceof Map){
							metaObject.setProperty(key, 
									objectMapper.convertValue(value ,Font.class));
						} else{
							metaObject.setProperty(key, null);
						}  
					} else if("name".equals(key) || "description".equals(key)){
						// plain name and description keys are not stored
					} else {
						// Any key not handled above is stored unchanged.
						metaObject.setProperty(key, value);
				}
			}			
		}
			return metaObject;
		}
		return metaObject;
	}
	
	@Transactional
	public void removePhysicalColumn(MetaObject physicalColumn) {
		// Every logical column built on this physical column is deleted first, and the physical
		// column itself is deleted last.
		List<IMetaObject> logicalColumns = metaObjectRepository.findByInheritedMetaObject(physicalColumn);
		LogicalModel lmodel = null;
		for (IMetaObject logicalColumn : logicalColumns) {
			// Only the first logical model whose removal asks for a save is kept, and it is saved
			// once after the loop.
			if(removeLogicalColumn((LogicalColumn)logicalColumn) && lmodel == null) {
				lmodel = (LogicalModel) logicalColumn.getParent().getParent();
			}
		}
		if(lmodel != null) {
			metaObjectRepository.save(lmodel);
		}
				 
		try {
			MetaObject domain = (MetaObject) physicalColumn.getParent().getParent();
			if (domain != null) {
				domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
				domain.setLastModifiedDate(new Date());
				metaObjectRepository.save(domain);
			}
		} catch(Exception e) {
			// a failure to update the domain's modification data is ignored
		}
		
		metaObjectRepository.delete(physicalColumn);
	}
	
	@Transactional
	public boolean removeLogicalColumn(LogicalColumn column) {
		// The result says whether removing dependents requires the logical model to be saved. The
		// caller does that save, not this method.
		boolean saveLmodel = deleteLogicalColumnDependents(column);
		metaObjectRepository.delete(column);
		return saveLmodel;
	}
	
	/**
	 * The method walks nested categories at every depth. The columns of the category passed in are
	 * never checked, only those of its subcategories.
	 */
	public void removeColumnFromCategrory(Category category, LogicalColumn column) {
		List<Category> categories = category.getCategories();
		if (categories != null && !categories.isEmpty()) {
			for (Category category2 : categories) {
				List<LogicalColumn> columns = category2.getLogicalColumns();
				// Matches are collected first and removed afterwards, because removing while
				// iterating the list would throw ConcurrentModificationException.
				List<LogicalColumn> columnsList = new ArrayList<>();
				for (LogicalColumn logicalColumn : columns) {
					if(logicalColumn.getId().longValue() == column.getId().longValue()){
						logger.debug("Removing logical column from category=>{},columnLabel=>{}",category2.getDefaultLocaleName(),logicalColumn.getDefaultLocaleName());
						columnsList.add(logicalColumn);
					}
				}
				if (!columnsList.isEmpty()) {
					columns.removeAll(columnsList);
				}
				removeColumnFromCategrory(category2, column);
			}
		}
	}

	/**
	 * Returns the columns of the logical table's physical table that no logical column of the table maps to.
	 */	
	public List<PropertiesNodeDTO> getPhysicalColumnsNotThereInLogicalTable(Long logicalTableId) {
		LogicalTable logicalTable = (LogicalTable)metaObjectRepository.getOne(logicalTableId);
		SqlPhysicalTable physicalTable = (SqlPhysicalTable)logicalTable.getPhysicalTable();
		// A logical table sits two levels below its domain. The domain's locales are passed into
		// each returned node.
		Domain domain = (Domain)logicalTable.getParent().getParent();
		List<LogicalColumn> logicalColumns = logicalTable.getLogicalColumns();
		List<IPhysicalColumn> physicalColumns = physicalTable.getPhysicalColumns();
		List<PropertiesNodeDTO> propertiesNodeList = new ArrayList<PropertiesNodeDTO>();
		for (IPhysicalColumn iPhysicalColumn : physicalColumns) {
			boolean flag = false;
			for (LogicalColumn logicalColumn : logicalColumns) {
				// A physical column counts as covered only when a logical column maps to it with
				// the same "tc" value. A mapping under a different "tc" still leaves it in the
				// result.
				if(logicalColumn.getPhysicalColumn().getId().equals(iPhysicalColumn.getId())
						&& iPhysicalColumn.getChildProperty("tc").equals(logicalColumn.getProperty("tc"))){
					flag = true;
					break;
				}
			}
			if(!flag){
				PropertiesNodeDTO propertiesNode = new PropertiesNodeDTO(iPhysicalColumn.getId(), iPhysicalColumn.getProperties(),null,"Y", iPhysicalColumn.getObjType(),domain.getLocales());
				propertiesNodeList.add(propertiesNode);
			}
		}
		return propertiesNodeList;
		
	}
}
