/*
 * Runs every injected IOrbitPatch bean that has not yet been recorded, and writes a record for
 * each run. getPatches compares the beans against stored rows. runUpdates then executes the
 * pending ones one by one and calls markPatchRun after each, whether it succeeded or threw. Failed
 * runs are recorded as well, so later calls filter them out just like successful ones.
 */
package com.mivirel.reporting.patch;

import com.mivirel.reporting.domain.common.OrbitPatch;
import com.mivirel.reporting.repositories.OrbitPatchRepository;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrbitPatchService {
    
    private static final Logger logger = LoggerFactory.getLogger(OrbitPatchService.class);
    
    @Autowired
    private List<IOrbitPatch> updatePatches;
    
    @Autowired
    private OrbitPatchRepository orbitPatchRepository;
    
    private List<IOrbitPatch> getPatches(){
    	logger.info("Getting missing patches...");
    	List<OrbitPatch> allPatches = this.orbitPatchRepository.findAll();    	
    	// A patch is pending only when no stored row matches both its class name and its patch
    	// number; a stored row for patch 3 of DashboardsMigrationPatch skips that bean, but a
    	// changed number such as 7 would make it run again.
    	return this.updatePatches.stream().filter(patches -> allPatches.stream()
    			.filter(oPatch -> (oPatch.getClassName().equals(patches.getClass().getName()) && oPatch.getPatchNumber().equals(patches.getPatchNumber())))
    			.count()<1).collect(Collectors.toList());
    }

    public void runUpdates() {
    	StringBuilder error = new StringBuilder();
    	List<IOrbitPatch> patches = getPatches();
		if(patches.isEmpty()) {
			logger.info("All patches already applied, not running any patches now.");
		}
		else 
		{
	        for (IOrbitPatch patch : patches) {
	        	logger.info("Running : {}",patch.getClass().getName());
	            try {
	                patch.execute();
	                markPatchRun(patch,null);
	            } catch (OrbitPatchExecutionException e) {
	                error.append("Error running "+patch.getClass().getName()+ " got following exception"+e.getMessage());
	                // A failure in one patch is recorded and logged, and the loop continues with
	                // the next patch.
	                markPatchRun(patch,e);
	                logger.error("{} patch failed with error {}",patch.getClass().getName(),e.getMessage());
	            }
	        }
		}
    }

    private void markPatchRun(IOrbitPatch patch,OrbitPatchExecutionException patchExecutionException) {
    	logger.info("Marking successful patch run {}",patch.getClass().getName());
        OrbitPatch orbitPatch = new OrbitPatch(patch.getPatchNumber(), patch.getClass().getName(), new Date());
        if(patchExecutionException!=null) {
        	String stackTrace = ExceptionUtils.getStackTrace(patchExecutionException);
        	logger.error(stackTrace);
        	// The trimmed stack trace is cut to its first 1990 characters before being stored.
        	orbitPatch.setError(StringUtils.substring(stackTrace.trim(), 0, 1990));
        	
        }
        orbitPatchRepository.save(orbitPatch);
    }

}
