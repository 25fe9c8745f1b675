/*
 * Quartz job that moves ownership of items from one user to another through MetaObjectService. It
 * reads "fromUserId", "toUserId" and "fromUserItems" from the process's "changeOwnerParams" map
 * and converts the ids to Long. It calls changeOwnership only when both ids are present and
 * differ. A validation message or a caught exception's message is held in error. A non-blank error
 * is thrown at the end as a JobExecutionException, so the scheduler records the failure.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.MetaObjectService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChangeOwnershipJob extends OrbitInterruptableQuartzJob {

    private final Logger logger = LoggerFactory.getLogger(ChangeOwnershipJob.class);

    @Autowired
    private MetaObjectService metaObjectService;

    @Autowired
    private ProcessService processService;

    @Override
    public void executeJob(JobExecutionContext context) throws JobExecutionException {
        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLongValue("processId");

        logger.info("Started ChangeOwnershipJob. Job key=>{}, processId=>{}", context.getJobDetail().getKey(), processId);
        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
        // Need to update the log file path
        Map<String, Object> jobParams = orbitProcess.getJobParams();
        String logFilePath = processService.setLogFilePath(processId);
        logger.info("Log file path is updated to =>{}", logFilePath);

        String error = null;

        Map<String, Object> changeOwnerParams = (Map<String, Object>) jobParams.get("changeOwnerParams");
        Long fromUseId = null;
        Long toUseId = null;
        List<Long> items = null;
        // Without a "changeOwnerParams" map nothing is changed, and the job ends normally.
        if (changeOwnerParams != null) {
            Object fromUseIdObj = changeOwnerParams.get("fromUserId");
            // Only an Integer is accepted. Any other type, a Long included, leaves the id null,
            // and validation then fails.
            if (fromUseIdObj instanceof Integer) {
                fromUseId = ((Integer) fromUseIdObj).longValue();

            }
            Object itemsObj = changeOwnerParams.get("fromUserItems");
            if (itemsObj instanceof List) {
                // The list is cast unchecked, so its elements are not verified to be Long here.
                items = (List<Long>) itemsObj;
            }

            Object toUseIdObj = changeOwnerParams.get("toUserId");
            if (toUseIdObj instanceof Integer) {
                toUseId = ((Integer) toUseIdObj).longValue();
            }
            // With fromUserId 5 and toUserId 5, this sets the error and the ownership call is
            // skipped.
            if (fromUseId == null || toUseId == null || fromUseId.longValue() == toUseId.longValue()) {
                error = "Either 'fromUseId' or 'toUseId' is null,Or 'fromUseId' and 'toUseId' are same";
            }

            // This condition is the exact opposite of the validation above, so at most one of the
            // two branches runs.
            if (fromUseId != null && toUseId != null && fromUseId.longValue() != toUseId.longValue()) {
                try {
                    metaObjectService.changeOwnership(fromUseId, toUseId, items);
                } catch (Exception e) {
                    logger.error("Exception while changing ownership.", e);
                    error = e.getMessage();
                }
            }
        }
        if (StringUtils.isNotBlank(error)) {
            throw new JobExecutionException(error);
        }
    }
}
