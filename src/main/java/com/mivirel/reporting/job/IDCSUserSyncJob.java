/*
 * Runs as a non-concurrent Quartz job that syncs user attributes for one authority through the
 * SAML sync service. It marks the process running and sets the log path. It then scans the
 * "reportParams" list of name/value maps for an authority key and a user-status flag. The
 * authority is looked up by that key and passed, with fixed status lists and the flag, to the sync
 * service; the result is only logged.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.saml.service.ISAMLSyncService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@DisallowConcurrentExecution
@Component
public class IDCSUserSyncJob extends OrbitInterruptableQuartzJob {

	private final Logger logger = LoggerFactory.getLogger(IDCSUserSyncJob.class);
	@Autowired
	private ProcessService processService;
	@Autowired
	private AuthorityRepository authorityRepository;
	@Autowired
	private ISAMLSyncService syncService;

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		// The job context is used here only to read the job config for the log line below.
		OrbitJobContext ctx = getOrbitJobContext(context,this);
		JobDataMap dataMap = context.getMergedJobDataMap();
		OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
		Long processId = dataMap.getLongValue("processId");

		processService.setToRunningState(processId);

		String logFilePath = processService.setLogFilePath(processId);
		logger.info("Log file path is updated to =>{}", logFilePath);
		String authKey = null;
		boolean userStatus = false;
		Map<String, Object> jobParams = orbitProcess.getJobParams();
		// The value must be an ArrayList of maps; entries without a "name" key are skipped, and a
		// later entry with the same name overrides an earlier one.
		if (jobParams.containsKey("reportParams") && !((ArrayList<?>) jobParams.get("reportParams")).isEmpty()) {
			for (Map<String, Object> params : (ArrayList<Map<String, Object>>) jobParams.get("reportParams")) {
				if (params.containsKey("name")) {
					Object obj = params.get("name");
					if (obj != null && obj.equals("authKey")) {
						authKey = (String) params.get("value");
					} else if (obj != null && obj.equals("userStatus")) {
						// The value must be a String; "true" in any case gives true, and any other
						// value gives false.
						userStatus = Boolean.parseBoolean((String) params.get("value"));
					}
				}
				logger.info("job params: {}", params);
			}
		}

		String jobconfig = ctx.getJobConfig();
		logger.info("JOB Config {}", jobconfig);
		try {
			// With no authKey entry, the lookup runs with a null key.
			Authority authority = authorityRepository.findByAuthKey(authKey);
			if (authority == null) {
				// Thrown inside the try, so the catch rewraps it under the sync-error message with
				// this exception as cause.
				throw new JobExecutionException("Authority does not exist");
			}
			// Active user only
			boolean result = syncService.syncUserAttributesByStatus(authority.getId(), Arrays.asList("active"), Arrays.asList("active", "login"),
					userStatus);			
			logger.info("SAML SSO user sync result status : [{}]", result);
		} catch (Exception e) {
			throw new JobExecutionException("Error when syncing SAML SSO users from IDCS.", e);
		}
	}

	@Override
    public void interrupt() throws UnableToInterruptJobException {
        // Only delegates to the parent's interrupt handling.
        super.interrupt();
    }
}
