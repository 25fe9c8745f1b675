/*
 * Quartz job that reads the process id and the OrbitProcess from the merged job data map and moves
 * that process to the running state through ProcessService. It then loads the logical table the
 * process points at from the meta-object repository.
 */
package com.mivirel.reporting.dataset.services;

import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.job.OrbitInterruptableQuartzJob;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RefreshDataNodeJob extends OrbitInterruptableQuartzJob {

    private final Logger logger = LoggerFactory.getLogger(RefreshDataNodeJob.class);

    @Autowired
    private MetaObjectRepository metaObjectRepository;
    @Autowired
    private ProcessService processService;

    @Override
    public void executeJob(JobExecutionContext context) throws JobExecutionException {

        // The merged map combines job-detail and trigger data, with trigger entries overriding job
        // entries of the same key.
        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLongValue("processId");
        logger.info("Started ReportRunJob. Job key=>{} and processId=>{}", context.getJobDetail().getKey(), processId);
        // The state change happens before the OrbitProcess is read, so the process is already
        // marked running if the lookups below fail.
        processService.setToRunningState(processId);
        logger.info("Job status changed to RUNNING.");

        
        // The scheduler must have stored an OrbitProcess under this key; a missing entry leaves
        // this null and the next line throws.
        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
        
        Long logicalTableId = orbitProcess.getMetaobjectId();
        logger.debug("logicalTableId=>{}", logicalTableId);

        // The cast assumes the meta-object with this id is a LogicalTable.
        LogicalTable logicalTable = (LogicalTable) metaObjectRepository.getOne(logicalTableId);

    }
}
