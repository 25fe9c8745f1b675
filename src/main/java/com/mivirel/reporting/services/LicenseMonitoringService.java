/*
 * Checks each tenant's user counts against its loaded license, emails user-count reports to the
 * tenant administrator, and summarizes one tenant's limits and counts. All three public entry
 * points read tenant rows over JDBC and pick a license key from the static OrbitLicenses map by
 * the tenant's short name. They count activated users per permission type with one shared SQL
 * query, then make the lists distinct across tiers in the order developer, super user, end user.
 * Email is not sent here: sendUserCountExceedEmailToAdmin saves a scheduled Process and hands a
 * JobInfo with template tokens to the scheduler proxy. The nightly check also records its outcome
 * per license key in the validation map held by OrbitLicenses.
 */
package com.mivirel.reporting.services;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.dto.LicenseInfoDTO;
import com.mivirel.reporting.dto.UserCountLicenseValidationDTO;
import com.mivirel.reporting.dto.UserTenantDTO;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.multitenant.TenantDTO;
import com.mivirel.reporting.remote.services.JobDataType;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.enums.OrbitProcessPhaseType;
import com.mivirel.reporting.schedule.enums.OrbitProcessStatusType;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.SecurityContextProvider;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.VersionController;
import com.mivirel.reporting.web.util.OrbitLicenses;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LicenseMonitoringService {
    private final Logger logger = LoggerFactory.getLogger(LicenseMonitoringService.class);
    /**
     * Text shown in place of a limit, a user list or a remaining-day count when the license gives
     * no value.
     */
    private static final String UNLIMITEDUSERS = "Unlimited";
	/**
	 * The admin_user_id alias lets BeanPropertyRowMapper fill the adminuserid property of
	 * TenantDTO.
	 */
	private static final String tenantQuery = "SELECT id,name,email,shortName,admin_user_id as adminuserid from orb_tenant";
	private static final String tenantIdQuery = "SELECT id,name,email,shortName,admin_user_id as adminuserid from orb_tenant where id=?";
	/**
	 * Callers bind the tenant's adminuserid as the login value; it must match exactly one row,
	 * since the result is read with queryForObject.
	 */
	private static final String adminUserQuery = "SELECT id,login,email from orb_user where TENANT_ID=? and login=?";
	/**
	 * Returns the logins of activated users of a tenant holding a role of that tenant that grants
	 * a menu item of the given permission type, either directly or through a group; parameters
	 * bind as tenant, tenant, type for each half, and UNION drops duplicate logins.
	 */
	private static final String usersQuery = "SELECT  ou.login\r\n" + 
			"  FROM  orb_user ou, orb_user_role our\r\n" + 
			" WHERE  ou.id = our.user_id AND ou.TENANT_ID = ? and ou.ACTIVATED=1 and ou.created_by!=1\r\n" + 
			"            AND our.role_id IN\r\n" + 
			"                        (SELECT  rle.id role_id\r\n" + 
			"                            FROM     orb_role rle, orb_role_permission rp,\r\n" + 
			"                                     orb_menu_item mi\r\n" + 
			"                          WHERE       rle.id = rp.role_id\r\n" + 
			"                                     AND rp.permission_id = mi.id\r\n" + 
			"                                     AND rle.TENANT_ID = ?\r\n" + 
			"                                     AND mi.permission_type = ?)\r\n" + 
			"UNION\r\n" + 
			"SELECT  ou.login\r\n" + 
			"  FROM  orb_user ou, orb_user_group oug, orb_group_role ogr\r\n" + 
			" WHERE       ou.id = oug.user_id\r\n" + 
			"            AND ogr.group_id = oug.group_id\r\n" + 
			"            AND ou.TENANT_ID = ?  and ou.ACTIVATED=1 and ou.created_by!=1\r\n" + 
			"            AND ogr.role_id IN\r\n" + 
			"                        (SELECT  rle.id role_id\r\n" + 
			"                            FROM     orb_role rle, orb_role_permission rp,\r\n" + 
			"                                     orb_menu_item mi\r\n" + 
			"                          WHERE       rle.id = rp.role_id\r\n" + 
			"                                     AND rp.permission_id = mi.id\r\n" + 
			"                                     AND rle.TENANT_ID = ?\r\n" + 
			"                                     AND mi.permission_type = ?)\r\n" + 
			"";
    /**
     * Each method builds a fresh JdbcTemplate over this data source.
     */
    @Autowired
    private DataSource dataSource;
	@Autowired
    private SchedulerProxy schedulerProxy;
	@Autowired
    private EntityManagerFactory entityManagerFactory;
	/**
	 * Receives the audit event that sendLicenseUserReport registers.
	 */
	@Autowired
    private EventRegister<AuditEvent> licenseAuditEventRegister;
	/**
	 * Used only to compute the expiry date in getLicenseInfo.
	 */
	@Autowired
	private VersionController versionController;
	/**
	 * Switches the security context to the tenant administrator before an email job is created.
	 */
	@Autowired
	private SecurityContextProvider securityContextProvider;
	
	/**
	 * Runs daily at 01:00:00 server time (Spring six-field cron: second, minute, hour). Per tenant
	 * it resolves a key, counts users per tier and, on any breach, stores a
	 * UserCountLicenseValidationDTO and emails the administrator; each tenant's failure is caught
	 * so the loop continues.
	 */
	@Scheduled(cron = "0 0 1 * * *")
	public void validateCustomersLicense() {
		try {
			logger.debug("Execution started for license validation.");
			JdbcTemplate jdbcTemplate = new JdbcTemplate(this.dataSource);
			final List<TenantDTO> tenantList = jdbcTemplate.query(tenantQuery, new BeanPropertyRowMapper<TenantDTO>(TenantDTO.class));
			for (final TenantDTO tenant : tenantList) {
				String tenantKey = null;
				// Keys containing a dot are tenant specific: the part before the first dot must
				// equal the lowercased short name, so key sales.lic matches short name Sales.
				Set<String> keys = OrbitLicenses.getLicenses().keySet();
				for (String key : keys) {
					if (key.indexOf(".") != -1) {
						if (tenant.getShortname().toLowerCase().equals(key.split("\\.")[0])) {
							tenantKey = key;
							break;
						}						
					}
				}
				// With no tenant-specific key, the first dot-free key the key set yields acts as a
				// shared license; which one comes first depends on the map behind getLicenses.
				if (StringUtils.isBlank(tenantKey)) {
					for (String key : keys) {
						if (key.indexOf(".") == -1) {
							tenantKey = key;
							break;
						}						
					}					
				}

				try {
					logger.debug("tenant license map key=>{} and tenant short name=>{}", tenantKey, tenant.getShortname());
					// A blank key means no license applies, so the tenant is skipped and nothing
					// is stored for it.
					if (StringUtils.isBlank(tenantKey)) {
						logger.debug("License not loaded for the tenant=>{}", tenant.getShortname());
						continue;
					}
					LicenseObject license = OrbitLicenses.getLicense(tenantKey);
					// A missing or full license needs no count check; return leaves the whole
					// method, so tenants later in the list are not checked in this run.
					if (license == null || license.getFullLicense()) {
						//Valid license
						logger.debug("Valid license.");
						return;
					}
					List<String> errorMessages = new ArrayList<String>();
					Long tenantId = tenant.getId();
					// DEV, SU and EU fill the developer, super user and end user lists; each array
					// repeats tenant, tenant, type for the two halves of the UNION.
					Collection<String> endUsers = jdbcTemplate.queryForList(usersQuery, String.class,
								new Object[] { tenantId, tenantId, "EU", tenantId, tenantId, "EU" });
					Collection<String> superUsers = jdbcTemplate.queryForList(usersQuery, String.class,
								new Object[] { tenantId, tenantId, "SU", tenantId, tenantId, "SU" });
					Collection<String> devUsers = jdbcTemplate.queryForList(usersQuery, String.class,
								new Object[] { tenantId, tenantId, "DEV", tenantId, tenantId, "DEV" });
					// Only a license setting all three limits is counted; otherwise nothing is
					// stored for the key and no email is sent.
					if (license.getUserCount() != null && license.getDevUserCnt() != null && license.getSuperUserCnt() != null) {
						logger.debug("*************************************************");
						logger.debug("License validation started for tenant=>{}", tenant.getName());
						// licenseCount carries spare seats from higher tiers to cover overflow in
						// lower ones; calLicCont holds the overflow of the tier being checked.
						int licenseCount = 0;
						int calLicCont = 0;
						logger.debug("Dev user count=>{},users=>{}",devUsers.size(),devUsers);
						// Example: a developer limit of 5 with 3 developers leaves licenseCount 2;
						// 6 developers add an error and leave it 0.
						if (license.getDevUserCnt() == null || (license.getDevUserCnt() >= devUsers.size())) {
							licenseCount =  (int) (license.getDevUserCnt() - devUsers.size());
						} else {
							errorMessages.add("Max developer count exceeded.");
						}
						// Removing developers makes each user count once, at the highest tier;
						// subtract returns a new collection and leaves its inputs unchanged.
						superUsers = CollectionUtils.subtract(superUsers, devUsers);
						logger.debug("Super user count=>{},users=>{}",superUsers.size(),superUsers);
						// Continuing the example: a super user limit of 2 with 3 super users gives
						// calLicCont 1, which licenseCount 2 covers, dropping it to 1. Within the
						// limit, the unused super user seats are added to licenseCount instead.
						if (license.getSuperUserCnt() != null && (license.getSuperUserCnt() < superUsers.size())) {
							calLicCont =  (int) (superUsers.size() -  license.getSuperUserCnt());
							if (licenseCount >= 0 && (licenseCount < calLicCont)) {
								errorMessages.add("Max super user count exceeded.");
							} else {
								licenseCount -= calLicCont;
							}
						} else {
							licenseCount += (license.getSuperUserCnt() - superUsers.size()) ;
						}
						// End users lose anyone already counted as developer or super user.
						endUsers = CollectionUtils.subtract(endUsers, devUsers);
						endUsers = CollectionUtils.subtract(endUsers, superUsers);
						logger.debug("End user count=>{},users=>{}",endUsers.size(),endUsers);
						// With an end user limit of 10 and 12 end users, calLicCont is 2;
						// licenseCount 1 cannot cover it, so an error is added. When it can,
						// licenseCount stays as is, since nothing reads it afterwards.
						if ((license.getUserCount() != null) && (license.getUserCount() < endUsers.size())) {
							calLicCont =  (int) (endUsers.size() -  license.getUserCount());
							if (licenseCount >= 0 && (licenseCount < calLicCont)) {
								errorMessages.add("Max end user count exceeded.");
							} 
						}
						// Apart from seat borrowing, the summed limits are compared with the
						// summed distinct users: in the example 5+2+10=17 against 3+3+12=18, so
						// this message is added too.
						if ((license.getUserCount() + license.getSuperUserCnt() + license.getDevUserCnt()) < (devUsers.size() + superUsers.size() + endUsers.size())) {
							errorMessages.add("Max user count exceeded.");
						}
						UserCountLicenseValidationDTO userCountLicenseValidationDTO = null;
						if (CollectionUtils.isNotEmpty(errorMessages)) {
							// An earlier DTO for the same key is reused and overwritten, so the
							// map holds the latest lists and messages.
							userCountLicenseValidationDTO = OrbitLicenses.getUserCountLicenseValidationObjects().get(tenantKey);
							if (userCountLicenseValidationDTO == null) {
								userCountLicenseValidationDTO = new UserCountLicenseValidationDTO();
							}
							userCountLicenseValidationDTO.setDevUsers(devUsers);
							userCountLicenseValidationDTO.setSuperUsers(superUsers);
							userCountLicenseValidationDTO.setEndUsers(endUsers);
							userCountLicenseValidationDTO.setErrorMessages(errorMessages);
							// The email goes out before the map is updated; if sending throws, the
							// catch below stores an error DTO for this key instead.
							sendUserCountExceedEmailToAdmin(tenant, userCountLicenseValidationDTO, license, false);
							OrbitLicenses.getUserCountLicenseValidationObjects().put(tenantKey, userCountLicenseValidationDTO);
						} else {
							// A clean run stores null, clearing any violation recorded for this
							// key on an earlier run.
							OrbitLicenses.getUserCountLicenseValidationObjects().put(tenantKey, null);
						}
					}
				} catch (Exception ee) {
					// Any failure for this tenant, the email step included, is stored as a single
					// error message under the resolved key and logged, and the loop moves on.
					UserCountLicenseValidationDTO userCountLicenseValidationDTO = new UserCountLicenseValidationDTO();
					Collection<String> errors = new ArrayList<String>();
					errors.add("Error when validating user count license. Error=>"+ee.toString());
					userCountLicenseValidationDTO.setErrorMessages(errors);
					OrbitLicenses.getUserCountLicenseValidationObjects().put(tenantKey, userCountLicenseValidationDTO);
					logger.error("***********************LICENSE ERROR***********************");
					logger.debug("Error when validating user count license for the tenant=>{}", tenant.getName());
					logger.error("Error when validating user count license for the tenant", ee);
				}
			}			

		} catch (Exception e) {
			// Failures outside the per-tenant block, such as reading the tenant list, end the run
			// and are only logged.
			logger.error("Metadata datasource error when validating customers license", e);
		}
	}
	
	/**
	 * Schedules an email job that sends the license user counts of a tenant to its administrator.
	 *
	 * @param tenantDTO tenant to report on
	 * @param userCountLicenseValidationDTO users and error messages to report
	 * @param license license of the tenant
	 * @param licUsrReportFlag true for the users report, false for the violation report
	 */
	private void sendUserCountExceedEmailToAdmin(TenantDTO tenantDTO, UserCountLicenseValidationDTO userCountLicenseValidationDTO, LicenseObject license, Boolean licUsrReportFlag) {
		logger.info("License violation report job is initiating to send email to : " + tenantDTO.getEmail());
		JdbcTemplate jdbcTemplate = new JdbcTemplate(this.dataSource);
		// queryForObject throws when no row or several rows match, which abandons this email and
		// reaches the caller's catch.
		UserTenantDTO userObj = jdbcTemplate.queryForObject(adminUserQuery, new BeanPropertyRowMapper<UserTenantDTO>(UserTenantDTO.class), new Object[] {tenantDTO.getId(), tenantDTO.getAdminuserid() });
		// run as the tenant administrator unless already logged in as that user
		if (SecurityUtils.loggedInUser() == null || !SecurityUtils.loggedInUser().getId().equals(userObj.getId()))
			securityContextProvider.initializeOrbitUserSecurity(userObj.getId(), tenantDTO.getId());
		int devUsers = userCountLicenseValidationDTO.getDevUsers().size();
		int superUsers = userCountLicenseValidationDTO.getSuperUsers().size();
		int endUsers = userCountLicenseValidationDTO.getEndUsers().size();
		int totalUsers = devUsers + superUsers + endUsers;
		Map<String, String> tokens = new HashMap<>();
		tokens.put("name", userObj.getLogin());
		tokens.put("instanceName", license.getDomain());
		tokens.put("fromText", "Nimbus Insights");
		tokens.put("devUsers", (devUsers > 0) ? String.valueOf(devUsers) : "0");
		tokens.put("superUsers", (superUsers > 0) ? String.valueOf(superUsers) : "0");
		tokens.put("endUsers", (endUsers > 0) ? String.valueOf(endUsers) : "0");
		tokens.put("totalUsers", String.valueOf(totalUsers));
		tokens.put("errorMessages", getNames(userCountLicenseValidationDTO.getErrorMessages()));

		// The same all-three-limits rule decides whether real limits and user lists are sent;
		// otherwise every limit and list token reads Unlimited, so no logins are listed.
		if (license.getUserCount() != null && license.getDevUserCnt() != null && license.getSuperUserCnt() != null) {
			Long licDevUsers = license.getDevUserCnt();
			Long licSuperUsers = license.getSuperUserCnt();
			Long licEndUsers = license.getUserCount();
			Long licTotalUsers = licDevUsers + licSuperUsers + licEndUsers;
			// A negative limit is shown as 0, while licTotalUsers is still the raw sum of the
			// three.
			tokens.put("licDevUsers", (licDevUsers > 0L) ? String.valueOf(licDevUsers) : "0");
			tokens.put("licSuperUsers", (licSuperUsers > 0L) ? String.valueOf(licSuperUsers) : "0");
			tokens.put("licEndUsers", (licEndUsers > 0L) ? String.valueOf(licEndUsers) : "0");
			tokens.put("licTotalUsers", String.valueOf(licTotalUsers));
			tokens.put("devUsersList", getNames(userCountLicenseValidationDTO.getDevUsers()));
			tokens.put("superUsersList", getNames(userCountLicenseValidationDTO.getSuperUsers()));
			tokens.put("endUsersList", getNames(userCountLicenseValidationDTO.getEndUsers()));
		} else {
			tokens.put("licDevUsers", UNLIMITEDUSERS);
			tokens.put("licSuperUsers", UNLIMITEDUSERS);
			tokens.put("licEndUsers", UNLIMITEDUSERS);
			tokens.put("licTotalUsers", UNLIMITEDUSERS);
		
			tokens.put("devUsersList", UNLIMITEDUSERS);
			tokens.put("superUsersList", UNLIMITEDUSERS);
			tokens.put("endUsersList", UNLIMITEDUSERS);
		
		}
		// The violation report adds the support mailbox to the recipients, joined with a
		// semicolon; the users report goes to the tenant email only.
		String toEmails = tenantDTO.getEmail();
		if (licUsrReportFlag) {
			tokens.put("title", "Nimbus Insights License Users Report");
			tokens.put("emailBody", "The following below are the users used in Nimbus application.");
		} else {
			tokens.put("title", "Nimbus Insights License Violation Report");
			tokens.put("emailBody", "Nimbus Licensing user limit for this account has been exceeded. Please contact support@nimbus.example to renew it.");
			toEmails += ";support@nimbus.example";
		}

		// The template follows the same flag as the title and body above.
		if (licUsrReportFlag) {
			tokens.put("emailTemplate", "email_templates/license_user-report.html");
		} else {
			tokens.put("emailTemplate", "email_templates/license_expiry.html");
		}
		tokens.put("toEmail", toEmails);

		// create OrbitProcess object, which will become metadata for Process db object
		OrbitProcess orbitProcess = new OrbitProcess();
		// The job belongs to the administrator found above, within the tenant.
		Long userId = userObj.getId();
		Long tenantId = tenantDTO.getId();
		orbitProcess.setUserId(userId);
		orbitProcess.setTenantId(tenantId);
		orbitProcess.setJobName("Email Job");
		orbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");
		// creating email job
		Process process = createEmailProcess(null, OrbitProcessType.EMAIL_NOTIFICATION, tenantDTO.getEmail(), orbitProcess);
		EntityManager em = null;
		try {
			// The process is saved through this tenant's entity manager in its own transaction, so
			// its id is set before the job is built; the manager is closed even if saving fails.
			em = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, tenantId);
			em.getTransaction().begin();
			em.persist(process);
			em.flush();
			em.getTransaction().commit();
		} finally {
			if (em != null)
				em.close();
		}
		Long processId = process.getId();
		// create job info and trigger job
		JobInfo jobInfo = new JobInfo(processId, "" + processId, userObj.getLogin(), "" + userObj.getId(),
				orbitProcess, "com.mivirel.reporting.job.SendEmailJob");
        // The tokens map carries every template value built above to the send job.
        jobInfo.setJobDataType(JobDataType.LICENSE_MONITORING);
		jobInfo.setTokens(tokens);
		try {
			// A trigger failure is logged without its cause and not rethrown, so the saved process
			// remains and the info log below still runs.
			schedulerProxy.triggerJob(jobInfo);
		} catch (Exception e) {
			logger.error("Failed during submitting send email job");
		}		
		logger.info("Email sent to tenant administrator.");
	}
	
	/**
	 * Builds a scheduled email notification process.
	 *
	 * @param parentProcessId not used
	 * @param processType
	 * @param jobName description of the process
	 * @param orbitProcess process details
	 * @return the new, unsaved process
	 */
	public Process createEmailProcess(Long parentProcessId, OrbitProcessType processType, String jobName, OrbitProcess orbitProcess) {
		// The process starts SCHEDULED in phase PENDING with email output, and is not saved here;
		// the caller persists it.
		Process process = new Process(processType);
		process.setStatus(OrbitProcessStatusType.SCHEDULED);
		process.setPhase(OrbitProcessPhaseType.PENDING);
		process.setOutputType(DeliveryType.EMAIL.getValue());
		process.setDescription(jobName);
		process.setDetails(orbitProcess);
		return process;
	}
	
	/**
	 * Joins the names with commas.
	 * 
	 * @param userNames
	 * @return
	 */
	private String getNames(Collection<String> userNames) {
		// Spring's helper returns an empty string for a null or empty collection; [a, b] gives "a,
		// b".
		return org.springframework.util.StringUtils.collectionToDelimitedString(userNames, ", ");		
	}

	/**
	 * Sends the license users report of the tenant to its administrator.
	 *
	 * @param tenantId
	 */
	public void sendLicenseUserReport(Long tenantId) {
		// Same key resolution and user queries as the nightly check, but the report is sent
		// whatever the counts, and nothing is written to the validation map.
		try {
			logger.debug("Execution started for license users report.");
			JdbcTemplate jdbcTemplate = new JdbcTemplate(this.dataSource);
			final List<TenantDTO> tenantList = jdbcTemplate.query(tenantIdQuery,new Object[] {tenantId}, new BeanPropertyRowMapper<TenantDTO>(TenantDTO.class));
			// The audit event is registered once per call, before any tenant is read, so it is
			// recorded even when no tenant or license is found.
			final AuditEventBuilder builder = new AuditEventBuilder(AuditActionType.BUSINESS_UNIT, AuditChangeType.MONITORING,"license user report has sent");
			licenseAuditEventRegister.register(builder);
			// true selects the users-report title, body and template and keeps the support mailbox
			// off the recipients.
			boolean licUsrReportFlag = true;
			for (final TenantDTO tenant : tenantList) {
				String tenantKey = null;
				Set<String> keys = OrbitLicenses.getLicenses().keySet();
				for (String key : keys) {
					if (key.indexOf(".") != -1) {
						if (tenant.getShortname().toLowerCase().equals(key.split("\\.")[0])) {
							tenantKey = key;
							break;
						}						
					}
				}
				if (StringUtils.isBlank(tenantKey)) {
					for (String key : keys) {
						if (key.indexOf(".") == -1) {
							tenantKey = key;
							break;
						}						
					}					
				}

				try {
					logger.debug("tenant license map key=>{} and tenant short name=>{}", tenantKey, tenant.getShortname());
					if (StringUtils.isBlank(tenantKey)) {
						logger.debug("License not loaded for the tenant=>{}", tenant.getShortname());
						continue;
					}
					LicenseObject license = OrbitLicenses.getLicense(tenantKey);
					// Only a missing license stops the report, and return ends the method for any
					// later tenants; a full license is still reported.
					if (license == null) {
						//Valid license
						logger.debug("Valid license.");
						return;
					}					
					List<String> errorMessages = new ArrayList<String>();
					tenantId = tenant.getId();
					Collection<String> devUsers = jdbcTemplate.queryForList(usersQuery, String.class,
							new Object[] { tenantId, tenantId, "DEV", tenantId, tenantId, "DEV" });
					Collection<String> superUsers = jdbcTemplate.queryForList(usersQuery, String.class,
							new Object[] { tenantId, tenantId, "SU", tenantId, tenantId, "SU" });
					Collection<String> endUsers = jdbcTemplate.queryForList(usersQuery, String.class,
							new Object[] { tenantId, tenantId, "EU", tenantId, tenantId, "EU" });					
					// With all three limits set, the lists are made distinct by tier as in the
					// nightly check; otherwise the raw lists are passed, and the email shows
					// Unlimited in their place.
					if (license.getUserCount() != null && license.getDevUserCnt() != null && license.getSuperUserCnt() != null) {
						logger.debug("*************************************************");
						logger.debug("License users report started for tenant=>{}", tenant.getName());
						logger.debug("Dev user count=>{},users=>{}",devUsers.size(),devUsers);						
						superUsers = CollectionUtils.subtract(superUsers, devUsers);
						logger.debug("Super user count=>{},users=>{}",superUsers.size(),superUsers);						
						endUsers = CollectionUtils.subtract(endUsers, devUsers);
						endUsers = CollectionUtils.subtract(endUsers, superUsers);
						logger.debug("End user count=>{},users=>{}",endUsers.size(),endUsers);
					}

					// The error list stays empty, so the errorMessages token is an empty string.
					UserCountLicenseValidationDTO userCountLicenseValidationDTO = new UserCountLicenseValidationDTO();
					userCountLicenseValidationDTO.setDevUsers(devUsers);
					userCountLicenseValidationDTO.setSuperUsers(superUsers);
					userCountLicenseValidationDTO.setEndUsers(endUsers);
					userCountLicenseValidationDTO.setErrorMessages(errorMessages);
					sendUserCountExceedEmailToAdmin(tenant, userCountLicenseValidationDTO, license, licUsrReportFlag);		
				} catch (Exception ee) {
					// Errors are logged and the loop continues with the next tenant.
					UserCountLicenseValidationDTO userCountLicenseValidationDTO = new UserCountLicenseValidationDTO();
					Collection<String> errors = new ArrayList<String>();
					errors.add("Error when validating user count license. Error=>"+ee.toString());
					userCountLicenseValidationDTO.setErrorMessages(errors);
					logger.error("***********************LICENSE ERROR***********************");
					logger.debug("Error when validating user count license for the tenant=>{}", tenant.getName());
					logger.error("Error when validating user count license for the tenant", ee);
				}
			
			}
		} catch (Exception e) {
			logger.error("Metadata datasource error when sending license users report", e);
		} 
		
	}
	
	/**
	 * Collects the license limits and the current user counts of the tenant.
	 *
	 * @param tenantId
	 * @return the license info, or null when no license is loaded for the key
	 */
	public LicenseInfoDTO getLicenseInfo(Long tenantId) {
		// This empty DTO is returned unchanged when no tenant matches, no key resolves, or an
		// exception is caught.
		LicenseInfoDTO licenseInfoDTO = new LicenseInfoDTO();
		// Values left null are shown as Unlimited or Full license in the result.
		Long licTotalUsers = null;
		Date expiresDate = null;
		Long licRemainingDays= null;
		try {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(this.dataSource);
		final List<TenantDTO> tenantList = jdbcTemplate.query(tenantIdQuery,new Object[] {tenantId}, new BeanPropertyRowMapper<TenantDTO>(TenantDTO.class));
		for (final TenantDTO tenant : tenantList) {
			String tenantKey = null;
			Set<String> keys = OrbitLicenses.getLicenses().keySet();
			for (String key : keys) {
				if (key.indexOf(".") != -1) {
					if (tenant.getShortname().toLowerCase().equals(key.split("\\.")[0])) {
						tenantKey = key;
						break;
					}						
				}
			}
			if (StringUtils.isBlank(tenantKey)) {
				for (String key : keys) {
					if (key.indexOf(".") == -1) {
						tenantKey = key;
						break;
					}						
				}					
			}
			
				logger.debug("tenant license map key=>{} and tenant short name=>{}", tenantKey, tenant.getShortname());
				if (StringUtils.isBlank(tenantKey)) {
					logger.debug("License not loaded for the tenant=>{}", tenant.getShortname());
					continue;
				}
				LicenseObject license = OrbitLicenses.getLicense(tenantKey);
				// A missing license is the one case where null is returned.
				if (license == null) {
					//Valid license
					logger.debug("Valid license.");
					return null;
				}					
				tenantId = tenant.getId();
				Collection<String> devUsers = jdbcTemplate.queryForList(usersQuery, String.class,
						new Object[] { tenantId, tenantId, "DEV", tenantId, tenantId, "DEV" });
				
				Collection<String> superUsers = jdbcTemplate.queryForList(usersQuery, String.class,
						new Object[] { tenantId, tenantId, "SU", tenantId, tenantId, "SU" });
				
				Collection<String> endUsers = jdbcTemplate.queryForList(usersQuery, String.class,
						new Object[] { tenantId, tenantId, "EU", tenantId, tenantId, "EU" });
				
				
				// The total limit exists only when all three limits are set.
				if (license.getUserCount() != null && license.getDevUserCnt() != null && license.getSuperUserCnt() != null) {
					Long licDevUsers = license.getDevUserCnt();
					Long licSuperUsers = license.getSuperUserCnt();
					Long licEndUsers = license.getUserCount();
					licTotalUsers = licDevUsers + licSuperUsers + licEndUsers;
				} 
				// Expiry data exists only when the license sets a day count; both the date and the
				// remaining days are counted from the license creation date.
				if(license.getDays() != null) {
					expiresDate = versionController.getExpiresDate(license.getDays().intValue(),license.getCreationDate());
					licRemainingDays = getRemainingDays(license.getCreationDate(), license.getDays());
				}
				logger.debug("*************************************************");
				logger.debug("License users report started for tenant=>{}", tenant.getName());
				logger.debug("Dev user count=>{},users=>{}",devUsers.size(),devUsers);						
				// Unlike the report, the lists are made distinct by tier whether or not limits are
				// set.
				superUsers = CollectionUtils.subtract(superUsers, devUsers);
				logger.debug("Super user count=>{},users=>{}",superUsers.size(),superUsers);						
				endUsers = CollectionUtils.subtract(endUsers, devUsers);
				endUsers = CollectionUtils.subtract(endUsers, superUsers);
				logger.debug("End user count=>{},users=>{}",endUsers.size(),endUsers);
				
				licenseInfoDTO.setLicenseObject(license);
				if(licTotalUsers!= null) {
					licenseInfoDTO.setLicenseTotalUsers(licTotalUsers.toString());
				} else {
					licenseInfoDTO.setLicenseTotalUsers(UNLIMITEDUSERS);
				}
				if(expiresDate != null) {
					// Formatted as two-digit month and day and four-digit year; with no day count
					// the text reads Full license.
					licenseInfoDTO.setLicenseExpiryDate(new SimpleDateFormat("MM/dd/yyyy").format(expiresDate).toString());
				} else {
					licenseInfoDTO.setLicenseExpiryDate("Full license");
				} 
				if(licRemainingDays != null) {
					licenseInfoDTO.setLicenseRemainingDays(licRemainingDays.toString());
				} else {
					licenseInfoDTO.setLicenseRemainingDays(UNLIMITEDUSERS);
				}
				licenseInfoDTO.setDevUsersCnt((devUsers.size() > 0) ? String.valueOf(devUsers.size()) : "0");
				licenseInfoDTO.setSuperUsersCnt((superUsers.size() > 0) ? String.valueOf(superUsers.size()) : "0");
				licenseInfoDTO.setEndUsersCnt((endUsers.size() > 0) ? String.valueOf(endUsers.size()) : "0");
				// The total counts distinct users, since the lists were made distinct above.
				int totalCnt = devUsers.size()+superUsers.size()+endUsers.size();
				licenseInfoDTO.setTotalUsersCnt(String.valueOf(totalCnt));
			}				
		
		} catch (Exception e) {
			logger.error(" Error when sending license info", e);
		}
		return licenseInfoDTO;
	}
	/**
	 * getting the remaining days for the license expire
	 * @param creationDate
	 * @param days
	 * @return
	 */
	private Long getRemainingDays(Date creationDate, Long days) { 
		// Adds days calendar days to the creation date in the default time zone, then turns the
		// gap to now into whole days, truncating toward zero: with days 30 and creation 10.5 days
		// ago, 19.5 days remain and the result is 19. Within a day after the end it gives 0, then
		// negative values.
		Calendar c = Calendar.getInstance(); 
		c.setTime(creationDate); 
		c.add(Calendar.DAY_OF_MONTH, days.intValue());
		Date validUpTo = c.getTime();
		long duration  = validUpTo.getTime() - new Date().getTime();
		long diffInDays = TimeUnit.MILLISECONDS.toDays(duration);
		return diffInDays;
	}
}
