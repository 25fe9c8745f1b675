/*
 * Fills gaps in every user's settings map from the service defaults, then applies new values taken
 * from the job parameters. It marks the process as running and sets its log path. It then reads
 * dateFormat, locale, numberFormat, defaultPage and allUsers from updateUserSettingsJobParams.
 * When allUsers is true, each non-blank value overwrites the user's setting. Otherwise a value
 * replaces only settings still equal to the default, and DEFAULT_PAGE is added only where absent.
 * All users are saved together at the end, and Quartz does not run this job concurrently.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.UserService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@DisallowConcurrentExecution
@Component
public class UpdateUserSettingsJob extends OrbitInterruptableQuartzJob {

	@Autowired
	private ProcessService processService;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private UserService userService;

	private final Logger logger = LoggerFactory.getLogger(UpdateUserSettingsJob.class);

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		JobDataMap dataMap = context.getMergedJobDataMap();
		Long processId = dataMap.getLongValue("processId");

		logger.info("Started UpdateUserSettingsJob. Job key=>{}, processId=>{}", context.getJobDetail().getKey(),
				processId);
		processService.setToRunningState(processId);
		logger.debug("Job status is changed to RUNNING state");
		OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
		Map<String, Object> jobParams = orbitProcess.getJobParams();
		
		logger.debug("The service class test is ::::{}", userService.getDefaultSettings());
		
		String logFilePath = processService.setLogFilePath(processId);
		logger.debug("Log file path is updated to =>{}", logFilePath);

		@SuppressWarnings("unchecked")
		Map<String, Object> updateUserSettingsJobParams = (Map<String, Object>) jobParams.get("updateUserSettingsJobParams");

		String dateFormat = (String) updateUserSettingsJobParams.get("dateFormat");
		String locale = (String) updateUserSettingsJobParams.get("locale");
		String numberFormat = (String) updateUserSettingsJobParams.get("numberFormat");
		String defaultPage = (String) updateUserSettingsJobParams.get("defaultPage");
		Boolean allUsers = (Boolean) updateUserSettingsJobParams.get("allUsers");

		// A missing allUsers flag means the default-only update mode below.
		if (allUsers == null) {
			allUsers = false;
		}
		logger.debug("All users checked : {}", allUsers);
		logger.debug("Date format : {}", dateFormat);
		logger.debug("locale : {}", locale);
		logger.debug("numberFormat : {}", numberFormat);
		logger.debug("defaultPage : {}", defaultPage);

		List<User> users = userRepository.findAll();

		for (User user : users) {
			//just in case the user has no settings, will set default
			if(user.getSettings() == null) {
				user.setSettings(userService.getDefaultSettings());	
				user.setLangKey((String) userService.getDefaultSettings().get("LOCALE"));
			}else {
				
				//fill in missing or empty values with the defaults
				if(!user.getSettings().containsKey("LOCALE") || StringUtils.isEmpty((String) user.getSettings().get("LOCALE"))) {
					user.getSettings().put("LOCALE", userService.getDefaultSettings().get("LOCALE"));
					user.setLangKey((String) userService.getDefaultSettings().get("LOCALE"));
				}
				if(!user.getSettings().containsKey("DATE_FORMAT") || StringUtils.isEmpty((String) user.getSettings().get("DATE_FORMAT"))) {
					user.getSettings().put("DATE_FORMAT", userService.getDefaultSettings().get("DATE_FORMAT"));
				}
				if(!user.getSettings().containsKey("THOUSAND_SEPARATOR") || StringUtils.isEmpty((String) user.getSettings().get("THOUSAND_SEPARATOR"))) {
					user.getSettings().put("THOUSAND_SEPARATOR", userService.getDefaultSettings().get("THOUSAND_SEPARATOR"));
				}
				if(!user.getSettings().containsKey("DECIMAL_SEPARATOR") || StringUtils.isEmpty((String) user.getSettings().get("DECIMAL_SEPARATOR"))) {
					user.getSettings().put("DECIMAL_SEPARATOR", userService.getDefaultSettings().get("DECIMAL_SEPARATOR"));
				}
				// NO_OF_DIGITS is checked only for null, not emptiness, because it may hold a
				// number rather than a String.
				if(!user.getSettings().containsKey("NO_OF_DIGITS") || null == user.getSettings().get("NO_OF_DIGITS")) {
					user.getSettings().put("NO_OF_DIGITS", userService.getDefaultSettings().get("NO_OF_DIGITS"));
				}
				// A digit count stored as text is converted, so "2" becomes 2. This matches the
				// Integer written from numberFormat, and a non-numeric string throws.
				if(user.getSettings().get("NO_OF_DIGITS") instanceof String) {
					user.getSettings().put("NO_OF_DIGITS", Integer.parseInt((String)user.getSettings().get("NO_OF_DIGITS")));
				}
				if(!user.getSettings().containsKey("THEME") || StringUtils.isEmpty((String) user.getSettings().get("THEME"))) {
					user.getSettings().put("THEME", userService.getDefaultSettings().get("THEME"));
				}
				if(!user.getSettings().containsKey("NAVIGATION") || StringUtils.isEmpty((String) user.getSettings().get("NAVIGATION"))) {
					user.getSettings().put("NAVIGATION", userService.getDefaultSettings().get("NAVIGATION"));
				}
			}
			// In all-users mode every non-blank parameter overwrites the user's value, whatever it
			// currently is.
			if (Boolean.TRUE.equals(allUsers)) {
				logger.debug("Updating user settings for {}", user.getLogin());
				// update the user settings for ALL users
				
				if(!StringUtils.isBlank(dateFormat)) {
					logger.debug("Updating DATE_FORMAT for {} --- {}", user.getLogin(), dateFormat);
					user.getSettings().put("DATE_FORMAT", dateFormat);
				}
				if(!StringUtils.isBlank(locale)) {
					logger.debug("Updating LOCALE for {}--- {}", user.getLogin(), locale);
					user.getSettings().put("LOCALE", locale);
					user.setLangKey(locale);
				}
				if (!StringUtils.isBlank(numberFormat)) {
					logger.debug("Updating numberFormat for {} --- {}", user.getLogin(), numberFormat);
					// numberFormat must have three "~"-separated parts: thousand separator,
					// decimal separator and digit count. For example ",~.~2" sets ",", "." and 2.
					String[] parts = numberFormat.split("~");
					user.getSettings().put("THOUSAND_SEPARATOR", parts[0]);
					user.getSettings().put("DECIMAL_SEPARATOR", parts[1]);
					user.getSettings().put("NO_OF_DIGITS", Integer.parseInt(parts[2]));
				}
				if (!StringUtils.isBlank(defaultPage)) {
					logger.debug("Updating DEFAULT_PAGE for {} ----- {} ", user.getLogin(), defaultPage);
					user.getSettings().put("DEFAULT_PAGE", defaultPage);
				}
			}else {
				logger.debug("Updating user settings for {}", user.getLogin());
				// Only users still holding the default get the new value, so customised settings
				// survive. For example, a user whose DATE_FORMAT equals the default is updated,
				// while one with a different format keeps it.
				if(!StringUtils.isBlank(dateFormat) && user.getSettings().get("DATE_FORMAT").equals(userService.getDefaultSettings().get("DATE_FORMAT"))) {
					logger.debug("Updating DATE_FORMAT for {} ---- {}", user.getLogin(), dateFormat);
					user.getSettings().put("DATE_FORMAT", dateFormat);
				}
				if(!StringUtils.isBlank(locale) && user.getSettings().get("LOCALE").equals(userService.getDefaultSettings().get("LOCALE"))) {
					logger.debug("Updating LOCALE for {} ---- {}", user.getLogin(), locale);
					user.getSettings().put("LOCALE", locale);
					user.setLangKey(locale);
				}
				if(!StringUtils.isBlank(numberFormat)) {
					logger.debug("Updating numberFormat for {} ----- {}", user.getLogin(), numberFormat);
					String[] parts = numberFormat.split("~");
					// Each part of numberFormat is compared with its own default, so a user may
					// receive only some of the three parts.
					if(user.getSettings().get("THOUSAND_SEPARATOR").equals(userService.getDefaultSettings().get("THOUSAND_SEPARATOR"))) {
						user.getSettings().put("THOUSAND_SEPARATOR", parts[0]);
					}
					if(user.getSettings().get("DECIMAL_SEPARATOR").equals(userService.getDefaultSettings().get("DECIMAL_SEPARATOR"))) {
						user.getSettings().put("DECIMAL_SEPARATOR", parts[1]);
					}
					if(user.getSettings().get("NO_OF_DIGITS").equals(userService.getDefaultSettings().get("NO_OF_DIGITS"))) {
						user.getSettings().put("NO_OF_DIGITS", Integer.parseInt(parts[2]));
					}
				}
				// DEFAULT_PAGE is never filled from the defaults. Here it is set only for users
				// who have none.
				if(!StringUtils.isBlank(defaultPage) && !user.getSettings().containsKey("DEFAULT_PAGE")) {
					logger.debug("Updating DEFAULT_PAGE for {} ---- {}", user.getLogin(), defaultPage);
					user.getSettings().put("DEFAULT_PAGE", defaultPage);
				}
			}

		}

		// Nothing is saved until the loop finishes, so an exception for any user leaves every user
		// unsaved.
		userRepository.saveAll(users);
		logger.debug("Done updating user settings");
	}

}
