package com.mivirel.reporting.services;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.TemplateType;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.domain.metaobjects.report.ReportCondition;
import com.mivirel.reporting.domain.metaobjects.report.ReportParameter;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.metaobjects.security.RowLevelSecurity;
import com.mivirel.reporting.domain.metaobjects.security.SecurityOwner;
import com.mivirel.reporting.dto.DataSecurityDTO;
import com.mivirel.reporting.dto.PropertiesNodeDTO;
import com.mivirel.reporting.dto.RoleBasedConstraintsDTO;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientOrder;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.ConditionalFormat;
import com.mivirel.reporting.dto.query.Drilldown;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ReportAuditTranslator;
import com.mivirel.reporting.metadata.query.model.CombinationType;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.TemplateRepository;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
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
	private TemplateRepository templateRepository;
	
	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;

	@Transactional
	public void saveDataSecurity(Long logicalModelId, DataSecurityDTO dataSecurityDTO) {
		LogicalModel logicalModel = (LogicalModel) metaObjectRepository.getOne(logicalModelId);
		logger.debug("Security type=>" + dataSecurityDTO.getType());
		// NONE removes any stored row-level security. Every other type replaces it with a freshly
		// built RowLevelSecurity.
		if ("NONE".equals(dataSecurityDTO.getType())) {
			if (logicalModel.getChildProperties().containsKey("rls")) {
				logicalModel.getChildProperties().remove("rls");
			}
		} else {
			RowLevelSecurity rls = new RowLevelSecurity();
			if ("ROLEBASED".equals(dataSecurityDTO.getType())) {
				rls.setType(RowLevelSecurity.Type.ROLEBASED);
				Map<SecurityOwner, String> roleBasedConstraintMap = new HashMap<>();
				List<RoleBasedConstraintsDTO> roleConstraints = dataSecurityDTO.getRoleConstraints();
				// Constraints are keyed by owner type and name, so a later entry for the same
				// owner replaces an earlier one. An unknown owner type makes valueOf throw.
				for (RoleBasedConstraintsDTO roleBasedConstraintsDTO : roleConstraints) {
					roleBasedConstraintMap.put(
							new SecurityOwner(SecurityOwner.OwnerType.valueOf(roleBasedConstraintsDTO.getType()),
									roleBasedConstraintsDTO.getName()),
							roleBasedConstraintsDTO.getFormula());
				}
				rls.setRoleBasedConstraintMap(roleBasedConstraintMap);
				logger.debug("Role based constraint is set");
			} else if ("GLOBAL".equals(dataSecurityDTO.getType())) {
				rls.setType(RowLevelSecurity.Type.GLOBAL);
				rls.setGlobalConstraint(dataSecurityDTO.getGlobalConstraint());
				logger.debug("Global constraint is set");
			} else if ("INIT_BLOCK".equals(dataSecurityDTO.getType())) {
				rls.setType(RowLevelSecurity.Type.INIT_BLOCK);
				rls.setInitilaizationBlock(dataSecurityDTO.getInitializationBlock());
				logger.debug("Global constraint is set");
			}
			logicalModel.getChildProperties().put("rls", rls);
		}
		metaObjectRepository.save(logicalModel);
	}

	@Transactional
	public Folder saveFolder(Long folderId, String folderName, String folderDescription) {
		Folder folder = null;
		// A null or negative id creates a new folder, while zero or above loads an existing one.
		if (folderId != null && folderId >= 0) {
			folder = (Folder) metaObjectRepository.getOne(folderId);

		} else {
			folder = new Folder();
		}
		folder.setDefaultLocaleName("Test Folder");
		folder.setDefaultLocaleDescription("Test Folder Desc");
		folder = metaObjectRepository.save(folder);
		return folder;
	}
	private Report convertToReport(ClientReport clientReport, boolean saveAs) {
		if (clientReport == null) {
			return null;
		}
		Long businessObjectId = clientReport.getClientQueryModel().getBusinessObjectId();
		// The query model's business object id wins, and the report-level id is used only when
		// that one is null or not positive.
		if (businessObjectId == null || businessObjectId <= 0) {
			businessObjectId = clientReport.getBusinessObjectId();
		}
		logger.debug("Report Id :{}, Business Object Id :{}", clientReport.getReportId(), businessObjectId);
		Report report = null;
		// Save-as always builds a new Report, even when the client sends an existing report id.
		boolean newReport = saveAs || clientReport.getReportId() == null || clientReport.getReportId() <= 0;
		if (newReport) {
			Long parentId = clientReport.getFolderId();
			IMetaObject parent = parentId != null ? metaObjectRepository.getOne(parentId) : null;
			report = new Report(parent);
			// A positive base report id overrides the parent meta object that the folder
			// constructor set.
			if(clientReport.getBaseReportId() != null && clientReport.getBaseReportId() >0) {
				IMetaObject baseReport = metaObjectRepository.getOne(clientReport.getBaseReportId());
				report.setParentMetaObject(baseReport);
			}
		} else {
			report = (Report) metaObjectRepository.getOne(clientReport.getReportId());
		}

		if (businessObjectId != null) {
			Category businessObject = (Category) metaObjectRepository.getOne(businessObjectId);
			report.setBusinessObject(businessObject);
		}

		List<ConditionalFormat> conditionFormatRules = clientReport.getConidtionalFormats();
		
		Map<String, Object> reportProps = clientReport.getProperties();

		report.setDefaultLocaleName(clientReport.getName());
		report.setDefaultLocaleDescription(clientReport.getDescription());
		report.setReportType(clientReport.getReportType());
		report.setReportConfigType(clientReport.getConfigType());
		report.setReportResultType(clientReport.getResultType());
		report.setWidgetProperties(reportProps.get("widgetProperties"));
		report.setQuerySettings(clientReport.getClientQueryModel().getQuerySettings());
		report.setScheduleQuerySettings(clientReport.getClientQueryModel().getScheduleQuerySettings());
		report.setPublisherBand(clientReport.getPublisherBand());
		report.setScriptBean(clientReport.getScriptBean());
		// Constraint layout group
		report.setProperty("constraintGroup", clientReport.getConstraintGroup());
		report.setProperty("cfrules", conditionFormatRules);

		// The pre-execute block is written only when non-null. Otherwise a stored value on an
		// existing report is left as it was.
		if (reportProps.containsKey("PRE_EXECUTE_BLOCK") && reportProps.get("PRE_EXECUTE_BLOCK") != null) {
			String preExecuteBlock = (String) reportProps.get("PRE_EXECUTE_BLOCK");
			report.setProperty("PRE_EXECUTE_BLOCK", preExecuteBlock);
		}

		List<Drilldown> drilldowns = clientReport.getDrilldowns();
		report.setProperty("drilldowns", drilldowns);

		List<ClientSelection> selections = clientReport.getClientQueryModel().getSelections();

		List<ReportColumn> columns = new ArrayList<ReportColumn>();
		int i = 0;
		for (ClientSelection clientSelection : selections) {
			Long colId = clientSelection.getReportColumnId();
			ReportColumn col = null;
			// An existing column is reused only when the report keeps its id. On a new report or
			// save-as, a fresh column is built, and any old id is used only to copy its child
			// properties.
			if (colId != null && colId > 0 && !newReport) {
				col = (ReportColumn) metaObjectRepository.getOne(colId);
			} else {
				col = new ReportColumn(report);
				if (colId != null && colId > 0) {
					ReportColumn oldCol = (ReportColumn) metaObjectRepository.getOne(colId);
					if (oldCol != null) {
						// Retain inner report properties
						col.setChildProperties(oldCol.getChildProperties());
					}
				}
				if (clientSelection.getLogicalColumnId() != null) {
					col.setLogicalColumn(
							(LogicalColumn) metaObjectRepository.getOne(clientSelection.getLogicalColumnId()));
				}
				if (clientSelection.getCategoryId() != null) {
					col.setCategory((Category) metaObjectRepository.getOne(clientSelection.getCategoryId()));
				}
				if (clientSelection.getFormula() != null) {
					col.setDefaultLocaleName(clientSelection.getName());
				}
			}
			logger.debug("Aggregation code=>{}", clientSelection.getAggregation());
			// Aggregation and dimension names are upper-cased before valueOf, and an unknown name
			// throws IllegalArgumentException.
			col.setAggregationType(AggregationType.valueOf(clientSelection.getAggregation().toUpperCase()));
			col.setDimensionType(DimensionType.valueOf(clientSelection.getDimension().toUpperCase()));
			col.setExpression(clientSelection.getFormula());

			if (StringUtils.isNotBlank(clientSelection.getFormula()) && clientSelection.getLogicalColumnId() == null) {
				col.setName(new LocalizedString("en", clientSelection.getName()));
				col.setDescription(new LocalizedString("en", clientSelection.getName()));
				logger.debug("Formula=>{}, Converted formula=>{}", clientSelection.getProperties().get("uiFormula"),
						clientSelection.getFormula());
				col.setProperty("uiFormula", clientSelection.getProperties().get("uiFormula"));
				col.setProperty("font", clientSelection.getProperties().get("font"));
				col.setProperty("fmt", clientSelection.getProperties().get("fmt"));
				// The datatype property may arrive as a DataType or as its name string.
				if (clientSelection.getProperties().get("datatype") instanceof DataType) {
					col.setDataType((DataType) clientSelection.getProperties().get("datatype"));
				} else {
					col.setDataType(DataType.valueOf((String) clientSelection.getProperties().get("datatype")));
				}
			}
			i++;
			// Column order is 1-based and follows the selection order.
			col.setColumnOrder(i);
			columns.add(col);
		}

		// Setup sort columns
		List<ClientOrder> orders = clientReport.getClientQueryModel().getOrders();
		int k = 0;
		
		// Clear all sort orders
		for (Iterator<ReportColumn> coliterator = columns.iterator(); coliterator.hasNext();) {
			ReportColumn column = coliterator.next();
			column.clearSortOrder();
		}
		
		for (Iterator<ClientOrder> iterator = orders.iterator(); iterator.hasNext();) {
			ClientOrder clientOrder = iterator.next();
			// Each order is applied to the first column it matches, either by category, logical
			// column and dimension, or by expression and dimension. Orders that match no column
			// are dropped.
			inner: for (Iterator<ReportColumn> coliterator = columns.iterator(); coliterator.hasNext();) {
				ReportColumn column = coliterator.next();
				if (column.getCategory() != null && 
					clientOrder.getClientSelection().getCategoryId() != null &&
					clientOrder.getClientSelection().getLogicalColumnId() != null &&
					column.getCategory().getId().longValue() == clientOrder.getClientSelection().getCategoryId().longValue() &&
					column.getLogicalColumn().getId().longValue() == clientOrder.getClientSelection().getLogicalColumnId().longValue() &&
					column.getDimensionType().toString().equalsIgnoreCase(clientOrder.getClientSelection().getDimension().toString())) {
					
					// Check and update column sort orders
					try {
						// A non-Integer "scord" throws ClassCastException, which is swallowed: the
						// sort column order stays cleared, but the sort type below is still set.
						Object scord = clientOrder.getClientSelection().getChildProperties().get("scord");
						if (scord != null) {
							column.setSortColumnOrder((Integer) scord);
						}
					} catch (Exception e) {}
					column.setSortType(ReportColumn.SortType.valueOf(clientOrder.getType()));
					break inner;
				} else if (StringUtils.isNotBlank(column.getExpression()) && 
						   column.getExpression().equalsIgnoreCase(clientOrder.getClientSelection().getFormula()) &&
						   column.getDimensionType().toString().equalsIgnoreCase(clientOrder.getClientSelection().getDimension().toString())) {
					// Check and update column sort orders
					try {
						Object scord = clientOrder.getClientSelection().getChildProperties().get("scord");
						if (scord != null) {
							column.setSortColumnOrder((Integer) scord);
						}
					} catch (Exception e) {}
					column.setSortType(ReportColumn.SortType.valueOf(clientOrder.getType()));
					break inner;
				}
			}
		}
		report.setColumns(columns);

		List<ReportCondition> reportConditions = new ArrayList<ReportCondition>();
		int j = 0;
		List<ClientConstraint> constraints = clientReport.getClientQueryModel().getConstraints();

		for (Iterator<ClientConstraint> iterator = constraints.iterator(); iterator.hasNext();) {
			ClientConstraint clientConstraint = (ClientConstraint) iterator.next();
			String objectKey = clientConstraint.getConstraintKey();
			ReportCondition condition = null;
			// Existing conditions are found by constraint key only when the report keeps its id.
			// Otherwise, and when no match is found, a new condition is created.
			if (!newReport && StringUtils.isNotBlank(objectKey)) {
				condition = (ReportCondition) metaObjectRepository.findByObjectKey(objectKey);
			}
			if (condition == null) {
				condition = new ReportCondition(report);
			}
			condition.setParent(report);
			condition.setValueType(clientConstraint.getValueType());
			condition.setConstraintKey(clientConstraint.getConstraintKey());
			// Every condition gets a new ReportColumn with dimension CONDITION, even when the
			// condition itself is reused.
			ReportColumn col = new ReportColumn(condition);

			if (clientConstraint.getClientSelection().getCategoryId() != null) {
				col.setCategory(
						(Category) metaObjectRepository.getOne(clientConstraint.getClientSelection().getCategoryId()));
			}
			if (clientConstraint.getClientSelection().getLogicalColumnId() != null) {
				LogicalColumn logicalColumn = (LogicalColumn) metaObjectRepository
						.getOne(clientConstraint.getClientSelection().getLogicalColumnId());
				col.setLogicalColumn(logicalColumn);
				col.setDefaultLocaleName(logicalColumn.getDefaultLocaleName());
				condition.setDefaultLocaleName(logicalColumn.getDefaultLocaleName());
			} else {
				col.setName(new LocalizedString("en", clientConstraint.getClientSelection().getName()));
				col.setDescription(new LocalizedString("en", clientConstraint.getClientSelection().getName()));
				col.setDataType(DataType
						.valueOf((String) clientConstraint.getClientSelection().getProperties().get("datatype")));
			}
			col.setExpression(clientConstraint.getClientSelection().getFormula());
			// Unlike selections, the aggregation name is passed to valueOf without upper-casing.
			col.setAggregationType(AggregationType.valueOf(clientConstraint.getClientSelection().getAggregation()));
			col.setDimensionType(DimensionType.CONDITION);
			condition.setReportColumn(col);
			// Combination type defaults to AND when the client sends none.
			if (clientConstraint.getCombinationType() != null) {
				condition.setCombinationType(CombinationType.valueOf(clientConstraint.getCombinationType()));
			} else {
				condition.setCombinationType(CombinationType.AND);
			}
			condition.setFormula(clientConstraint.getExpression());
			condition.setOperator(clientConstraint.getOperator());
			condition.setValue(clientConstraint.getValue());
			condition.setValues(
					clientConstraint.getValues() != null ? clientConstraint.getValues().toArray() : null);
			condition.setValueObject(clientConstraint.getValueObject());
			if(CollectionUtils.isNotEmpty(clientConstraint.getValueObjects())){
				ValueObject[] values = new ValueObject[clientConstraint.getValueObjects().size()];
				int mmm = 0;
				for(ValueObject valueObject : clientConstraint.getValueObjects()){
					values[mmm++] = valueObject;
				}
				condition.setValueObjects(values);
			}
			condition.setIgnoreCase(clientConstraint.getIgnoreCase());
			condition.setIncludeTime(clientConstraint.getIncludeTime());
			j++;
			condition.setConditionOrder(j);
			reportConditions.add(condition);
		}
		report.setConditions(reportConditions);

		List<ReportParameter> reportParameters = new ArrayList<ReportParameter>();
		int ss = 0;
		List<ClientParameter> params = clientReport.getClientQueryModel().getParameters();
		// A null parameter list gives the report an empty parameter list. Parameter order is
		// 1-based.
		if (params != null) {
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
				param.setProperty("AVOID_LIST_SEARCH", clientParameter.getAvoidListSearch());
				ss++;
				param.setParameterOrder(ss);
				reportParameters.add(param);
			}
		}
		report.setParameters(reportParameters);
		return report;
	}

	public ClientReport getReport(Long reportId) {
		Report report = (Report) metaObjectRepository.getOne(reportId);
		return convertToClientReport(report);
	}

	@Transactional
	public Report saveReport(ClientReport clientReport, boolean saveAs, Long oldReportId) {
		boolean newReport = saveAs || clientReport.getReportId() == null || clientReport.getReportId() <= 0;
		// Only the name and description of the stored report are captured here, before
		// convertToReport overwrites them on the same loaded entity. This copy is the "before"
		// state in the update audit entry.
		Report oldReport = new Report();
		if(!newReport){
			Report report = (Report) metaObjectRepository.getOne(clientReport.getReportId());
			oldReport.setDefaultLocaleName(report.getName().getDefaultLocaleString());
			oldReport.setDefaultLocaleDescription(report.getDescription().getDefaultLocaleString());
		}
		
		Report report = convertToReport(clientReport, saveAs);
		
		// Collect calc column references
		retainCalculationColumnReferences(clientReport, report);
		
		// Note current version
		report.setProperty("VERSION", 92);
		// The first save happens before references are resolved, so the object keys read by
		// reloadAndSaveCalculationColumnReferences come from the saved columns. The second save
		// stores the resolved keys.
		report = metaObjectRepository.save(report);
		
		// Save calculation column references
		reloadAndSaveCalculationColumnReferences(report);
		report = metaObjectRepository.save(report);
		
		try {
			List<PropertiesNodeDTO> nodes = clientReport.getChangedNodes();
			if(nodes != null){
				for (PropertiesNodeDTO propertiesNodeDTO : nodes) {
					// Only the first node of type 13 is re-pointed to the saved report id, so that
					// updateChangedProperties targets this report, which matters after save-as. A
					// failure here is logged and does not stop the save.
					if(propertiesNodeDTO.getNodeType()!=null && propertiesNodeDTO.getNodeType().intValue() == 13){ //Report node type is 13
						propertiesNodeDTO.setId(report.getId());	
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error when changing report node id to saved one", e);
		}
		updateChangedProperties(clientReport.getChangedNodes(), clientReport.getRemovedAttributes(), clientReport, report);
		
		// On save-as, every template of the old report is copied onto the new report as a new
		// Template row.
		if (saveAs && oldReportId != null) {
			List<Template> templates = templateRepository.findAllByReportId(oldReportId);
			List<Template> newTemplates = new ArrayList<>();
			for (Template temp : templates) {
				Template template = new Template();
				template.setName(temp.getName());
				template.setDescription(temp.getDescription());
				template.setType(TemplateType.valueOf(temp.getType()));
				template.setFileName(temp.getFileName());
				template.setFileContents(temp.getFileContents());
				template.setReport(report);
				newTemplates.add(template);
			}
			if (CollectionUtils.isNotEmpty(newTemplates)) {
				templateRepository.saveAll(newTemplates);
			}
		}
		
		// Apply the constraint group when one is set
		if(clientReport.getConstraintGroup() != null){
			modifyContraintGroup(clientReport,report);
			report.setProperty("constraintGroup", clientReport.getConstraintGroup());
			report = metaObjectRepository.save(report);
		}		
		
		// Copy over insights data
		if (saveAs && oldReportId != null && report.getReportType().equals("oper")) {
			copyOldReportInsights(report, oldReportId);
		}
		
		// Audit entry creation
		if (newReport) {
			final EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "report created",
					AuditChangeType.INSERT, null, report).getContext();
			final AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);
		} else {
			final EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "report updated",
					AuditChangeType.UPDATE, oldReport, report).getContext();
			final AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);
		}
		
		return report;
	}
	
	/**
	 * Turns each REF_CALC_COL_ID, a 0-based index into report.getColumns(), into the referenced
	 * column's object key. For example, an id of 2 stores the third column's key. The id is always
	 * removed afterwards, and a stale key is removed when no id is set. Any exception is logged
	 * and stops the pass, which can leave later columns unresolved.
	 */
	private void reloadAndSaveCalculationColumnReferences(Report report) {
		try {
			List<ReportColumn> columns = report.getColumns();
			List<ReportCondition> conditions = report.getConditions();
			
			// Get and set REF_CALC_COL_KEY values
			for (ReportColumn reportColumn : columns) {
				if (reportColumn.getProperty("REF_CALC_COL_ID") != null) {
					ReportColumn calcColumn = columns.get((Integer) reportColumn.getProperty("REF_CALC_COL_ID"));
					reportColumn.setProperty("REF_CALC_COL_KEY", calcColumn.getObjectKey());
				} else {
					reportColumn.removeChildProperty("REF_CALC_COL_KEY");
				}
				reportColumn.removeChildProperty("REF_CALC_COL_ID");
			}
			
			// Get and set REF_CALC_COL_KEY values
			for (ReportCondition condition : conditions) {
				ReportColumn reportColumn = condition.getReportColumn();
				if (reportColumn.getProperty("REF_CALC_COL_ID") != null) {
					ReportColumn calcColumn = columns.get((Integer) reportColumn.getProperty("REF_CALC_COL_ID"));
					reportColumn.setProperty("REF_CALC_COL_KEY", calcColumn.getObjectKey());
				} else {
					reportColumn.removeChildProperty("REF_CALC_COL_KEY");
				}
				reportColumn.removeChildProperty("REF_CALC_COL_ID");
			}
		} catch (Exception e) {
			logger.error("Error when saving calculation column references.", e);
		}
	}

}
