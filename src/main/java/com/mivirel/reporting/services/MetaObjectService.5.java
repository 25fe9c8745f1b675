package com.mivirel.reporting.services;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.domain.metaobjects.report.ReportCondition;
import com.mivirel.reporting.domain.metaobjects.report.ReportParameter;
import com.mivirel.reporting.dto.CustomWidgetDTO;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientOrder;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.ConstraintGroup;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.repositories.CustomWidgetRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Converts between stored Report meta objects and the ClientReport model, and keeps calculation
 * references, constraint keys and insights in step between them.
 */
@Service
public class MetaObjectService {

    private final Logger                 logger               = LoggerFactory.getLogger(MetaObjectService.class);

    @Autowired
    private MetaObjectRepository         metaObjectRepository;

    @Autowired
    private CustomWidgetRepository       customWidgetRepository;
    
    /**
     * Rewrites each column's calculation reference to the position of the calculation among the
     * client's selections. This relies on selections lining up one-to-one by index with
     * report.getColumns(), and constraints lining up with report.getConditions(); a shorter report
     * list throws IndexOutOfBoundsException.
     */
    private void retainCalculationColumnReferences(ClientReport clientReport, Report report) {
        Map<Long, Integer> map = new HashMap<>();
        List<ClientSelection> clientSelections = clientReport.getClientQueryModel().getSelections();
        List<ClientConstraint> clientConstraints = clientReport.getClientQueryModel().getConstraints();
        Integer index = 0;
        for (ClientSelection clientSelection : clientSelections) {
            if ("CALCULATION".equalsIgnoreCase(clientSelection.getDimension())) {
                // The key is the calculation's report column id and the value is its index among
                // all selections, not just calculations. Example: selections [Region, Calc with id
                // 42, Sales referencing 42] give {42 -> 1}, so Sales gets REF_CALC_COL_ID 1.
                map.put(clientSelection.getReportColumnId(), index);
            }
            index++;
        }
        List<ReportColumn> reportColumns = report.getColumns();
        List<ReportCondition> reportConditions = report.getConditions();
        int ind = 0;
        for (ClientSelection clientSelection : clientSelections) {
            if (!"CALCULATION".equalsIgnoreCase(clientSelection.getDimension())) {
                if (clientSelection.getReferenceColumnId() != null) {
                    // The index advances for calculation selections too, so it stays aligned with
                    // the column list.
                    ReportColumn reportColumn = reportColumns.get(ind);
                    if (map.containsKey(clientSelection.getReferenceColumnId())) {
                        reportColumn.setProperty("REF_CALC_COL_ID", map.get(clientSelection.getReferenceColumnId()));
                    } else {
                        // The referenced calculation is not in this request, so both the id and
                        // the key are cleared.
                        reportColumn.removeChildProperty("REF_CALC_COL_ID");
                        reportColumn.removeChildProperty("REF_CALC_COL_KEY");
                    }
                }
            }
            ind++;
        }
        ind = 0;
        for (ClientConstraint clientConstraint : clientConstraints) {
            ClientSelection clientSelection = clientConstraint.getClientSelection();
            // This is read before the null check, so every constraint needs a matching condition
            // even when it has no selection.
            ReportColumn reportColumn = reportConditions.get(ind).getReportColumn();
            if (clientSelection != null) {
                if (clientSelection.getReferenceColumnId() != null) {
                    if (map.containsKey(clientSelection.getReferenceColumnId())) {
                        reportColumn.setProperty("REF_CALC_COL_ID", map.get(clientSelection.getReferenceColumnId()));
                    } else {
                        reportColumn.removeChildProperty("REF_CALC_COL_ID");
                        reportColumn.removeChildProperty("REF_CALC_COL_KEY");
                    }
                }
            }
            ind++;
        }
    }

    /**
     * Copies the insights of oldReportId onto report as new records. Only ids of 0 or more are
     * looked up, so null or -1 copies nothing. Each object found is cast to Report.
     */
    private void copyOldReportInsights(Report report, Long oldReportId) {
        List<MetaObject> interimList = new ArrayList<MetaObject>();
        List<MetaObject> newInsights = new ArrayList<MetaObject>();
        if (oldReportId != null && oldReportId > -1l) {
            interimList = metaObjectRepository.findReportAngles(oldReportId);
        }
        for (MetaObject temp : interimList) {
            // convertToClientReport drops CALCULATION and ALT selections, so the copies are built
            // without them.
            ClientReport clientReport = this.convertToClientReport((Report) temp);
            clientReport.setBaseReportId(report.getId());
            // Reset report Id so new report will be created.
            clientReport.setReportId(-1l);
            Report insight = this.convertToReport(clientReport, false);
            newInsights.add(insight);
        }
        // Skips the save when nothing was found.
        if (CollectionUtils.isNotEmpty(newInsights)) {
            metaObjectRepository.saveAll(newInsights);
        }
    }

    /**
     * Renames keys in the client's constraint group wherever a condition's stored constraint key
     * differs from its object key, so the group refers to the keys the conditions now hold.
     */
    private void modifyContraintGroup(ClientReport clientReport, Report report) {
        List<ReportCondition> reportConditions = report.getConditions();

        for (ReportCondition reportCondition : reportConditions) {
            if (!reportCondition.getObjectKey().equals(reportCondition.getConstraintKey())) {
                clientReport.getConstraintGroup().modifyKey(reportCondition.getConstraintKey(), reportCondition.getObjectKey());
            }
        }
    }

    // Converts a report for view.
    public ClientReport convertToClientReport(Report report) {
        ClientReport clientReport = convertToClientReportForEdit(report);

        // Create a local pointer to query model.
        ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();

        // Dimensions are upper-cased in convertToClientReportForEdit, so the exact "CALCULATION"
        // match holds. "ALT" is a substring test, so any dimension containing those letters is
        // dropped.
        Predicate<ClientSelection> predicate = item -> !item.getDimension().equals("CALCULATION")
                && item.getDimension().indexOf("ALT") == -1;
        // Keep columns that are neither calculation nor ALT columns
        clientQueryModel.setSelections(clientQueryModel.getSelections().stream().filter(predicate).collect(Collectors.toList()));
        return clientReport;

    }

    /**
     * Builds the full client model, including calculation and ALT selections. CONDITION columns
     * are not turned into selections; they come back through the conditions. A business object's
     * parent is cast to LogicalModel.
     */
    public ClientReport convertToClientReportForEdit(Report report) {

        ClientQueryModel clientQueryModel = new ClientQueryModel();
        Domain domain = null;
        LogicalModel logicalModel = null;
        Category businessObject = report.getBusinessObject();
        if (businessObject != null) {
            clientQueryModel.setBusinessObjectId(businessObject.getId());
            logicalModel = (LogicalModel) businessObject.getParent();
            domain = logicalModel.getDomain();
            clientQueryModel.setDomainId(domain.getId());
        }
        clientQueryModel.setQuerySettings(report.getQuerySettings());
        clientQueryModel.setScheduleQuerySettings(report.getScheduleQuerySettings());
        clientQueryModel.setReportId(report.getId());
        clientQueryModel.setReportType(report.getReportType());
        clientQueryModel.setProperties(report.getProperties());
        clientQueryModel.getExtraParams().put("PRE_EXECUTE_BLOCK", report.getProperty("PRE_EXECUTE_BLOCK"));
        clientQueryModel.setScriptBean(report.getScriptBean());
        List<ReportColumn> columns = report.getColumns();
        for (ReportColumn reportColumn : columns) {
            if (reportColumn.getDimensionType() != DimensionType.CONDITION) {
                ClientSelection clientSelection = new ClientSelection();
                clientSelection.setReportColumnId(reportColumn.getId());
                // Selection columns must carry an aggregation type; only condition columns below
                // fall back to "NONE".
                clientSelection.setAggregation(reportColumn.getAggregationType().getCode().toUpperCase());
                clientSelection.setName(reportColumn.getDefaultLocaleName());
                clientSelection.setDescription(reportColumn.getDefaultLocaleDescription());
                clientSelection.setDimension(reportColumn.getDimensionType().toString().toUpperCase());
                if (reportColumn.getCategory() != null) {
                    clientSelection.setCategoryId(reportColumn.getCategory().getId());
                    clientSelection.setCategoryName(reportColumn.getCategory().getDefaultLocaleName());
                }
                if (reportColumn.getLogicalColumn() != null) {
                    clientSelection.setLogicalColumnId(reportColumn.getLogicalColumn().getId());
                }
                clientSelection.setFormula(reportColumn.getExpression());
                clientSelection.setProperties(reportColumn.getProperties());
                Map<String, Object> childProperties = reportColumn.getChildProperties();
                clientSelection.setChildProperties(childProperties);
                if (reportColumn.getLogicalColumn() != null) {
                    clientSelection.setPreviousProperties(reportColumn.getLogicalColumn().getProperties());
                }
                // Resolves the stored object key to the id of the matching column in this report.
                // If several match, the last one wins; with no match the reference stays unset.
                if (reportColumn.getProperty("REF_CALC_COL_KEY") != null) {
                    for (ReportColumn rc : columns) {
                        if (rc.getObjectKey().equals(reportColumn.getProperty("REF_CALC_COL_KEY"))) {
                            clientSelection.setReferenceColumnId(rc.getId());
                        }
                    }
                }
                clientQueryModel.getSelections().add(clientSelection);
                if (reportColumn.getSortType() != null) {
                    // The column order is used as an insert position while it fits within the
                    // orders gathered so far; otherwise the order is appended. Example: with two
                    // orders gathered, columnOrder 1 goes between them and columnOrder 5 goes to
                    // the end.
                    if (reportColumn.getColumnOrder() <= clientQueryModel.getOrders().size()) {
                        clientQueryModel.getOrders().add(reportColumn.getColumnOrder(), new ClientOrder(clientSelection, reportColumn.getSortType().toString()));
                    } else {
                        clientQueryModel.getOrders().add(new ClientOrder(clientSelection, reportColumn.getSortType().toString()));
                    }
                }                
            }
        }

        List<ReportCondition> conditions = report.getConditions();
        for (ReportCondition reportCondition : conditions) {
            ClientConstraint clientConstraint = new ClientConstraint();
            clientConstraint.setCombinationType(reportCondition.getCombinationType().toString());
            clientConstraint.setOperator(reportCondition.getOperator());
            // A null or empty array leaves the constraint's list as ClientConstraint sets it.
            if (reportCondition.getValues() != null && reportCondition.getValues().length > 0) {
                clientConstraint.setValues(Arrays.asList(reportCondition.getValues()));
            }
            clientConstraint.setValue(reportCondition.getValue());
            if (reportCondition.getValueObjects() != null && reportCondition.getValueObjects().length > 0) {
                clientConstraint.setValueObjects(Arrays.asList(reportCondition.getValueObjects()));
            }
            clientConstraint.setValueObject(reportCondition.getValueObject());
            clientConstraint.setValueType(reportCondition.getValueType());
            // This is overwritten by the column expression when the condition has a column.
            clientConstraint.setExpression(reportCondition.getFormula());
            clientConstraint.setIgnoreCase(reportCondition.getIgnoreCase());
            clientConstraint.setIncludeTime(reportCondition.getIncludeTime());
            clientConstraint.setConstraintKey(reportCondition.getObjectKey());
            ReportColumn reportColumn = reportCondition.getReportColumn();
            if (reportColumn != null) {
                ClientSelection clientSelection = new ClientSelection();
                clientSelection.setAggregation(reportColumn.getAggregationType() != null ? reportColumn.getAggregationType().getCode().toUpperCase() : "NONE");
                clientSelection.setName(reportColumn.getDefaultLocaleName());
                clientSelection.setDescription(reportColumn.getDefaultLocaleDescription());
                clientSelection.setDimension(reportColumn.getDimensionType().toString().toUpperCase());
                if (reportColumn.getCategory() != null) {
                    clientSelection.setCategoryId(reportColumn.getCategory().getId());
                }
                if (reportColumn.getLogicalColumn() != null) {
                    clientSelection.setLogicalColumnId(reportColumn.getLogicalColumn().getId());
                }
                clientSelection.setFormula(reportColumn.getExpression());
                clientSelection.setProperties(reportColumn.getProperties());
                clientConstraint.setClientSelection(clientSelection);
                clientConstraint.setExpression(reportColumn.getExpression());
                if (reportColumn.getProperty("REF_CALC_COL_KEY") != null) {
                    for (ReportColumn rc : columns) {
                        if (rc.getObjectKey().equals(reportColumn.getProperty("REF_CALC_COL_KEY"))) {
                            clientSelection.setReferenceColumnId(rc.getId());
                        }
                    }
                }
            } else {
                clientConstraint.setExpression(reportCondition.getFormula());
            }
            clientQueryModel.getConstraints().add(clientConstraint);

        }
        clientQueryModel.setConstraintGroup((ConstraintGroup) report.getProperty("constraintGroup"));
        List<ReportParameter> parameters = report.getParameters();
        for (ReportParameter reportParameter : parameters) {
            ClientParameter clientParam = new ClientParameter(reportParameter.getParamName(), reportParameter.getParamType(), reportParameter.getDefaultValue());
            clientParam.setComponentType(reportParameter.getComponentType());
            clientParam.setRequired(reportParameter.getRequired());
            clientParam.setDefaultValues(reportParameter.getDefaultValuesList());
            clientParam.setStaticValues(reportParameter.getStaticValuesList());
            clientParam.setLabel(reportParameter.getDefaultLocaleName());
            clientParam.setQueryModel(reportParameter.getQueryModel());
            // Missing flags default to false. A stored value must be a Boolean or the cast throws
            // ClassCastException.
            clientParam.setNoFilter(reportParameter.getProperties().get("NO_FILTER") != null ? (Boolean) reportParameter.getProperties().get("NO_FILTER") : Boolean.FALSE);
            clientParam.setIncludeTime(reportParameter.getProperties().get("INCLUDE_TIME") != null ? (Boolean) reportParameter.getProperties().get("INCLUDE_TIME") : Boolean.FALSE);
            clientParam.setAvoidListSearch(reportParameter.getProperties().get("AVOID_LIST_SEARCH") != null ? (Boolean) reportParameter.getProperties().get("AVOID_LIST_SEARCH") : Boolean.FALSE);
            clientQueryModel.getParameters().add(clientParam);
        }

        ClientReport modifiedClientReport = new ClientReport(clientQueryModel);
        modifiedClientReport.setReportId(report.getId());
        modifiedClientReport.setReportKey(report.getObjectKey());
        // Reports with a parent meta object always get boSecurity true; others take it from their
        // business object, and with neither it stays unset.
        if (report.getParentMetaObject() != null) {
        	modifiedClientReport.setBoSecurity(true);
        } else if(businessObject != null) {
        	modifiedClientReport.setBoSecurity(getBusinessObjectSecurity(businessObject));
        }
        // The folder id is set only for reports without a parent meta object.
        if (report.getParentMetaObject() == null && report.getParent() != null) {
            modifiedClientReport.setFolderId(report.getFolder().getId());
        }
        modifiedClientReport.setName(report.getDefaultLocaleName());
        modifiedClientReport.setDescription(report.getDefaultLocaleDescription());
        modifiedClientReport.setReportType(report.getReportType());
        modifiedClientReport.setConfigType(report.getReportConfigType());
        modifiedClientReport.setResultType(report.getReportResultType());
        modifiedClientReport.setProperties(report.getProperties());
        modifiedClientReport.setCreatedBy(report.getCreatedBy());
        modifiedClientReport.setLastUpdatedBy(report.getLastModifiedBy());
        modifiedClientReport.setCreationDate(report.getCreatedDate());
        modifiedClientReport.setLastUpdateDate(report.getLastModifiedDate());
        modifiedClientReport.setPublisherBand(report.getPublisherBand());
        modifiedClientReport.setScriptBean(report.getScriptBean());
        if (domain != null) {
            modifiedClientReport.setDomainId(domain.getId());
            modifiedClientReport.setDomainName(domain.getDefaultLocaleName());
            modifiedClientReport.setDomainType(domain.getDomainType().getCode().toLowerCase());
            modifiedClientReport.setDomainKey(domain.getObjectKey());
        }
        if (logicalModel != null) {
            modifiedClientReport.setLogicalModelId(logicalModel.getId());
            modifiedClientReport.setLogicalModelName(logicalModel.getDefaultLocaleName());
            Map<String, Object> props = logicalModel.getProperties();
            props.put("qen", logicalModel.getQueryExecName());
            props.put("gllov",logicalModel.getProperty("gllov"));
            modifiedClientReport.setLogicalModelProperties(props);
        }
        try {
            // A numeric report type is read as a custom widget id. isNumeric rejects empty, signed
            // and decimal text, but a run of digits beyond the long range, such as 20 digits,
            // still throws NumberFormatException, which is logged and leaves the widget unset.
            if (StringUtils.isNumeric(report.getReportType())) {
                CustomWidgetDTO customWidgetDTO = customWidgetRepository.findWidgetById(Long.parseLong(report.getReportType()));
                modifiedClientReport.setCustomWidgetDTO(customWidgetDTO);
            }
        } catch (NumberFormatException e) {
            logger.debug("Error when loading custom widget record.");
            logger.error("Error when loading custom widget", e);
        }
        if(businessObject != null) {
        	modifiedClientReport.setBusinessObjectId(businessObject.getId());
        	modifiedClientReport.setBusinessObjectName(businessObject.getDefaultLocaleName());
        }
        modifiedClientReport.setProperties(report.getProperties());
        modifiedClientReport.setConstraintGroup((ConstraintGroup) report.getProperty("constraintGroup"));
        if(report.getParentMetaObject() != null) {
        	modifiedClientReport.setBaseReportId(report.getParentMetaObject().getId());
        }

        return modifiedClientReport;
    }

    /**
     * Builds filters from the base report's conditions with value type 3, pairing the n-th such
     * condition with the n-th parameter by position. Example: conditions [type 1, type 3, type 3]
     * and parameters [p0, p1] yield (second condition, p0) and (third condition, p1). Fewer
     * parameters than such conditions throws IndexOutOfBoundsException.
     */
    public List<LogicalModelFilter> getBaseReportFilters(Report baseReport) {
        logger.debug("Adding base report filters to angle definition.");
        List<LogicalModelFilter> logicalModelFilters = new ArrayList<LogicalModelFilter>();
        List<ClientParameter> clientParameters = new ArrayList<ClientParameter>();

        List<ReportParameter> parameters = baseReport.getParameters();
        for (ReportParameter reportParameter : parameters) {
            ClientParameter clientParam = new ClientParameter(reportParameter.getParamName(), reportParameter.getParamType(), reportParameter.getDefaultValue());
            clientParam.setComponentType(reportParameter.getComponentType());
            clientParam.setRequired(reportParameter.getRequired());
            clientParam.setDefaultValues(reportParameter.getDefaultValuesList());
            clientParam.setStaticValues(reportParameter.getStaticValuesList());
            clientParam.setLabel(reportParameter.getDefaultLocaleName());
            clientParam.setQueryModel(reportParameter.getQueryModel());
            clientParam.setNoFilter(reportParameter.getProperties().get("NO_FILTER") != null ? (Boolean) reportParameter.getProperties().get("NO_FILTER") : Boolean.FALSE);
            clientParameters.add(clientParam);
        }

        int i = 0;
        List<ReportCondition> conditions = baseReport.getConditions();
        for (ReportCondition reportCondition : conditions) {
            if (reportCondition.getValueType() == 3) {
                ClientConstraint clientConstraint = new ClientConstraint();
                clientConstraint.setCombinationType(reportCondition.getCombinationType().toString());
                clientConstraint.setOperator(reportCondition.getOperator());
                if (reportCondition.getValues() != null && reportCondition.getValues().length > 0) {
                    clientConstraint.setValues(Arrays.asList(reportCondition.getValues()));
                }
                clientConstraint.setValue(reportCondition.getValue());
                if (reportCondition.getValueObjects() != null && reportCondition.getValueObjects().length > 0) {
                    clientConstraint.setValueObjects(Arrays.asList(reportCondition.getValueObjects()));
                }
                clientConstraint.setValueObject(reportCondition.getValueObject());
                clientConstraint.setValueType(reportCondition.getValueType());
                clientConstraint.setExpression(reportCondition.getFormula());
                clientConstraint.setIgnoreCase(reportCondition.getIgnoreCase());
                clientConstraint.setConstraintKey(reportCondition.getObjectKey());
                ReportColumn reportColumn = reportCondition.getReportColumn();
                if (reportColumn != null) {
                    ClientSelection clientSelection = new ClientSelection();
                    clientSelection.setAggregation(reportColumn.getAggregationType() != null ? reportColumn.getAggregationType().getCode().toUpperCase() : "NONE");
                    clientSelection.setName(reportColumn.getDefaultLocaleName());
                    clientSelection.setDescription(reportColumn.getDefaultLocaleDescription());
                    clientSelection.setDimension(reportColumn.getDimensionType().toString().toUpperCase());
                    if (reportColumn.getCategory() != null) {
                        clientSelection.setCategoryId(reportColumn.getCategory().getId());
                    }
                    if (reportColumn.getLogicalColumn() != null) {
                        clientSelection.setLogicalColumnId(reportColumn.getLogicalColumn().getId());
                    }
                    clientSelection.setFormula(reportColumn.getExpression());
                    clientSelection.setProperties(reportColumn.getProperties());
                    clientConstraint.setExpression(reportColumn.getExpression());
                    clientConstraint.setClientSelection(clientSelection);
                } else {
                    clientConstraint.setExpression(reportCondition.getFormula());
                }
                ClientParameter clientParameter = clientParameters.get(i);
                LogicalModelFilter logicalModelFilter = new LogicalModelFilter();
                logicalModelFilter.setCondition(clientConstraint);
                logicalModelFilter.setParameter(clientParameter);
                logicalModelFilters.add(logicalModelFilter);
                i++;
            }

        }

        return logicalModelFilters;
    }
}
