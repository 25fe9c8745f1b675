package com.mivirel.reporting.services;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.DashboardGroup;
import com.mivirel.reporting.domain.metaobjects.business.DashboardPart;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.domain.metaobjects.report.ReportCondition;
import com.mivirel.reporting.domain.metaobjects.report.ReportParameter;
import com.mivirel.reporting.dto.dashboard.ClientDashboard;
import com.mivirel.reporting.dto.dashboard.ClientDashboardFilterMapping;
import com.mivirel.reporting.dto.dashboard.ClientDashboardGroup;
import com.mivirel.reporting.dto.dashboard.ClientDashboardPart;
import com.mivirel.reporting.dto.dashboard.ClientDashboardRefreshPart;
import com.mivirel.reporting.dto.dashboard.DashboardImageWidget;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ReportAuditTranslator;
import com.mivirel.reporting.metadata.query.model.CombinationType;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaObjectService {

    private final Logger logger  = LoggerFactory.getLogger(MetaObjectService.class);
    
    @Autowired
    private MetaObjectRepository metaObjectRepository;
    
    @Autowired
    private EventRegister<AuditEvent> auditEventRegister;
    
    @Transactional
    public Report saveDashboard(ClientDashboard clientDashboard, boolean saveAs) {
    	boolean newReport = (saveAs || (clientDashboard.getReportId() == null || clientDashboard.getReportId() <= 0)) ? true : false;
    	Report report = null, oldReport = new Report();
    	
        if (!saveAs && clientDashboard.getReportId() != null && clientDashboard.getReportId() > 0) {
            report = (Report) metaObjectRepository.getOne(clientDashboard.getReportId());
            oldReport.setDefaultLocaleName(report.getName().getDefaultLocaleString());
            oldReport.setDefaultLocaleDescription(report.getDescription().getDefaultLocaleString());
        } else {
            report = new Report(metaObjectRepository.getOne(clientDashboard.getFolderId()));
        }
        
        report.setDefaultLocaleName(clientDashboard.getName());
        report.setDefaultLocaleDescription(clientDashboard.getDescription());
        report.setReportType(clientDashboard.getReportType());
        
        Map<Long, List<Integer>> condsMapping = new HashMap<>();
        Map<Long, List<Integer>> paramsMapping = new HashMap<>();
        Map<Long, Integer> dashboardGroupMapping = new HashMap<>();
        
        report.setProperty("autoInteraction", clientDashboard.getProperties().get("autoInteraction"));
        report.setProperty("autoRefreshDuration", clientDashboard.getProperties().get("autoRefreshDuration"));
        report.setProperty("autoRefresh", clientDashboard.getProperties().get("autoRefresh"));
        report.setProperty("theme", clientDashboard.getProperties().get("theme"));
        report.setProperty("thumbnails", clientDashboard.getProperties().get("thumbnails"));
        report.setProperty("highlightOthers", clientDashboard.getProperties().get("highlightOthers"));
        report.setProperty("focusMode", clientDashboard.getProperties().get("focusMode"));
        report.setProperty("crossFilters", clientDashboard.getProperties().get("crossFilters"));
        report.setProperty("crossFiltersAcrossBusinessObjects", clientDashboard.getProperties().get("crossFiltersAcrossBusinessObjects"));
        report.setProperty("drilldown", clientDashboard.getProperties().get("drilldown"));
        report.setProperty("sorting", clientDashboard.getProperties().get("sorting"));
        report.setProperty("filterOthers", clientDashboard.getProperties().get("filterOthers"));
        report.setProperty("annotations", clientDashboard.getProperties().get("annotations"));
        report.setProperty("underlyingData", clientDashboard.getProperties().get("underlyingData"));
        
        if (clientDashboard.getProperties().containsKey("customThemeSettings")) {
        	report.setProperty("customThemeSettings", clientDashboard.getProperties().get("customThemeSettings"));
        } else {
        	report.removeChildProperty("customThemeSettings");
        }
        
        report.setProperty("VERSION", 92);
        
        if (clientDashboard.getClientQueryModel() != null) {
            List<ReportCondition> reportConditions = new ArrayList<>();
            int j = 0;
            List<ClientConstraint> constraints = clientDashboard.getClientQueryModel().getConstraints();
            for (Iterator<ClientConstraint> iterator = constraints.iterator(); iterator.hasNext(); ) {
                ClientConstraint clientConstraint = iterator.next();
                ReportCondition condition = null;
                
                if (!newReport) {
            		if (StringUtils.isNotBlank(clientConstraint.getConstraintKey()) ) {
            			condition = (ReportCondition) metaObjectRepository.findByObjectKey(clientConstraint.getConstraintKey());
            		}
                }
                
                if (condition == null) {
                	condition = new ReportCondition(report);
                }

                condition.setParent(report);

                condition.setValueType(clientConstraint.getValueType());

                ReportColumn col = new ReportColumn(condition);
                
                if (clientConstraint.getClientSelection().getCategoryId() != null) {
                    col.setCategory((Category) metaObjectRepository.getOne(clientConstraint.getClientSelection().getCategoryId()));
                }
                
                if (clientConstraint.getClientSelection().getLogicalColumnId() != null) {
                    LogicalColumn logicalColumn = (LogicalColumn) metaObjectRepository.getOne(clientConstraint.getClientSelection().getLogicalColumnId());
                    col.setLogicalColumn(logicalColumn);
                    col.setDefaultLocaleName(logicalColumn.getDefaultLocaleName());
                    condition.setDefaultLocaleName(logicalColumn.getDefaultLocaleName());
                } else {
                    col.setName(new LocalizedString("en", clientConstraint.getClientSelection().getName()));
                    col.setDescription(new LocalizedString("en", clientConstraint.getClientSelection().getName()));
                    col.setDataType(DataType.valueOf((String) clientConstraint.getClientSelection().getProperties().get("datatype")));
                }
                
                col.setExpression(clientConstraint.getClientSelection().getFormula());
                col.setAggregationType(AggregationType.valueOf(clientConstraint.getClientSelection().getAggregation()));
                col.setDimensionType(DimensionType.CONDITION);

                condition.setReportColumn(col);

                if (clientConstraint.getCombinationType() != null) {
                	condition.setCombinationType(CombinationType.valueOf(clientConstraint.getCombinationType()));
                } else {
                	condition.setCombinationType(CombinationType.AND);
                }

                condition.setFormula(clientConstraint.getExpression());
                condition.setOperator(clientConstraint.getOperator());
                condition.setValue(clientConstraint.getValue());
                condition.setValues(clientConstraint.getValues() != null ? clientConstraint.getValues().toArray() : null);
                condition.setIgnoreCase(clientConstraint.getIgnoreCase());
                condition.setConditionOrder(j + 1);
                reportConditions.add(condition);

                if (clientConstraint.getDashboardGroupId() != null) {
	                if (!condsMapping.containsKey(clientConstraint.getDashboardGroupId())) {
	                	condsMapping.put(clientConstraint.getDashboardGroupId(), new ArrayList<>());
	                }
	                
	                condsMapping.get(clientConstraint.getDashboardGroupId()).add(j);
                } else {
                	condition.removeChildProperty("DASHBOARD_GROUP_ID");
                }
                
                j++;
            }
            report.setConditions(reportConditions);

            int ss = 0;
            List<ReportParameter> reportParameters = new ArrayList<>();
            List<ClientParameter> params = clientDashboard.getClientQueryModel().getParameters();
            
            if(params != null) {
                for (ClientParameter clientParameter : params) {
                    ReportParameter param = new ReportParameter(report);
                    param.setDefaultLocaleName(clientParameter.getLabel());
                    param.setParamName(clientParameter.getName());
                    param.setParamType(clientParameter.getType());
                    param.setComponentType(clientParameter.getComponentType());
                    param.setRequired(clientParameter.getRequired());
                    param.setDefaultValue(clientParameter.getDefaultValue());
                    param.setDefaultValuesList(clientParameter.getDefaultValues());
                    param.setStaticValuesList(clientParameter.getStaticValues());
                    param.setQueryModel(clientParameter.getQueryModel());
                    
                    param.setProperty("NO_FILTER", clientParameter.getNoFilter());
                    param.setProperty("INCLUDE_TIME", clientParameter.getIncludeTime());
                    
                    param.setParameterOrder(ss + 1);
                    reportParameters.add(param);
                    
                    if (clientParameter.getDashboardGroupId() != null) {
	                    if (!paramsMapping.containsKey(clientParameter.getDashboardGroupId())) {
	                    	paramsMapping.put(clientParameter.getDashboardGroupId(), new ArrayList<>());
	                	}
	                	paramsMapping.get(clientParameter.getDashboardGroupId()).add(ss);
                    } else {
                    	param.removeChildProperty("DASHBOARD_GROUP_ID");
                    }
                    
                    ss++;
                }
            }
            report.setParameters(reportParameters);
        }

        List<ClientDashboardGroup> dashboardGroups = clientDashboard.getDashboardGroups();
        List<DashboardGroup> groups = new ArrayList<>();
        
        int groupOrder = 0;
        
        for (Iterator<ClientDashboardGroup> iterator = dashboardGroups.iterator(); iterator.hasNext(); ) {
            ClientDashboardGroup clientDashboardGroup = iterator.next();
            DashboardGroup dashboardGroup = null;
            
            if (!saveAs && clientDashboardGroup.getGroupId() != null && clientDashboardGroup.getGroupId() > 0) {
                dashboardGroup = (DashboardGroup) metaObjectRepository.getOne(clientDashboardGroup.getGroupId());
            } else {
                dashboardGroup = new DashboardGroup(report);
            }
            
            dashboardGroup.setDefaultLocaleName(clientDashboardGroup.getName());
            dashboardGroup.setDefaultLocaleDescription(clientDashboardGroup.getDescription());
            dashboardGroup.setGroupOrder(groupOrder);
            
            dashboardGroupMapping.put(clientDashboardGroup.getGroupId(), groupOrder);
            groupOrder++;
            
            int partOrder = 0;
            
            List<ClientDashboardPart> parts = clientDashboardGroup.getParts();
            List<DashboardPart> dParts = new ArrayList<>();
            
            for (Iterator<ClientDashboardPart> iterator2 = parts.iterator(); iterator2.hasNext(); ) {
                ClientDashboardPart clientDashboardPart = iterator2.next();
                DashboardPart dashboardPart = null;
                
                ClientReport clientReport = clientDashboardPart.getReport();
                
                if (!saveAs && clientDashboardPart.getPartId() != null && clientDashboardPart.getPartId() > 0) {
                    dashboardPart = (DashboardPart) metaObjectRepository.getOne(clientDashboardPart.getPartId());
                } else {
                    dashboardPart = new DashboardPart(dashboardGroup);
                    if(clientReport != null){
                        clientReport.setReportId(null);
                        clientReport.setFolderId(null);
                    }
                }
                
                dashboardPart.setDashboardPartOrder(partOrder++);
                dashboardPart.setColumnIndex(clientDashboardPart.getColumnIndex());
                dashboardPart.setRowIndex(clientDashboardPart.getRowIndex());
                dashboardPart.setColumnWidth(clientDashboardPart.getColumnWidth());
                dashboardPart.setHeight(clientDashboardPart.getHeight());
                dashboardPart.setDashboardPartId(clientDashboardPart.getDashboardPartId());
                
                Report convertedReport = convertToReport(clientReport, saveAs);
                
                if (convertedReport != null) {
                    convertedReport.setDashboardPart(true);
                }

                if (CollectionUtils.isNotEmpty(clientDashboardPart.getRefreshParts())) {
                	dashboardPart.setProperty("REFRESH_PARTS", clientDashboardPart.getRefreshParts());
                } else {
                	dashboardPart.removeChildProperty("REFRESH_PARTS");
                }
                
                if (convertedReport != null) {
                    if(clientReport != null){
                        updateChangedProperties(clientReport.getChangedNodes(),
                                clientReport.getRemovedAttributes(), clientReport, convertedReport);
                    }
                
                    logger.debug("Converted report for dashboard part is ReportId=>{}, Report Name{}",
                            convertedReport.getId(), convertedReport.getDefaultLocaleName());
                }

                if (convertedReport != null) {
                    dashboardPart.setReport(convertedReport);
                } else {
                    if (clientDashboardPart.getWidgetDef() instanceof DashboardImageWidget) {
                    	DashboardImageWidget widget = (DashboardImageWidget) clientDashboardPart.getWidgetDef();
                    	
                    	if (StringUtils.isNotBlank(widget.getUploadFilePath())) {
                    		// embed the uploaded image as a data URL
                    		try (FileInputStream imageStream = new FileInputStream(widget.getUploadFilePath())) {
                    			byte[] imageBytes = IOUtils.toByteArray(imageStream);
                    			String base64 = Base64.getEncoder().encodeToString(imageBytes);
                    			widget.setImageUrl("data:image/" + FilenameUtils.getExtension(widget.getUploadFilePath()) + ";base64," + base64);
                    			widget.setUploadFilePath(null);
                    		} catch (Exception e) {
                    			logger.error("Error when set the image property value", e);
                    		}
                    	}
                    }
                    dashboardPart.setProperty("DASHBOARD_WIDGET_DEF", clientDashboardPart.getWidgetDef());
                }

                if (convertedReport != null && clientReport != null) {
                    retainCalculationColumnReferences(clientReport, convertedReport);
                }
                
                dParts.add(dashboardPart);
            }

            dashboardGroup.setParts(dParts);
            groups.add(dashboardGroup);
        }

        report.setDashboardGroups(groups);
        report = (Report) metaObjectRepository.save(report);
        
        boolean modified = updateRefreshParts(report);
        boolean modified1 = updateGroupedConditionsAndParameters(report, dashboardGroupMapping, condsMapping, paramsMapping);
        
        if (modified || modified1) {
            report = (Report) metaObjectRepository.save(report);
        }
        
        if (newReport) {
	        ReportAuditTranslator translator = new ReportAuditTranslator(AuditActionType.REPORT, "dashboard created", AuditChangeType.INSERT, null, report);
	        EventContext context = translator.getContext();
	        AuditEventBuilder builder = new AuditEventBuilder(context);
	        auditEventRegister.register(builder);
        } else {
	        ReportAuditTranslator translator = new ReportAuditTranslator(AuditActionType.REPORT, "dashboard updated", AuditChangeType.UPDATE, oldReport, report);
	        EventContext context = translator.getContext();
	        AuditEventBuilder builder = new AuditEventBuilder(context);
	        auditEventRegister.register(builder);
        }
        
        return report;
    }

    private boolean updateGroupedConditionsAndParameters(Report report, Map<Long, Integer> dashboardGroupMapping, Map<Long, List<Integer>> condsMapping, Map<Long, List<Integer>> paramsMapping) {
    	boolean modified = false;
    	
        for (Long key : dashboardGroupMapping.keySet()) {
    		Long groupId = report.getDashboardGroups().get(dashboardGroupMapping.get(key)).getId();
    		if (condsMapping.containsKey(key)) {
    			List<Integer> condOrders = condsMapping.get(key);
    			for (Integer index : condOrders) {
    				ReportCondition cond = report.getConditions().get(index);
    				cond.setProperty("DASHBOARD_GROUP_ID", groupId);
    				modified = true;
    			}
    		}
    		
    		if (paramsMapping.containsKey(key)) {
    			List<Integer> paramOrders = paramsMapping.get(key);
    			for (Integer index : paramOrders) {
    				ReportParameter param = report.getParameters().get(index);
    				param.setProperty("DASHBOARD_GROUP_ID", groupId);
    				modified = true;
    			}
    		}
        }
        
        return modified;
    }
    
    private boolean updateRefreshParts(Report report) {
        boolean modified = false;
        
    	try {
	        Map<String, String> constraintKeysMap = new HashMap<>();
	        final List<DashboardGroup> groups = report.getDashboardGroups();
	        
	        for (DashboardGroup dashboardGroup : groups) {
	            List<DashboardPart> parts = dashboardGroup.getParts();
	            
	            for (DashboardPart part : parts) {
	                Report partReport = part.getReport();
	                
	                if (partReport != null) {
	                    List<ReportCondition> conditions = partReport.getConditions();
	                    
	                    for (ReportCondition cond : conditions) {
	                        if (cond.getProperty("OLD_CONSTRAINT_KEY") != null) {
	                            constraintKeysMap.put((String) cond.getProperty("OLD_CONSTRAINT_KEY"), cond.getObjectKey());
	                            cond.removeChildProperty("OLD_CONSTRAINT_KEY");
	                            modified = true;
	                        }
	                    }
	                }
	                
	                if (partReport != null) {
	                    reloadAndSaveCalculationColumnReferences(partReport);
	                    modified = true;
	                }
	            }
	        }
	        
	        if (constraintKeysMap.size() > 0) {
	            for (DashboardGroup dashboardGroup : groups) {
	                List<DashboardPart> parts = dashboardGroup.getParts();
	                
	                for (DashboardPart part : parts) {
	                	if (part.getProperty("REFRESH_PARTS") != null) {
	                		List<ClientDashboardRefreshPart> clientRefreshDashboardParts = (List<ClientDashboardRefreshPart>) part.getProperty("REFRESH_PARTS");
	                		for (ClientDashboardRefreshPart clientDashboardRefreshPart : clientRefreshDashboardParts) {
		                		List<ClientDashboardFilterMapping> filterMappings = clientDashboardRefreshPart.getFilterMapping();
		                		
		                		for (ClientDashboardFilterMapping clientDashboardFilterMapping : filterMappings) {
		                			if (constraintKeysMap.containsKey(clientDashboardFilterMapping.getConstraintKey())) {
		                				String oldConstraintKey = clientDashboardFilterMapping.getConstraintKey();
		                				clientDashboardFilterMapping.setConstraintKey(constraintKeysMap.get(clientDashboardFilterMapping.getConstraintKey()));
		                				logger.debug("Constraint key is modified in dashboard part manual dependency from {} to {}", oldConstraintKey, clientDashboardFilterMapping.getConstraintKey());    				
		                				modified = true;
		                			}
		                		}
	                		}
		                }
	                }
	            }
	        }
    	} catch (Exception e) {

    	}

    	return modified;
    }

    public ClientDashboard getDashboard(Long reportId) {
        Report dashboard = (Report) metaObjectRepository.getOne(reportId);
        return convertToClientDashboard(dashboard);
    }


}
