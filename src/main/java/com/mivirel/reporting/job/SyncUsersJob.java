/*
 * Synchronises users for one authority, or for all stored authorities, under the current license.
 * The authority id is read from the orbitProcess job parameters. The license is looked up by the
 * host of the configured local URL. Each authority is synced separately, and failures are
 * collected into one message that is thrown only after every authority has been attempted. Quartz
 * keeps the job data after each run and does not run the same job detail concurrently.
 */
package com.mivirel.reporting.job;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.UserExceededException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.controllers.AuthorityHelper;
import com.mivirel.reporting.web.util.OrbitLicenses;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
@Component
public class SyncUsersJob extends OrbitInterruptableQuartzJob {

	private static final String AUTHORITY_ID = "authorityId";
	private static final String SYNC_USERS_JOB_PARAMS = "syncUsersJobParams";
	private final Logger logger = LoggerFactory.getLogger(SyncUsersJob.class);
	public static final String AUTHORITIES = "AUTHORITIES";

	@Autowired
	private UserService userService;

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private AuthorityRepository authorityRepository;

	@Autowired
	private AuthorityHelper authorityHelper;

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		logger.info("SyncUsers Job is started. Job key is {}", context.getJobDetail().getKey());

		JobDataMap dataMap = context.getMergedJobDataMap();
		StringBuilder error = new StringBuilder();

		OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
		Map<String, Object> jobParams = orbitProcess.getJobParams();

		List<Long> authIds = new ArrayList<>();
		// The nested parameter map must exist and be non-empty. authorityId must then be a
		// non-blank numeric String, because it is cast and parsed outside any try block.
		if (jobParams.containsKey(SYNC_USERS_JOB_PARAMS) && !((Map) jobParams.get(SYNC_USERS_JOB_PARAMS)).isEmpty()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> property = (Map<String, Object>) jobParams.get(SYNC_USERS_JOB_PARAMS);
			if (property.containsKey(AUTHORITY_ID) && property.get(AUTHORITY_ID) != null
					&& StringUtils.isNotBlank((String) property.get(AUTHORITY_ID))) {
				authIds.add(Long.parseLong((String) property.get(AUTHORITY_ID)));
			}
		}
		// With no usable authority id, every authority in the repository is synced.
		if (authIds.isEmpty()) {
			authIds = authorityRepository.findAll().stream().map(Authority::getId).collect(Collectors.toList());
		}

		LicenseObject license = null;
		try {
			String domain = new URI(reportingProperties.getLocalUrl()).getHost();
			license = OrbitLicenses.getLicense((domain.startsWith("www.") ? domain.substring(4) : domain));
		} catch (URISyntaxException e) {
			logger.info("Exception occured", e);
			error.append(e.getMessage());
		}

		if (license != null) {
			for (Long authId : authIds) {
				logger.info("Started syncing autority with id : {}", authId);
				// The try wraps each authority on its own, so one failure does not stop the rest.
				// A NullPointerException is reported as an invalid authority id.
				try {
					userService.syncUsers((Authority) authorityRepository.getOne(authId),
							authorityHelper.getAuthorityUsers(authId), license);
					logger.info("Users synchronized successfully for the authority {}", authId);
				} catch (DataSourceConnectionFailedException e) {
					error.append(e.getMessage());
					logger.error("Sync failed for the authority {}", authId);
				} catch (UserExceededException e) {
					error.append(e.getMessage());
					logger.info("No of Users Exceeded", e);
				} catch (NullPointerException e) {
					error.append("Invalid Authority Id");
					logger.info("Invalid Authority Id", e);
				} catch (Exception e) {
					error.append(e.getMessage());
					logger.info("Exception occured", e);
				}
			}
		} else {
			logger.info("Failed to load license in SyncUsersJob");
			error.append("Failed to load license in SyncUsersJob");
		}
		// Messages are appended without separators. Any non-blank text means at least one failure,
		// and the job then fails after all authorities were tried.
		String errorMessage = error.toString();
		if (StringUtils.isNotBlank(errorMessage))
			throw new JobExecutionException(errorMessage);
	}
}
