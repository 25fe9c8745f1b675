/*
 * Its executeJob body is empty, so running this job does no work of its own and returns without
 * error.
 */
package com.mivirel.reporting.job;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishJob extends OrbitInterruptableQuartzJob {

    private final Logger logger = LoggerFactory.getLogger(PublishJob.class);

    @Override
    public void executeJob(JobExecutionContext context) throws JobExecutionException {
    }

}
