/*
 * Patch number 3, which uses the highest installed build recorded by the version repository to
 * decide whether dashboards need migrating. Known compatible versions only have their reports
 * marked, and a development build stops the patch with an exception. Any other non-blank version
 * runs the full migration.
 */
package com.mivirel.reporting.patch.task;

import com.mivirel.reporting.domain.common.OrbitVersion;
import com.mivirel.reporting.patch.IOrbitPatch;
import com.mivirel.reporting.patch.OrbitPatchExecutionException;
import com.mivirel.reporting.repositories.OrbitVersionRepository;
import com.mivirel.reporting.services.DashboardAndAnalysisMigrationTo92;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DashboardsMigrationPatch implements IOrbitPatch {

    private final Logger logger = LoggerFactory.getLogger(DashboardsMigrationPatch.class);
    
    @Autowired
    private OrbitVersionRepository versionRepository;
    
    @Autowired
    private DashboardAndAnalysisMigrationTo92 dashboardAndAnalysisMigrationTo92;
    
    @Override
    public void execute() throws OrbitPatchExecutionException {
    	logger.info("Dashboards Migration Started....");
    	OrbitVersion maxBuild = versionRepository.getMaxBuild();
    	logger.info("Current installed version of orbit :{}", maxBuild);
        // With no recorded build or a blank version string, the patch only logs and returns
        // normally, so it will still be recorded as run.
        if(maxBuild!=null && StringUtils.isNotBlank(maxBuild.getOrbitVersion())) {
        
        //skip migration on below versions.
        switch (maxBuild.getOrbitVersion()) {
            case "FeaturedDashboards":
            case "ORBIT9.1.0":
            case "ORBIT9.1.1":
            case "ORBIT9.2.0":
            case "ORBIT9.2.0.HF01":
                markVersion();
                break;
            case "development":
            	logger.error("Cannot upgrade dashboards from development build!!!");
            	// Throwing here makes OrbitPatchService store the failure with its stack trace, so
            	// the patch is not retried on a later run.
            	throw new OrbitPatchExecutionException("Cannot upgrade dashboards from development build!!!");
            // Any unlisted version, for example ORBIT8.5, falls through to the full migration.
            default:
                migrate();
        }
        }
        else {
        	logger.info("Cannot identify existing version of ORBIT....");
        }
    }
    
    private void migrate() {
        logger.info("Migrating old dashboards to newer standards...");
        dashboardAndAnalysisMigrationTo92.migrateAll();
    }
    
    private void markVersion() {
        logger.info("Already on compatible version, marking metaobjects...");
        dashboardAndAnalysisMigrationTo92.updateReportsVersion();
    }

    @Override
    public Long getPatchNumber() {
        return 3l;
    }

}
