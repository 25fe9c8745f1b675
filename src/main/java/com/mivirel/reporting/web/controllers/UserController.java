package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.filter.NumericFilter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.MenuItem;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.SamlAuthDefinition;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.BusinessRoleDTO;
import com.mivirel.reporting.dto.ChangePasswordDTO;
import com.mivirel.reporting.dto.ClientObject;
import com.mivirel.reporting.dto.ConcurrentJobDTO;
import com.mivirel.reporting.dto.HomeReportWidgetsModel;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.UserDTO;
import com.mivirel.reporting.event.CommonEventRegister;
import com.mivirel.reporting.event.EventBuilder;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.HomeAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.util.SecurityAssociationAuditUtil;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.metadata.util.EntityManagerUtils;
import com.mivirel.reporting.remote.services.JobDataType;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.MetaObjectSecurityRepository;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.saml.service.impl.SAMLAuthorityService;
import com.mivirel.reporting.services.ILicenseInfoService;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.services.TranslatedLabelService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.LicenseNotFoundException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.UserExceededException;
import com.mivirel.reporting.services.util.RandomUtil;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.dto.TranslatedLabelDTO;
import com.mivirel.reporting.web.security.OrbitWebSpamProtection;
import com.mivirel.reporting.web.security.recaptcha.service.IReCaptchaService;
import com.mivirel.reporting.web.session.UserSessionProvider;
import com.mivirel.reporting.web.util.ImageUtil;
import com.mivirel.reporting.web.util.LicenseDataHolder;
import com.mivirel.reporting.web.util.OrbitPreferences;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.ConstraintViolationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.passay.CharacterRule;
import org.passay.EnglishCharacterData;
import org.passay.PasswordGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.util.Base64Utils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * UserController containing extdirect methods.
 */
@Controller("UserController")
public class UserController extends AbstractController {
	private static final Logger logger = LoggerFactory
			.getLogger(UserController.class);

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private ILicenseInfoService licenseInfoService;

	@Autowired
	private UserService userService;

	@Autowired
	private SecurityService securityService;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private TranslatedLabelService translatedLabelService;

	@Autowired
	private SchedulerProxy schedulerProxy;

	@Autowired
	private ProcessService processService;

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private TenantRepository tenantRepository;

	@Autowired
	private EntityManagerUtils emUtils;

	@Autowired
	private SAMLAuthorityService authorityService;
	
	@Autowired
	private UserSessionProvider userSessionProvider;
	
	@Autowired
	protected EventRegister<AuditEvent> auditEventRegister;
	
	@Autowired
	private CommonEventRegister commonEventRegister;
	
	@Autowired
	private ObjectMapper objectMapper;
	
	@Autowired
    private IReCaptchaService captchaService;
	
	@Autowired
	private OrbitWebSpamProtection orbitWebSpamProtection;
	
	@Autowired
	private MetaObjectSecurityRepository metaObjectSecurityRepository;


	/**
	 * The function used to save the Home settings.
	 * <p>
	 * This is wrapped in the @ExtDirectMethod because it will called from the Ext js
	 *
	 * @param homeSettings The selected widgets in the home. This should be in Json format.
	 * @param reportModels The report associated in the widgets.
	 */
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).HOME)")
	@ExtDirectMethod
	public void saveHomeChanges(String homeSettings,
			HomeReportWidgetsModel reportModels) {
		Long userId = SecurityUtils.loggedInUser().getId();
		User user = userRepository.getOne(userId);
		
		EventContext eventContext = new HomeAuditTranslator(homeSettings, AuditActionType.HOME,
                "Home settings saved successfully", AuditChangeType.CREATE).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(eventContext);
		auditEventRegister.register(builder);
		
		if (user.getSettings() == null) {
			user.setSettings(userService.getDefaultSettings());
		}
		user.getSettings().put("HOME_WIDGETS", homeSettings);
		user.getSettings().put("REPORT_WIDGETS", reportModels);
		userRepository.save(user);
		logger.debug("Home settings saved successfully.");
	}

	/**
	 * @param session
	 */
	@ExtDirectMethod
	public void loggedOut(HttpSession session) {
		logger.debug("Before session is invalidating for the user=>{}", SecurityUtils.getCurrentLogin());
		session.invalidate();

	}

	/**
	 * This method is used to update the user settings.The setting contains following keys
	 * <ul>
	 * <li>THOUSAND_SEPARATOR</li>
	 * <li>DECIMAL_SEPARATOR</li>
	 * <li>NO_OF_DIGITS</li>
	 * <li>LOCALE</li>
	 * <li>DATE_FORMAT</li>
	 * <li>THEME</li>
	 * <li>NAVIGATION</li>
	 * <li>DEFAULT_PAGE</li>
	 * </ul>
	 * The above keys will be set to user settings
	 * @param clientSettings
	 * @param request
	 * @return
	 */
	@ExtDirectMethod
	public ClientObject saveUserSettings(
			HashMap<String, Object> clientSettings, HttpServletRequest request) {
		Long userId = SecurityUtils.loggedInUser().getId();
		User user = userRepository.getOne(userId);
		if (user.getSettings() == null) {
			user.setSettings(userService.getDefaultSettings());
		}

		final Map<String, Object> userSettings = user.getSettings();
		String numerFormat = (String) clientSettings.get("NUMBER_FORMAT");
		if (numerFormat != null) {
			String[] parts = numerFormat.split("~");
			userSettings.put("THOUSAND_SEPARATOR", parts[0]);
			userSettings.put("DECIMAL_SEPARATOR", parts[1]);
			userSettings.put("NO_OF_DIGITS", parts[2]);
		}
		userSettings.put("LOCALE", clientSettings.get("LOCALE"));
		userSettings.put("DATE_FORMAT", clientSettings.get("DATE_FORMAT"));
		userSettings.put("THEME", clientSettings.get("THEME"));
		userSettings.put("NAVIGATION", clientSettings.get("NAVIGATION"));
		userSettings.put("DEFAULT_PAGE", clientSettings.get("DEFAULT_PAGE"));
		user.setSettings(userSettings);
		user.setLangKey((String) clientSettings.get("LOCALE"));
		userRepository.save(user);
		return getLoggedInUserInfo(request);
	}
	
	/**
	 * This method is used to get the details of the logged in user.
	 * 
	 * @param request
	 * @return {@link ClientObject} containing the user details
	 */
	@ExtDirectMethod
	public ClientObject getLoggedInUserInfo(HttpServletRequest request) {
		ClientObject userDetails = new ClientObject();
		Long userId = SecurityUtils.loggedInUser().getId();
		User user = userRepository.getOne(userId);
		userDetails.setUser(user);
		userDetails.setPreferenceScheduleNotify(OrbitPreferences.getScheduleNotifyMe());
		userDetails.setPreferenceScheduleRunImmediately(OrbitPreferences.getScheduleRunImmediately());
		Map<String, Object> settings = user.getSettings();
		if (settings == null || settings.size() == 0) {
			settings = userService.getDefaultSettings();
		}

		userDetails.setSettings(settings);
		userDetails.setPreferences(OrbitPreferences.getCurrentTenantPreferences());
		Map<String, Boolean> permissions =  SecurityUtils.getUserPermissions();
		if(permissions == null || permissions.size() == 0) {
			LicenseObject licenseObject = SecurityUtils.getLicense();
			permissions =  securityService.getUserPermissions(licenseObject, userId);
			logger.info("Added permissions based on license object");
		}
		userDetails.setPermissions(permissions);
		userDetails.setContextPath(request.getContextPath());
		userDetails.setProfilePicExistPath("getprofilepic");
		
		byte[] profilePic = user.getProfilePicture();
		if( profilePic != null) {
			userDetails.setProfilePicPath("data:image/png;base64, " +Base64Utils.encodeToString(profilePic) );
		}

		byte[] appLogo = user.getTenant().getLogo();
		if( appLogo != null) {
			userDetails.setApplogo("data:image/png;base64, " +Base64Utils.encodeToString(appLogo) );
		}


		List<ConcurrentJobDTO> jobs = metaObjectService.findUserJobs(user);
		userDetails.setJobs(jobs);

		userDetails.setBannerText(user.getTenant().getBannerText());
		
		userDetails.setSessionTimeInterval(request.getSession().getMaxInactiveInterval()/60);
		
		if(authorityService.isSamlIdpLogin(user.getTenant().getShortName())) {
			userDetails.setLogoutUrl("saml/logout");
		}

		return userDetails;
	}

	@ExtDirectMethod
	public List<ConcurrentJobDTO> getConcurrentJobDTO(HttpServletRequest request) {
		Long userId = SecurityUtils.loggedInUser().getId();
		User user = userRepository.getOne(userId);
		List<ConcurrentJobDTO> jobs = metaObjectService.findUserJobs(user);
		return jobs;
	}

	/**
	 * This method is used to get the business roles by security parameters.
	 * If the report is created by the logged in user or shared directly with him, all of his
	 * roles having an auth role key are returned. Otherwise only his roles having an auth role key
	 * that are configured in the security of the report and of the business object are returned.
	 * 
	 * @param businessObjectId {@link Long}.
	 * @param reportId  {@link Long}.
	 * @return the {@link List}.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<BusinessRoleDTO> getBusinessRoles(
			@RequestParam(value = "businessObjectId", required = false) Long businessObjectId,
			@RequestParam("reportId") Long reportId) {
		logger.debug("Getting business roles. reportId=>{} and businessObjectId=>{}", reportId,
				businessObjectId);
		User user = SecurityUtils.loggedInUser();
		Set<Role> roles = user.getRoles();
		Set<Group> userGroups = SecurityUtils.loggedInUser().getGroups();
		for (Group group : userGroups) {
			roles.addAll(group.getRoles());
		}
		Set<Role> securityRoles = new HashSet<Role>();
		boolean directShare = false;
		List<BusinessRoleDTO> businessRoles = new ArrayList<BusinessRoleDTO>();

		// Check whether report is created by current user
		if (reportId != null && reportId > 0) {
			MetaObject report = metaObjectRepository.getOne(reportId);
			if (report != null && report.getCreatedBy().longValue() != user.getId()) {
				if(metaObjectSecurityRepository.hasUserShare(reportId, user.getId().longValue()) > 0) {
					directShare = true;
				}
				if(!directShare) {
					Set<Role> metaObjectSecurityRoles = metaObjectService.getMetaObjectSecurityRoles(report.getId());
					securityRoles.addAll(metaObjectSecurityRoles);
				}
			} else {
				directShare = true;
			}
		}

		// Not created by or shared with the current user: restrict to the configured security roles
		if (!directShare) {
			if (businessObjectId != null) {
				securityRoles.addAll(metaObjectService.getMetaObjectSecurityRoles(businessObjectId));
			}
			for (Role role : roles) {
				if (StringUtils.isNotBlank(role.getAuthRoleKey()) && securityRoles.contains(role)) {
					businessRoles.add(new BusinessRoleDTO(role.getId(), role.getName()));
				}
			}
		} else {
			for (Role role : roles) {
				if (StringUtils.isNotBlank(role.getAuthRoleKey())) {
					businessRoles.add(new BusinessRoleDTO(role.getId(), role.getName()));
				}
			}
		}

		if (businessRoles.size() > 0) {
			Collections.sort(businessRoles, new Comparator<BusinessRoleDTO>() {
				public int compare(final BusinessRoleDTO object1, final BusinessRoleDTO object2) {
					return object1.getRoleName().compareToIgnoreCase(object2.getRoleName());
				}
			});
		}
		return new ExtDirectStoreResult<BusinessRoleDTO>(businessRoles);
	}
	/**
	 * Gets the business roles of the logged in user that are configured in the security of
	 * the business object or of the report.
	 * @param businessObjectId
	 * @param reportId
	 * @return
	 */

	@ExtDirectMethod
	public List<BusinessRoleDTO> getRespBusinessRoles(Long businessObjectId,Long reportId) {
		logger.debug("Getting business roles. reportId=>{} and businessObjectId=>{}", reportId,
				businessObjectId);
		User loggedInUser = SecurityUtils.loggedInUser();
		User user = userRepository.getOne(loggedInUser.getId());
		Set<Role> roles = user.getRoles();
		Set<Group> userGroups = SecurityUtils.loggedInUser().getGroups();

		for (Group group : userGroups) {
			roles.addAll(group.getRoles());
		}

		Set<Role> securityRoles = new HashSet<Role>();
		securityRoles.addAll(metaObjectService.getMetaObjectSecurityRoles(businessObjectId));
		securityRoles.addAll(metaObjectService.getMetaObjectSecurityRoles(reportId));

		List<BusinessRoleDTO> businessRoles = new ArrayList<BusinessRoleDTO>();

		for (Role role : roles) {
			if (StringUtils.isNotBlank(role.getAuthRoleKey()) && securityRoles.contains(role)) {
				businessRoles.add(new BusinessRoleDTO(role.getId(), role.getName()));
			}
		}

		if (businessRoles.size() > 0) {
			Collections.sort(businessRoles, new Comparator<BusinessRoleDTO>() {
				public int compare(final BusinessRoleDTO object1, final BusinessRoleDTO object2) {
					return object1.getRoleName().compareToIgnoreCase(object2.getRoleName());
				}
			});
		}
		return businessRoles;
	}

	/**
	 * Fetch all users of the logged-in user's tenant.
	 *
	 * @return
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<User> getAll() {
		ExtDirectStoreResult<User> result = new ExtDirectStoreResult<User>(
				userRepository.findAllByTenant(SecurityUtils.getUserTenant()));
		return result;
	}

	/**
	 * This method is used to update the user group association and user role
	 * association.
	 * 
	 * @param saveUsersList
	 * @return
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SAVE_USER)")
	public String assignGroupsAndRoles(List<User> saveUsersList) {
		String result = null;
		try {
			List<EventBuilder<?>> builders = prepareAuditContext(saveUsersList);
			securityService.assignGroupsAndRoles(saveUsersList);
			result = "success";
			commonEventRegister.register(builders);
		} catch (Exception e) {
			logger.error("error in assignGroupsAndRoles" + this, e);
			result = e.getMessage();
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private List<EventBuilder<?>> prepareAuditContext(List<User> afterUserList) {
		List<EventBuilder<?>> builders = new ArrayList<EventBuilder<?>>();
		try
		{
			for(User afterUser : afterUserList)
			{
				User beforeUser = userRepository.getOne(afterUser.getId());
				prepareAuditContext(beforeUser, afterUser, builders);
			}		
		}catch (Exception exception) {
			logger.error("Error while preparing user association audit context ", exception);
		}		
		return builders;
	}
	
	private void prepareAuditContext(User beforeUser, User afterUser, List<EventBuilder<?>> builders) {
		Set<Role> beforeRoles = beforeUser.getRoles();
		Set<Role> afterRoles = afterUser.getRoles();
		SecurityAssociationAuditUtil.populateRoleAssociationAuditBuilders(
				beforeUser.getId(), beforeUser.getLogin(), beforeRoles, afterRoles, AuditActionType.USER_ROLE, "User", builders);

		Set<Group> beforeGroups = beforeUser.getGroups();
		Set<Group> afterGroups = afterUser.getGroups();
		SecurityAssociationAuditUtil.populateGroupAssociationAuditBuilders(
				beforeUser.getId(), beforeUser.getLogin(), beforeGroups, afterGroups, AuditActionType.ROLE_GROUP,
				"User", builders);
	}


	/**
	 * A function registered to the extdirect for create, update the
	 * {@link User} object.
	 * <p>
	 * This is wrapped in the @ExtDirectMethod because it will called from the
	 * Ext js
	 * </p>
	 * 
	 * @param saveUsersList saveUsersList
	 * @return {@link ExtDirectStoreResult}
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).USERS)")
	public ExtDirectStoreResult<User> createOrUpdate(
			List<User> saveUsersList, HttpServletRequest request) throws UserExceededException {
		List<User> updatedUsers = new ArrayList<>();
		LicenseObject license = SecurityUtils.getLicense();
		Iterator<User> iterator = saveUsersList.iterator();
		while (iterator.hasNext()) {
			User user = iterator.next();
			if (user.getActivated()) {
				if (!license.getFullLicense() && license.getUserCount() != null && license.getDevUserCnt() != null
						&& license.getSuperUserCnt() != null) {
					Long licTotalUsers = license.getUserCount() + license.getDevUserCnt() + license.getSuperUserCnt();
					if (userRepository.getActiveUserCount() >= licTotalUsers) {
						throw new UserExceededException(
								"Number of users exceeded, please contact sales@vendor.example for updated license.");
					}
				}
			}

			User updatedUser = userRepository.getOne(user.getId());
			updatedUser.setActivated(user.getActivated());
			if (user.getActivated()) {
				updatedUser.setActivationKey(RandomUtil.generateActivationKey());
			}
			updatedUser = userRepository.save(updatedUser);
			updatedUsers.add(updatedUser);
			if (StringUtils.isBlank(updatedUser.getEmail())) {
				logger.info("Unable to send user activation mail. User does not have email id********************");
			} else if (updatedUser.getActivated()) {
				sendUserActivationEmail(updatedUser, request);
			}
		}
		ExtDirectStoreResult<User> result = new ExtDirectStoreResult<User>(
				updatedUsers);
		return result;
	}

	
	/**
	 * This function is used to trigger the email for customer to activate
	 * registered user.
	 * 
	 * @param user
	 * @param request
	 */
	private void sendUserActivationEmail(User user, HttpServletRequest request) {
		if (user.getEmail() != null) {
			String baseURL = reportingProperties.getBaseURL();
			String url = baseURL + "/web/public/account/registration-confirm?activationKey="
					+ user.getActivationKey();

			logger.debug("User activation url=>{}", baseURL + "/web/public/account/registration-confirm");
			Map<String, String> tokens = new HashMap<String, String>();
			tokens.put("title", "Orbit Application User Activation");
			tokens.put("name", user.getFirstName());
			tokens.put("url", url);
			tokens.put("serverPath", baseURL);
			tokens.put("tenantName", user.getTenant().getName());

			tokens.put("tenantEmail", user.getTenant().getAdminEmail());
			try {
				tokens.put("toEmail", user.getEmail());
				OrbitProcess orbitProcess = new OrbitProcess();

				Long userId = SecurityUtils.loggedInUser().getId();
				Long tenantId = SecurityUtils.loggedInUser().getTenant().getId();

				orbitProcess.setUserId(userId);
				orbitProcess.setTenantId(tenantId);
				orbitProcess.setJobName("Email Job");
				orbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");
				Long processId = processService.createEmailProcess(null, OrbitProcessType.USER_ACTIVATION_EMAIL,
						"User activation email for " + user.getEmail(), orbitProcess);
				JobInfo jobInfo = new JobInfo(processId, "" + processId, user.getLogin(), user.getTenant().getId() + "",
						orbitProcess, "com.mivirel.reporting.job.SendEmailJob");
				jobInfo.setJobDataType(JobDataType.USER_CNTR_SEND_USERACTIVATION);
				
				Authority authority = user.getAuthority();
				if(authority != null && authority.getAuthentication() != null 
						&& authority.getAuthentication().getAuthorityDefinition() instanceof SamlAuthDefinition) {
					logger.info("SAML authority user is triggered for user activation. Username is : [{}]", user.getLogin());
					tokens.put("url", baseURL);
					jobInfo.setJobDataType(JobDataType.SAML_USER_CNTR_SEND_USERACTIVATION);
				}
				
				jobInfo.setTokens(tokens);
				schedulerProxy.triggerJob(jobInfo);
			} catch (Exception e) {
				logger.error("Failed sending activation email to {}", user.getEmail(), e);
			}
		} else {
			throw new IllegalStateException("Activation email cannot be sent, user email is blank!");
		}
	}

	/**
	 * This method will be called from Ext js front end which will submit the
	 * form with the {@link User} as an input parameter
	 * <p>
	 * The user object will save to the database if there are no binding errors.
	 * </p>
	 * <p>
	 * This method in Ext direct will be called only when the form post happens.
	 * </p>
	 * 
	 * @param user The {@link User}.
	 * @param result The {@link BindingResult}.
	 * @return The {@link ExtDirectFormPostResult}
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).USERS)")
	public ExtDirectFormPostResult saveUser(User user, BindingResult result)
			throws UnAuthorizedOrbitActionException {

		if (user.getId() != null && user.getId() > 0) {
			if (!SecurityUtils.getUserPermissions().get("UPDATE_USER")
					&& !SecurityUtils.loggedInUser().getId().equals(user.getId())) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED:" + "UPDATE_USER");
			}
		} else {
			if (!SecurityUtils.getUserPermissions().get("CREATE_USER")) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED:" + "CREATE_USER");
			}
		}

		ExtDirectFormPostResult response = new ExtDirectFormPostResult();
		// user exceeded check in server.
		LicenseObject license = SecurityUtils.getLicense();
		if (!license.getFullLicense() && license.getUserCount() != null && license.getDevUserCnt() != null
				&& license.getSuperUserCnt() != null) {
			Long licTotalUsers = license.getUserCount() + license.getDevUserCnt() + license.getSuperUserCnt();
			if (userRepository.getActiveUserCount() >= licTotalUsers) {
				response.addResultProperty("errormsg",
						"Number of users exceeded, please contact sales@vendor.example for updated license.");
				logger.debug("No of users exceeded.");
				return response;
			}
		}

		if (!result.hasErrors()) {
			try {
				user = userService.saveUser(user);
			} catch (NameAlreadyExistException e) {
				response.addError("login", e.getMessage());
				logger.error("A user already exists with '{}' username", user.getLogin()); 
				return response;
			}
			response.addResultProperty("UserId", user != null ? user.getId() : null);
			return response;
		} else {
			return new ExtDirectFormPostResult(result);
		}
	}

	/**
	 * This method is used to change the password for current user.
	 * 
	 * @param oldPassword The old Password.
	 * @param newPassword The new Password
	 * @return The <B>success</B> if there is no exception.Otherwise return exception message.
	 */
	@ExtDirectMethod
	public String changePassword(String oldPassword, String newPassword) {

		try {
			ChangePasswordDTO dto = new ChangePasswordDTO(oldPassword,
					newPassword);
			userService.changePassword(dto);
			return "success";
		} catch (ConstraintViolationException e) {
			logger.error("Change password failed {}", e);
			return "Password must be 8 or more characters in length.," +
					"Password must contain 1 or more uppercase characters.," + "Password must contain 1 or more digit characters.";
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * A function registered to the extdirect for create or update
	 * {@link Role} which assigned to the {@link User} object.
	 * <p>
	 * This is wrapped in the @ExtDirectMethod because it will called from the
	 * Ext js
	 * </p>
	 * 
	 * @param userId The id of the User.
	 * @param saveRoleList The {@link List} of {@link Role}.
	 * @return {@link ExtDirectStoreResult<Role>}
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).USERS)")
	public ExtDirectStoreResult<Role> createOrUpdateUserRoles(
			@RequestParam("userId") long userId, List<Role> saveRoleList) {
		User user = userRepository.getOne(userId);

		Set<Role> roles = new HashSet<Role>();
		Iterator<Role> iterator = saveRoleList.iterator();
		while (iterator.hasNext()) {
			Role role = iterator.next();
			roles.add(role);
		}
		user.setRoles(roles);
		userRepository.save(user);
		return new ExtDirectStoreResult<Role>(userService.getRolesByUserId(userId));
	}

	/**
	 * A function regsitered to the extdirect call for deleting the roles
	 * assigned to the {@link User} object.
	 * <p>
	 * This is wrapped in the @ExtDirectMethod because it will called from the
	 * Ext js
	 * </p>
	 * 
	 * @param userId The id of the User.
	 * @param saveAuthList The {@link List} of {@link Role}.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).USERS)")
	public void deleteUserRoles(@RequestParam("userId") long userId, List<Role> saveAuthList) {

		User user = userRepository.getOne(userId);
		Set<Role> roles = user.getRoles();
		Iterator<Role> iterator = saveAuthList.iterator();
		while (iterator.hasNext()) {
			Role role = iterator.next();
			roles.remove(role);
		}
		userRepository.save(user);

	}

	/**
	 * A function registered to the extdirect for fetch the {@link MenuItem} by
	 * the {@link Role}.
	 * <p>
	 * This is wrapped in the @ExtDirectMethod because it will called from the
	 * Ext js.
	 * </p>
	 * 
	 * @param request The {@link HttpServletRequest}
	 * @return {@link ExtDirectStoreResult}
	 * @throws LicenseNotFoundException
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<INode> getUserMenus(HttpServletRequest request) throws LicenseNotFoundException {
		User user = SecurityUtils.loggedInUser();
		LicenseDataHolder dataHolder = licenseInfoService.getLicenseByDomain(request.getServerName());
		if (dataHolder.getCode() == 600 || dataHolder.getCode() == 601) {
			throw new LicenseNotFoundException("License not exist");
		} else {
			return new ExtDirectStoreResult<INode>(
					securityService.getUserMenus(dataHolder, user.getId()));
		}
	}

	/**
	 * Returns the menu name as list.
	 * @return The {@link MenuItem} as list.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<MenuItem> getUserMenuNames() {
		User user = SecurityUtils.loggedInUser();
		return new ExtDirectStoreResult<MenuItem>(securityService.getUserMenuNames(user.getId()));
	}

	/**
	 * This method is used to fetch the users based on the group or the role.
	 *
	 * @param storeReadRequest The {@link ExtDirectStoreReadRequest}
	 * @return The ExtDirectStoreResult containing the User list.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<User> getUsers(ExtDirectStoreReadRequest storeReadRequest) {
		String fieldName = storeReadRequest.getFilters().get(0).getField();
		ExtDirectStoreResult<User> result;
		if (StringUtils.equalsIgnoreCase("groupId", fieldName)) {
			Long groupId = ((NumericFilter) storeReadRequest.getFirstFilterForField(fieldName)).getValue().longValue();
			result = new ExtDirectStoreResult<User>(
					securityService.getUsersByGroupId(groupId));
		} else {
			Long roleId = ((NumericFilter) storeReadRequest.getFirstFilterForField(fieldName)).getValue().longValue();
			result = new ExtDirectStoreResult<User>(
					securityService.getUsersByRoleId(roleId));
		}
		return result;
	}

	/**
	 * Deletes the user from the db using the spring data.
	 * @param deletedUsers The deleted {@link User} list.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELETE_USER)")
	public void delete(List<User> deletedUsers) {
		userRepository.deleteAll(deletedUsers);
	}

	/**
	 * This method is used to delete the user from the client.
	 *
	 * @param userId The id of the User.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELETE_USER)")
	public void deleteUser(Long userId) {
		userService.deleteUser(userId);
	}


	/**
	 * This method is used to save the file in the server.
	 *
	 * @param fileUpload
	 * @return
	 * @throws IOException
	 */
	@PostMapping("/web/secure/uploadFileToServer")
	@ResponseBody
	public ExtDirectFormPostResult uploadFileToServer(
			@RequestPart MultipartFile fileUpload) throws IOException {
		ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
		String fileName = "pic" + SecurityUtils.getCurrentLogin() + System.currentTimeMillis();
		File savedFile = ImageUtil.uploadFileToServer(fileUpload, fileName, reportingProperties.getTemporaryFilesDirectory());
		if (savedFile == null) {
			fileName = null;
			logger.debug("In uploadFileToServer method ,File is not saved on server ");
		}
		resp.addResultProperty("fileName", fileName);

		//  Return File As String to display in Html Area.
		byte[] bytes = null;
		String base64ImgFile = null;
		try {
			if (savedFile != null) {
				bytes = FileUtils.readFileToByteArray(savedFile);
				if (bytes != null) {
					base64ImgFile = "data:image/png;base64," + Base64Utils.encodeToString(bytes);
				}
			}
			resp.addResultProperty("base64Img", base64ImgFile);
		} catch (Exception ex) {

		}
		return resp;
	}


	/**
	 * Gets the profile image of the user.
	 *
	 * @param userId The user id.
	 * @return The byte array containing the image.
	 */
	@ResponseBody
	@GetMapping(value = "/web/secure/getprofilepic/{userId}", produces = {MediaType.IMAGE_JPEG_VALUE, MediaType.IMAGE_GIF_VALUE, MediaType.IMAGE_PNG_VALUE})
	public byte[] getProfilepic(@PathVariable("userId") Long userId ) {

		User user = userRepository.getOne(userId);
		byte[] profilepic = user.getProfilePicture();
		if (profilepic != null) {
			return profilepic;
		} else {
			logger.debug("In getProfilepic method ,no profile pic is saved for the user {}", SecurityUtils.getCurrentLogin());
			return null;
		}

	}
	/**
	 * Gets the thread owner image.
	 *
	 * @param ownerId The owner ID.
	 * @return Gets the owner profile picture, Else the default image.
	 */
	@ResponseBody
	@GetMapping(value = "/web/secure/collab/thread-owner", produces = { MediaType.IMAGE_JPEG_VALUE, MediaType.IMAGE_GIF_VALUE, MediaType.IMAGE_PNG_VALUE })
	public byte[] getThreadOwnerPic(@RequestParam("ownerId") Long ownerId ,HttpServletRequest request) {
		User user = userRepository.getOne(ownerId);
		byte[] profilepic = user.getProfilePicture();
		if (profilepic != null) {
			return profilepic;
		} else {
			ResourceLoader loader = new ResourceLoader("images/default-profile-pic.png");
			try ( InputStream inputStream = loader.getResource();
					ByteArrayOutputStream baos = new ByteArrayOutputStream(); ) {
				IOUtils.copy(inputStream,baos);
				return baos.toByteArray();
			} catch (IOException e) {
				logger.error("Error when getting default profile pic",e );
			}
		}
		return null;
	}

	/**
	 * Gets uploaded image for profile.
	 *
	 * @param fileName The filename.
	 * @return The returned bytes.
	 */
	@ResponseBody
	@GetMapping(value = "/web/secure/getuploadedpic", produces = {MediaType.IMAGE_JPEG_VALUE, MediaType.IMAGE_GIF_VALUE, MediaType.IMAGE_PNG_VALUE })
	public byte[] getUploadedpic( @RequestParam("fileName") String fileName  ) {
		byte[] bytes = null;
		try {
			 File tempImageFile = resolveTemporaryFile(fileName);
			 bytes = FileUtils.readFileToByteArray(tempImageFile);
		} catch (IOException ex) {
			logger.error("Error when reading uploaded pic", ex);
		}
		return bytes;
	}

	/**
	 * This method is used to crop and save the profile pic.
	 *
	 * @param fileName The file name of the image.
	 * @param height The height of the profile picture.
	 * @param width The width of the profile picture.
	 * @param xPosition The x position of the profile picture.
	 * @param yPosition The y position of the profile picture.
	 * @return The bytes of the cropped image.
	 */
	@ExtDirectMethod
	public byte[] saveProfilePicture(String fileName, int height, Integer width, Integer xPosition,  Integer yPosition  ) {

		byte[] bytes = null;

		Long userId = SecurityUtils.loggedInUser().getId();
		User user = userRepository.getOne(userId);
		try {

			File imageFile = resolveTemporaryFile(fileName);
			ByteArrayOutputStream baos = ImageUtil.crop(imageFile, xPosition, yPosition, width, height);
			bytes = baos.toByteArray();

			user.setProfilePicture(bytes);
			userRepository.save(user);
		} catch (IOException ex) {
			logger.debug("Exception in saveProfilepic", ex);
		}

		return bytes;
	}

	/**
	 * Resolves a file name inside the temporary files directory.
	 *
	 * @param fileName The file name.
	 * @return The file within the temporary files directory.
	 * @throws IOException If the name resolves outside the temporary files directory.
	 */
	private File resolveTemporaryFile(String fileName) throws IOException {
		File baseDir = new File(reportingProperties.getTemporaryFilesDirectory(), ".").getCanonicalFile();
		File file = new File(reportingProperties.getTemporaryFilesDirectory(), fileName).getCanonicalFile();
		if (!file.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("File is not within the temporary files directory: " + fileName);
		}
		return file;
	}
	
	
	/**
	 * The method will generate new system password.
	 * 
	 * @return The newly created password.
	 */
	@ExtDirectMethod
	public String generateSystemPassword() {

		List<CharacterRule> rules = Arrays.asList(
				// at least one upper-case character
				new CharacterRule(EnglishCharacterData.UpperCase, 1),
				// at least one lower-case character
				new CharacterRule(EnglishCharacterData.LowerCase, 1),
				// at least one digit character
				new CharacterRule(EnglishCharacterData.Digit, 1));

		PasswordGenerator generator = new PasswordGenerator();
		// Generated password is 12 characters long
		String password = generator.generatePassword(12, rules);
		return password;

	}

	/**
	 * This method will be called by the admin user to reset user password.
	 * 
	 * @param user The {@link User}
	 * @param result The {@link BindingResult}.
	 * @param request The {@link HttpServletRequest}.
	 * @return The {@link ExtDirectFormPostResult}.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).RESETPASSWORD_USER)")
	public ExtDirectFormPostResult resetPassword(User user, BindingResult result, HttpServletRequest request) {

		if (!result.hasErrors() && user.getId() > 0) {

			user = userService.resetPassword(user);

			sendUserdetails(user, request);

			ExtDirectFormPostResult response = new ExtDirectFormPostResult();
			response.addResultProperty("UserId", user.getId());
			return response;
		} else {
			return new ExtDirectFormPostResult(result);
		}
	}


	/**
	 * This function is used to trigger the email for customer to send the
	 * generated password to the registered user.
	 * 
	 * @param user
	 * @param request
	 */
	private void sendUserdetails(User user, HttpServletRequest request) {

		String baseURL = reportingProperties.getBaseURL();
		Map<String, String> tokens = new HashMap<String, String>();
		tokens.put("title", "Login Credentials");
		tokens.put("name", user.getFirstName());
		tokens.put("userName", user.getLogin());
		tokens.put("password", user.getGeneratedPassword());
		Tenant tenant = user.getTenant();
		tokens.put("loginUrl", baseURL);
		tokens.put("tenantName", tenant.getName());
		tokens.put("tenantEmail", tenant.getAdminEmail());
		tokens.put("msg", "Your account password is changed with");
		tokens.put("toEmail", user.getEmail());
		OrbitProcess orbitProcess = new OrbitProcess();

		Long userId = user.getId();
		Long tenantId = user.getTenant() != null ? user.getTenant().getId()
				: SecurityUtils.loggedInUser().getTenant().getId();

		orbitProcess.setUserId(userId);
		orbitProcess.setTenantId(tenantId);
		orbitProcess.setJobName("Email Job");
		orbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");
		Long processId = processService.createEmailProcess(null, OrbitProcessType.USER_PASSWORD_RESET,
				"Password reset email for " + user.getEmail(), orbitProcess);
		JobInfo jobInfo = new JobInfo(processId, user.getLogin(), user.getLogin(), user.getTenant().getId() + "",
				orbitProcess, "com.mivirel.reporting.job.SendEmailJob");
		jobInfo.setJobDataType(JobDataType.USER_CNTR_SEND_USERDETAILS);
		jobInfo.setTokens(tokens);
		try {
			schedulerProxy.triggerJob(jobInfo);
		} catch (Exception e) {
			logger.error("Failed during submitting send email job");
		}

	}

	/**
	 * The method will be called to trigger the reset password mail for registered user.
	 * 
	 * @param login The login of the user.
	 * @param email The email of the user.
	 * @param requesttype The request type.
	 * @param captchaToken
	 * @param request The {@link HttpServletRequest}
	 * @return Returns the function called by the client.
	 */
	@ResponseBody
	@PostMapping("/web/public/account/forgot-pwd")
	public String forgotPassword(@RequestParam("userId") String login, @RequestParam("email") String email,
			@RequestParam("requesttype") String requesttype,
			@RequestParam(required = false, name = "captchaToken") String captchaToken,
			HttpServletRequest request) {
		String result = null;

		if (orbitWebSpamProtection.isEnabled() && orbitWebSpamProtection.getCaptcha().isEnabled()) {
			boolean captchaValidationStatus = captchaService.isValidCaptchaToken(orbitWebSpamProtection.getCaptcha().getSiteSecret(), captchaToken, null);
			logger.info("Captcha validation response status : [{}]", captchaValidationStatus);
			if (!captchaValidationStatus) {
				logger.warn("Captcha validation failed.");
				result = "CAPTCHA_FAILED";
				return result;
			}
		}

		String subDomain = request.getServerName().split("\\.")[0];
		Tenant t = tenantRepository.findByShortName(subDomain);

		// Tenant specific entity manager for the user lookup.
		EntityManagerFactory factory = Persistence.createEntityManagerFactory("punit", emUtils.getJPADataSourceProps());
		Map<String, Object> tmap = new HashMap<String, Object>();
		tmap.put("eclipselink.tenant-id", t.getId());
		EntityManager em = factory.createEntityManager(tmap);

		User user = null;
		try {
		Query userQuery = em.createQuery(
				"Select u from User u where UPPER(u.login) = :login and UPPER(u.email) =:email and u.tenant.id = :tenantId");
		userQuery.setParameter("login", login.toUpperCase());
		userQuery.setParameter("email", email.toUpperCase());
		userQuery.setParameter("tenantId", t.getId());

		if (userQuery.getResultList().size() > 0) {
			user = (User) userQuery.getResultList().get(0);
			Long tenantId = user.getTenant().getId();
			userSessionProvider.getSession(user.getLogin(), tenantId);			
		} 
		
		} finally {
		try {
			em.close();
		} catch (Exception e) {
			logger.debug("error while closing em" + e.getMessage());
		}
		factory.close();
		}

		if (user == null) {
			logger.debug("User not found.");
			result = "USER_NOT_FOUND";
		} else if (user.getActivated()) {
			if (user.getAuthority() == null) {
				logger.debug("Active user.");
				sendResetPasswordEmail(user, request);
			} else {
				logger.debug("Authority user.");
				result = "AUTHORITY_USER";
			}
		} else {
			logger.debug("Inactive user.");
			result = "INACTIVE_USER";
		}
		return result;

	}

	/**
	 * This function is used to generated the reset password email for customer.
	 * 
	 * @param user
	 * @param request
	 */
	private void sendResetPasswordEmail(User user, HttpServletRequest request) {
		String baseURL = reportingProperties.getBaseURL();
		AccessToken token = userService.createAccessToken(user);
		String url = baseURL + "/web/public/account/reset-pwd?token=" + token.getToken();

		logger.debug("User Reset password url=>{}", baseURL + "/web/public/account/reset-pwd");
		Map<String, String> tokens = new HashMap<String, String>();
		tokens.put("title", "Reset password");
		tokens.put("name", user.getFirstName());
		tokens.put("url", url);
		tokens.put("serverPath", baseURL);
		tokens.put("login", user.getLogin());
		tokens.put("tenantName", user.getTenant().getName());

		tokens.put("tenantEmail", user.getTenant().getAdminEmail());
		try {
			tokens.put("toEmail", user.getEmail());
			OrbitProcess orbitProcess = new OrbitProcess();

			orbitProcess.setUserId(user.getId());
			orbitProcess.setTenantId(user.getTenant().getId());
			orbitProcess.setJobName("Email Job");
			orbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");
			Long processId = processService.createEmailProcess(null, OrbitProcessType.USER_PASSWORD_RESET,
					"Password change email request for " + user.getEmail(), orbitProcess);
			JobInfo jobInfo = new JobInfo(processId, user.getTenant().getName(), user.getTenant().getName(),
					user.getTenant().getId() + "", orbitProcess, "com.mivirel.reporting.job.SendEmailJob");
			jobInfo.setJobDataType(JobDataType.USER_CNTR_SEND_RESET_USERDETAILS);
			jobInfo.setTokens(tokens);
			schedulerProxy.triggerJob(jobInfo);
		} catch (Exception e) {
			logger.error("Failed sending activation email to {}", user.getEmail());
			logger.error("Failed sending activation email.", e);
		}

	}

	/**
	 * This method communicates with rest controller when the reset password url is clicked.
	 * 
	 * @param token
	 * @param request
	 * @return The reset confirmation view if there is no exception otherwise returns unauthorized.
	 */
	@GetMapping("/web/public/account/reset-pwd")
	public String processResetPassword(@RequestParam("token") String token, HttpServletRequest request) {
		String result = "auth/unauthorised";
		request.setAttribute("lang", request.getLocale().getLanguage());
		if (token != null) {

			try {
				User user = userService.findUserByAccessToken(token);
				user.getTenant();
				if (user != null) {
					String password = new String(RandomUtil.generatePassword()); 
					user.setPassword(password);
					user = userService.resetPassword(user);

					Long tenantId = user.getTenant().getId();
					userSessionProvider.getSession(user.getLogin(), tenantId);					
					sendUserdetails(user, request);
					userService.deleteAccessToken(token);
					result = "auth/passwordResetConfirm";
					request.setAttribute("requesttype", "fpwd");// fpwd -> forgot password
				}
			} catch (Exception e) {
				logger.error("Exception in processResetPassword method", e);
			}

		}
		return result;
	}

	/**
	 * Gets the filtered users information.
	 *
	 * @param storeReadRequest The {@link ExtDirectStoreReadRequest}
	 * @return The list of users
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<UserDTO> getFilteredUsers(ExtDirectStoreReadRequest storeReadRequest) {

		List<UserDTO> userlist = userRepository.findAllByTenantAndLogin(SecurityUtils.getUserTenant().getId(),
				storeReadRequest.getQuery());
		return new ExtDirectStoreResult<UserDTO>(userlist);
	}


	/**
	 * This method is used to validate the session is valid or not.
	 * @param request The {@link HttpServletRequest}.
	 * @return If the session exists returns true.
	 */
	@ExtDirectMethod
	public Boolean retainSession(HttpServletRequest request) {

		return true;
	}

	/**
	 * The method is used for translating the labels based on the given language.
	 * @param lang The language;
	 * @param response
	 * @return The translated labels based on language.
	 */
	@GetMapping(value = "/web/runtime/orbit-labels", produces = "application/javascript; charset=UTF-8")
	@ResponseBody
	public String downloadLanguageLabels(@CookieValue(value = "ln", defaultValue = "en") String lang,
			HttpServletResponse response) {
		response.setHeader("Cache-Control", "public");
		response.setHeader("Pragma", "public");
		response.setContentType("application/javascript; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setDateHeader("Expires", System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);
		try {
			logger.debug("Downloading labels for the language=>{}", lang);
			Map<String, String> labelsMap = new HashMap<String, String>();
			List<TranslatedLabelDTO> labels = translatedLabelService.findTranslatedLabels(lang);
			for (TranslatedLabelDTO translatedLabel : labels) {
				labelsMap.put(translatedLabel.getLabelKey(), StringUtils.isNotBlank(translatedLabel.getLabelValue())
						? translatedLabel.getLabelValue() : translatedLabel.getDefaultLabel());
			}

			return "var orbitLabels=" + objectMapper.writeValueAsString(labelsMap);

		} catch (Exception ex) {
			logger.error("Exception in downloadExcelEdgeManifest", ex);
		}
		return null;
	}
	
	@ExtDirectMethod
	public void sessionInvalidate(final HttpServletRequest request) {
		final String user = SecurityUtils.getCurrentLogin();
		final HttpSession session = request.getSession(false);
		if ( null != session ) {
			session.invalidate();
			logger.info("Session invalidated of user [{}]", user);
		}
	}

	/**
	 * This function is used to get user details by user login.
	 *
	 * @param storeReadRequest The {@link ExtDirectStoreReadRequest}
	 * @return {@link ExtDirectStoreResult}
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<User> getUserDtls(ExtDirectStoreReadRequest storeReadRequest) {
		String filter = storeReadRequest.getQuery();
		ExtDirectStoreResult<User> result = null;
		String querySearch = null;
		if (filter == null || StringUtils.isEmpty(filter)) {
			result = new ExtDirectStoreResult<User>(userRepository.findAllByTenant(SecurityUtils.getUserTenant()));
		} else {
			querySearch = filter + "%";
			result = new ExtDirectStoreResult<User>(userRepository.findAllByTenantIdAndLogin(SecurityUtils.getUserTenant().getId(), querySearch));
		}
		return result;
	}

	/**
	 * To fetch available users in user groups
	 * @param userId user id parameter {@link Long}
	 * @return {@link ExtDirectStoreResult}
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<User> usersInUserAssociatedGroups(@RequestParam(value = "userId", required = true) Long userId) {
		List<User> users = null;
		if(userId != null) {
			users = userService.getAllUsersInUserAssociatedGroups(userId);
		}
		return new ExtDirectStoreResult<User>(users);
	}
	
	/* This method is used to  
	 * get all the User List
	 * based on the tenant.*/
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).USERS)")
	public ExtDirectStoreResult<User> getAllUsersByTenant() {
		return new ExtDirectStoreResult<User>(userRepository.findAllByTenant(SecurityUtils.getUserTenant()));
	}
}
