/*
 * Activates an account from an emailed activation key and queues an email with the login details.
 * confirmRegistration validates the license for the request's host, activates the user through
 * UserService and fills a token map with the user's and tenant's details. It records an email
 * process, wraps it in a JobInfo with those tokens, opens a session for the user and triggers the
 * job. License and user-limit exceptions become the unauthorised view with the exception's
 * message; other exceptions propagate.
 */
package com.mivirel.reporting.web.controllers.registration;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.remote.services.JobDataType;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.LicenseService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.LicenseExpiredButAllowLoginWithMessageException;
import com.mivirel.reporting.services.exceptions.LicenseExpiredException;
import com.mivirel.reporting.services.exceptions.LicenseNotFoundException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededButAllowLoginException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededException;
import com.mivirel.reporting.services.exceptions.UserExceededException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.controllers.AbstractController;
import com.mivirel.reporting.web.session.UserSessionProvider;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class RegistrationConfirmController extends AbstractController {

	private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationConfirmController.class);

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private UserService userService;

	@Autowired
	private TenantRepository tenantRepository;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private ProcessService processService;

	@Autowired
	private SchedulerProxy schedulerProxy;

	@Autowired
	private UserSessionProvider userSessionProvider;


	@GetMapping(value = "/web/public/account/registration-confirm")
	public String confirmRegistration(Model model, @RequestParam("activationKey") String token,
									  @RequestParam(value = "_main", required=false) String main,
										HttpServletRequest request) {

		LOGGER.info("User account signup registration confirmation request received");
		String domain = request.getServerName();
		String baseURL = reportingProperties.getBaseURL();

		try {

			if( token == null) {
				model.addAttribute("message", "Invalid token");
				return "auth/unauthorised";
			}

			// The license is checked for the request's host before activation, and the result is
			// passed into activateRegistration.
			LicenseObject licenseObject = licenseService.validateLicenseExpiry(domain);
			User user = null;

			user = userService.activateRegistration(licenseObject, token);

			// A null result means the key matched no pending registration, and it gets the same
			// Invalid token page as a missing key.
			if( user == null) {
				model.addAttribute("message", "Invalid token");
				return "auth/unauthorised";
			}

			Map<String,String> tokens = new HashMap<>();

			// The email title depends on whether the activated user has an authority.
			if(user.getAuthority() != null) {
				tokens.put("title","User Activated");
			}else {
				tokens.put("title","Login Credentials");
			}

			tokens.putIfAbsent("title","Login Credentials");//populate token
			tokens.put("name",user.getFirstName());//populate token
			tokens.put("userName",user.getLogin());//populate token
			// The generated password is sent when one exists; otherwise the template gets a masked
			// placeholder of ten asterisks.
			tokens.put("password",user.getGeneratedPassword() != null ? user.getGeneratedPassword() : "**********");        //populate token
			tokens.put("loginUrl",baseURL); //populate token
			Tenant tenant = user.getTenant();
			// When _main names a tenant, the email's tenant name and admin email come from that
			// tenant; an unknown short name is rejected.
			if(StringUtils.isNotBlank(main)){
				//When a main tenant is given, email tokens are taken from that tenant.
				tenant = tenantRepository.findByShortName(main);

				if( tenant == null) {
					model.addAttribute("message", "Invalid token");
					return "auth/unauthorised";
				}
			}

			tokens.put("tenantName", tenant.getName());
			tokens.put("tenantEmail", tenant.getAdminEmail());
			tokens.put("msg", "Your account is activated for");

			tokens.put("toEmail", user.getEmail());//populate token


			//Creating job info with details about process
			OrbitProcess orbitProcess = new OrbitProcess();
			Long userId = user.getId();
			// The process and job always use the user's own tenant, even when _main chose another
			// tenant for the email tokens.
			Long tenantId = user.getTenant().getId();
			orbitProcess.setUserId(userId);
			orbitProcess.setTenantId(tenantId);
			orbitProcess.setJobName("Email Job");
			orbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");

			// Creates the process record first, because its id becomes both the job's id and its
			// string key.
			Long processId = processService.createEmailProcess(null, OrbitProcessType.USER_ACTIVATION_EMAIL,
							"User Login details email("+user.getEmail()+")", orbitProcess);

			// Ids are turned into strings by concatenation, so process 42 gives the key "42".
			JobInfo jobInfo = new JobInfo(processId, ""+processId, user.getLogin(), ""+user.getTenant().getId(),
							orbitProcess,"com.mivirel.reporting.job.SendEmailJob");

			jobInfo.setJobDataType(JobDataType.REGISTRATION_CONFIRM);
			jobInfo.setTokens(tokens);

			// Obtains a session for the user and tenant before the email job is triggered.
			userSessionProvider.getSession(user.getLogin(), tenantId);

			// Only the job is triggered here; whether it runs now or later is left to the
			// scheduler.
			schedulerProxy.triggerJob(jobInfo);

			return "auth/activationSuccess";

		} catch (UserExceededException e) {
			model.addAttribute("message", e.getMessage());
			return "auth/unauthorised";

		} catch (LicenseNotFoundException e) {
			model.addAttribute("message", e.getMessage());
			return "auth/unauthorised";

		} catch (LicenseExpiredException e) {
			model.addAttribute("message", e.getMessage());
			return "auth/unauthorised";

		} catch (LicenseExpiredButAllowLoginWithMessageException e) {
			model.addAttribute("message", e.getMessage());
			return "auth/unauthorised";

		} catch (LicenseUserCountExceededException e) {
			model.addAttribute("message", e.getMessage());
			return "auth/unauthorised";

		} catch (LicenseUserCountExceededButAllowLoginException e) {
			model.addAttribute("message", e.getMessage());
			return "auth/unauthorised";

		}
	}

}
