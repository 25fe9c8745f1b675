/*
 * Builds a run-now export job (OrbitProcess) for one report from the client's query model. It
 * looks up the report, turns value-type-3 constraints into report parameters, and converts each
 * selection's datatype name to a DataType. It then wraps keyless value-type-1 constraints into the
 * model's constraint group as page filters. The ClientQueryModel is changed in place and stored in
 * the job parameters, so the job sees the converted datatypes, the generated constraint keys and
 * the extra filter groups. The private helpers run only from createOrbitProcess, in order: collate
 * keys, attach each filter type, build its keyed group.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.ConstraintGroup;
import com.mivirel.reporting.publisher.util.PublisherUtil;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates OrbitProcess objects for report exports from a ClientQueryModel.
 *
 */

@Service
public class ProcessObjectCreationService {
    /**
     * Key and label of every "G" wrapper group built here, both for the group that holds the
     * existing filters and for the group that holds the page filters.
     */
    private static final String GROUP = "Group";
    private static final Logger logger = LoggerFactory.getLogger(ProcessObjectCreationService.class);

    @Autowired
    private MetaObjectRepository metaObjectRepository;


    /**
     * Creates an export OrbitProcess for the given report
     *
     * @param reportId        Report Id
     * @param reportName      Report Name
     * @param clientQueryModel ClientQueryModel
     * @param outputType      Output Type
     * @param templateId      Template Id
     * @return OrbitProcess
     */
    public OrbitProcess createOrbitProcess(Long reportId, String reportName,
                                           ClientQueryModel clientQueryModel, String outputType, Long templateId) {

        OrbitProcess orbitProcess = new OrbitProcess();
        // The cast assumes the meta object under this id is a Report, and a null result stops the
        // export with a RuntimeException.
        Report report = (Report) metaObjectRepository.getOne(reportId);
        if (report == null) {
            throw new RuntimeException("Invalid report");
        }
        // A report with a parent meta object is run as its parent, and the requested id is kept as
        // the insight report id; otherwise the requested id is the report id.
        if (report.getParentMetaObject() != null) {
            orbitProcess.setReportId(report.getParentMetaObject().getId());
            orbitProcess.setInsightReportId(reportId);
        } else {
            orbitProcess.setReportId(reportId);
        }

        orbitProcess.setReportType(report.getReportType());
        orbitProcess.setExportJob(true);

        HashMap<String, Object> jobParams = new HashMap<>();
        List<HashMap<String, Object>> reportParams = new ArrayList<>();

        if (clientQueryModel != null) {
            jobParams.put("reportExtraParams", clientQueryModel.getExtraParams());

            for (ClientConstraint constraint : clientQueryModel.getConstraints()) {
                // Only constraints of value type 3 become report parameters, and the raw value and
                // values are reused as display value and display values.
                if (constraint.getValueType() == 3) {
                    HashMap<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("value", constraint.getValue());
                    paramsMap.put("values", constraint.getValues());
                    paramsMap.put("displayValue", constraint.getValue());
                    paramsMap.put("displayValues", constraint.getValues());
                    // The parameter name falls back to the selection name when the constraint has
                    // none, while the label is always the selection name.
                    paramsMap.put("name", constraint.getParameterName() != null ? constraint.getParameterName() : constraint.getClientSelection().getName());
                    paramsMap.put("label", constraint.getClientSelection().getName());
                    reportParams.add(paramsMap);
                }
            }
            // Dashboard exports also carry the raw constraint list under "dashboardConstraints".
            if ("dashboard".equals(clientQueryModel.getReportType())) {
                jobParams.put("clientQueryModel", null);
                jobParams.put("dashboardConstraints", clientQueryModel.getConstraints());
            }
            // The client sends each selection's datatype by name; the job's writers read the DataType.
            for (ClientSelection selection : clientQueryModel.getSelections()) {
                // The instanceof check leaves values that are already a DataType untouched, so a
                // model that passes through here twice is not converted again. A name with no
                // matching DataType constant makes valueOf throw IllegalArgumentException.
                if (selection.getProperties().get("datatype") instanceof String) {
                    selection.getProperties().put("datatype", DataType.valueOf((String) selection.getProperties().get("datatype")));
                }
            }
            // Runs after the datatype conversion and before the model is put into jobParams, so
            // the stored model already holds the page-filter groups.
            applyPageFiltersToConstraintGroup(clientQueryModel);
        }

        orbitProcess.setJobParams(new HashMap<String, Object>());
        orbitProcess.getJobParams().put("reportParams", reportParams);
        jobParams.put("reportParams", reportParams);
        jobParams.put("clientQueryModel", clientQueryModel);
        orbitProcess.setJobParams(jobParams);
        orbitProcess.setJobName(reportName);
        orbitProcess.setDescription(reportName + "(Export:" + outputType + ")");
        orbitProcess.setJobClass("com.mivirel.reporting.job.ReportRunJob");
        ScheduleInfo scheduleInfo = new ScheduleInfo();
        // The job is set to start at once, and no completion notification is requested.
        scheduleInfo.setRunImmediately(true);
        scheduleInfo.setSendRequestCompleteNotification(false);
        orbitProcess.setScheduleInfo(scheduleInfo);
        ScheduleOutput output = new ScheduleOutput();
        output.setOutputType(outputType);
        // -1 marks "no template" when templateId is null.
        output.setTemplateId(templateId != null ? templateId.longValue() : -1L);
        output.setName("Exporting Report(" + outputType + ")");
        orbitProcess.getOutputs().add(output);
        return orbitProcess;
    }
    
    
    /**
     * Gives each value-type-1 constraint that has no key a generated key, splits the keys by
     * aggregation, and attaches them to the model's constraint group. Regular keys go under the
     * type "F" child and aggregated keys under the type "H" child.
     */
    private void applyPageFiltersToConstraintGroup(ClientQueryModel clientQueryModel) {

        // Without a root constraint group there is nothing to attach to, so page filters are left
        // alone and keys are not generated.
        if (clientQueryModel.getConstraintGroup() == null) {
            logger.info("applyPageFiltersToConstraintGroup, Constraint Group not found, skipping");
            return;
        }

        logger.info("Applying Page Filter for Constraint Group");
        List<String> regularFilters = new ArrayList<>();
        List<String> havingFilters = new ArrayList<>();

        logger.debug("Collating page filters");

        for (ClientConstraint constraint : clientQueryModel.getConstraints()) {
            if (constraint.getValueType() == 1) {
                // Constraints that already have a key are skipped, so they are neither re-keyed
                // nor added a second time.
                if (StringUtils.isEmpty(constraint.getConstraintKey())) {
                    String tag = constraint.getClientSelection().getName();
                    String id = "" + PublisherUtil.generateUniqueNumericId();
                    // The key is the selection name, an underscore and a generated numeric id,
                    // e.g. selection "Region" with id 123 gives "Region_123".
                    String cKey = tag + "_" + id;
                    constraint.setConstraintKey(cKey);

                    // Only aggregation "NONE" counts as a regular row filter; any other value,
                    // null included, goes to the having (summary) list.
                    if("NONE".equals(constraint.getClientSelection().getAggregation())) {
                        regularFilters.add(constraint.getConstraintKey());
                    }else {
                        havingFilters.add(constraint.getConstraintKey());
                    }
                }
            }
        }

        logger.info("Completed collating page filters, regular [{}], having [{}]", regularFilters, havingFilters);

        // Each type gets its group only when it has at least one key, so no empty "F" or "H" group
        // is created.
        if (!regularFilters.isEmpty()) {
            logger.debug("Adding regular filters");
            processPageFilters("F", regularFilters, clientQueryModel);
            logger.debug("Completed adding regular filters");
        }

        if (!havingFilters.isEmpty()) {
            logger.debug("Adding having filters");
            processPageFilters("H", havingFilters, clientQueryModel);
            logger.debug("Completed adding having filters");
        }

        logger.info("Completed applying Page Filter for Constraint Group");
    }


    /**
     * Finds the first child of the root constraint group whose type matches "F" or "H", or creates
     * that child, then appends one "G" group that holds a "C" node for each key.
     */
    private void processPageFilters(String type, List<String> pageFilterConstraintKeys, ClientQueryModel clientQueryModel) {

        ConstraintGroup filterTypeConstraintGroup = null;

        for (ConstraintGroup group : clientQueryModel.getConstraintGroup().getChildren()) {
            if (type.equals(group.getType())) {
                filterTypeConstraintGroup = group;
                break;
            }
        }

        // When the type group already exists, its current children are moved into a new AND "G"
        // group. The type group then holds that wrapper plus the new page-filter group, which
        // leaves F → [G(old children), G(C key1, C key2)].
        if (filterTypeConstraintGroup != null) {

            List<ConstraintGroup> existFilterGroup = filterTypeConstraintGroup.getChildren();
            ConstraintGroup newGroup = new ConstraintGroup();
            newGroup.setType("G");
            newGroup.setConjunction("AND");
            newGroup.setKey(GROUP);
            newGroup.setLabel(GROUP);
            newGroup.setChildren(existFilterGroup);

            filterTypeConstraintGroup.setChildren(new ArrayList<ConstraintGroup>());
            filterTypeConstraintGroup.getChildren().add(newGroup);

        } else {

            // A missing type group is created with key and label "Filters" for "F" and
            // "SummaryFilters" for anything else, and added to the root's children.
            filterTypeConstraintGroup = new ConstraintGroup();
            filterTypeConstraintGroup.setType(type);
            filterTypeConstraintGroup.setConjunction("AND");
            filterTypeConstraintGroup.setKey("F".equals(type) ? "Filters" : "SummaryFilters");
            filterTypeConstraintGroup.setLabel("F".equals(type) ? "Filters" : "SummaryFilters");

            filterTypeConstraintGroup.setChildren(new ArrayList<ConstraintGroup>());

            clientQueryModel.getConstraintGroup().getChildren().add(filterTypeConstraintGroup);
        }

        filterTypeConstraintGroup.getChildren().add(populatePageFiterConstraintGroup(pageFilterConstraintKeys));

        logger.debug("Page filters populated in Constraint Group");

    }

    /**
     * Builds an AND "G" group with one "C" child per key, in list order. Each child refers to its
     * constraint only through the key.
     */
    private ConstraintGroup populatePageFiterConstraintGroup(List<String> pageFilterConstraintKeys) {

        ConstraintGroup newGroup = new ConstraintGroup();
        newGroup.setType("G");
        newGroup.setConjunction("AND");
        newGroup.setKey(GROUP);
        newGroup.setLabel(GROUP);
        newGroup.setChildren(new ArrayList<ConstraintGroup>());


        for (String constKey : pageFilterConstraintKeys) {

            ConstraintGroup childGroup = new ConstraintGroup();
            childGroup.setType("C");
            childGroup.setConjunction("AND");
            childGroup.setKey(constKey);
            childGroup.setLabel("CLONE GROUP");
            newGroup.getChildren().add(childGroup);
        }

        return newGroup;
    }
}
