/*
 * Quartz job that builds a date hierarchy for the data source named by "dataSourceName" in the
 * process job params, through DateHierarchy.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.DateHierarchy;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateDateHierarchyJob extends OrbitInterruptableQuartzJob {

    private final Logger logger = LoggerFactory.getLogger(CreateDateHierarchyJob.class);

    /**
     * Key in the process job params naming the data source; its value is cast to String.
     */
    public static final String DATASOURCE_NAME = "dataSourceName";

    @Autowired
    private DateHierarchy dateHierarchy;

    @Override
    public void executeJob(JobExecutionContext context) throws JobExecutionException {

        logger.info("Started CreateDateHierarchyJob. Job key is {}", context.getJobDetail().getKey());

        JobDataMap dataMap = context.getMergedJobDataMap();

        // Every exception is logged and rethrown, so the scheduler sees this job fail.
        try {

            // A missing orbitProcess or job params map throws a NullPointerException here. The
            // catch below turns it into a job failure.
            dateHierarchy.createDateHierarchy(
                    (String) ((OrbitProcess) dataMap.get("orbitProcess")).getJobParams().get(DATASOURCE_NAME));

            logger.info("CreateDateHierarchyJob is done.");
        } catch (Exception ee) {
            logger.info("CreateDateHierarchyJob failed. ERROR=>{}", ee);
            logger.error(ee.toString());
            throw new JobExecutionException(ee);
        }
    }
}
