/*
 * Manages tenants, called business units in messages, through Ext Direct store, form-load and
 * form-post methods, plus a few plain Spring MVC endpoints. Reads go straight to the repositories.
 * Saves go through TenantService, and its duplicate-name and IO failures come back as field errors
 * in the form result rather than as exceptions. Enabling a tenant can queue an activation email as
 * a scheduled job. License reloads clear the license cache, reload license files from the
 * configured directory and then revalidate customer licenses, in that order. Most methods require
 * the BUSINESS_UNITS authority.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.license.LicenseManager;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.TenantDTO;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.remote.services.JobDataType;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.LicenseInfoService;
import com.mivirel.reporting.services.LicenseMonitoringService;
import com.mivirel.reporting.services.TenantService;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.util.OrbitLicenses;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("CustomerController")
public class TenantController extends AbstractController {

    private static final Logger logger = LoggerFactory.getLogger(TenantController.class);

    @Autowired
    private TenantRepository tenantRepository;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private ProcessService processService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private LicenseManager licenseManager;

    @Autowired
    private LicenseMonitoringService licenseMonitoringService;

    @Autowired
    private SchedulerProxy schedulerProxy;

    @Autowired
    private LicenseInfoService licenseInfoService;

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).BUSINESS_UNITS)")
    public ExtDirectStoreResult<Tenant> getAll() {
	// Wraps the whole findAll result with no paging or filtering, so the client receives every
	// tenant.
	return new ExtDirectStoreResult<Tenant>(tenantRepository.findAll());
    }

    @ExtDirectMethod(ExtDirectMethodType.FORM_LOAD)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).BUSINESS_UNITS)")
    public Tenant loadTenantForm(@RequestParam("customerId") long customerId) {
	logger.info("customerId is {}.", customerId);
	Tenant tenant = null;
	// A customerId of -1 means a new-tenant form and gives an empty Tenant. Any other id returns a
	// JPA reference from getOne, which loads lazily when its fields are read.
	if (customerId == -1) {
	    tenant = new Tenant();
	} else {
	    tenant = tenantRepository.getOne(customerId);
	}
	return tenant;
    }

    /**
     * Binds form fields into a TenantDTO and converts it to a fresh Tenant before the binding
     * errors are checked. After that it follows the same save path as the Ext Direct overload
     * below.
     */
    @PostMapping("/web/secure/savetenant")
    @ResponseBody
    public ExtDirectFormPostResult saveTenant(@ModelAttribute @Valid TenantDTO tenantDTO,
	    BindingResult result, HttpServletRequest request, HttpServletResponse response) throws IOException {
	
	Tenant tenant = convertToTenant(tenantDTO);
	ExtDirectFormPostResult formPostResult = new ExtDirectFormPostResult(result);
	if (!result.hasErrors()) {
	    String stagingDatasourceKey = tenantDTO.getStagingDatasourceKey();
	    // A non-null staging key is also written onto the logged-in user's tenant object before
	    // the save runs, so it stays there even if the save then fails.
	    if (stagingDatasourceKey != null) {
		tenantDTO.setStagingDatasourceKey(stagingDatasourceKey);
		SecurityUtils.getUserTenant().setStagingDatasourceKey(stagingDatasourceKey);
	    }
	    try {
		tenant = tenantService.saveTenantChanges(tenant);
	    } catch (NameAlreadyExistException e) {
		formPostResult.addError("shortName", "Name key already exists with " + tenantDTO.getShortName());
		logger.error("Name key already exists with '{}'", tenantDTO.getShortName());
		return formPostResult;
	    } catch (IOException e) {
		logger.error("Failed saving tenant changes for '{}'", tenantDTO.getShortName(), e);
		formPostResult.addError("name", "Tenant changes could not be saved");
		return formPostResult;
	    }

	    logger.debug("Tenant saved successfully so that returning TenantId");
	    // customerId returns the id of the tenant handed back by saveTenantChanges. For example, a
	    // form opened with -1 gets back the id of the newly saved tenant.
	    formPostResult.addResultProperty("customerId", tenant != null ? tenant.getId() : null);
	    return formPostResult;

	} else {
	    return new ExtDirectFormPostResult(result);
	}

    }
    
    /**
     * Copies the listed DTO fields one by one into a new Tenant, so any Tenant field not copied
     * here keeps its default value on the entity passed to the service.
     */
    private Tenant convertToTenant(TenantDTO tenantDTO) {
	
	Tenant tenant = new Tenant();
	tenant.setActive(tenantDTO.getActive());
	tenant.setAdminEmail(tenantDTO.getAdminEmail());
	tenant.setAdminId(tenantDTO.getAdminId());
	tenant.setBannerText(tenantDTO.getBannerText());
	tenant.setCopyrightText(tenantDTO.getCopyrightText());
	tenant.setDescription(tenantDTO.getDescription());
	tenant.setHeaderHtml(tenantDTO.getHeaderHtml());
	tenant.setId(tenantDTO.getId());
	tenant.setLogo(tenantDTO.getLogo());
	tenant.setLogoPath(tenantDTO.getLogoPath());
	tenant.setMetadataDatasourceId(tenantDTO.getMetadataDatasourceId());
	tenant.setName(tenantDTO.getName());
	tenant.setShortName(tenantDTO.getShortName());
	tenant.setStagingDatasourceKey(tenantDTO.getStagingDatasourceKey());
	
	return tenant;
    }

    /**
     * Binds the form straight into a Tenant entity. The optional stagingDatasourceKey parameter
     * replaces the tenant's key only when it is present.
     */
    @ExtDirectMethod(ExtDirectMethodType.FORM_POST)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).BUSINESS_UNITS)")
    public ExtDirectFormPostResult saveTenant(
	    @RequestParam(value = "stagingDatasourceKey", required = false) String stagingDatasourceKey,
	    @Valid Tenant tenant, BindingResult result) {

	ExtDirectFormPostResult response = new ExtDirectFormPostResult(result);
	if (!result.hasErrors()) {
	    if (stagingDatasourceKey != null) {
		tenant.setStagingDatasourceKey(stagingDatasourceKey);
		SecurityUtils.getUserTenant().setStagingDatasourceKey(stagingDatasourceKey);
	    }
	    try {
		tenant = tenantService.saveTenantChanges(tenant);
	    } catch (NameAlreadyExistException e) {
		response.addError("shortName", "Name key already exists with " + tenant.getShortName());
		logger.error("Name key already exists with '{}'", tenant.getShortName());
		return response;
	    } catch (IOException e) {
		logger.error("Failed saving tenant changes for '{}'", tenant.getShortName(), e);
		response.addError("name", "Tenant changes could not be saved");
		return response;
	    }

	    logger.debug("Tenant saved successfully so that returning TenantId");
	    response.addResultProperty("customerId", tenant != null ? tenant.getId() : null);
	    return response;

	} else {
	    return new ExtDirectFormPostResult(result);
	}

    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).BUSINESS_UNITS)")
    public Boolean enableOrDisable(Tenant tenant, boolean enable, boolean activationMail,
	    HttpServletRequest request) {
	
	String baseURL = reportingProperties.getBaseURL();
	// The tenant's state is changed first. The admin user is then looked up by the tenant's
	// adminId within that tenant, and mail is considered only when the change returned true.
	Boolean result = tenantService.enableOrDisableTenant(tenant, enable);
	User user = tenantService.getUserByLoginAndTenenat(tenant.getAdminId(), tenant);

	if (result) {
	    // Mail goes out only when the caller asks for it and the admin user still has an
	    // activation key.
	    if (activationMail && user.getActivationKey() != null) {
		Tenant currentTenant = SecurityUtils.getUserTenant();
		// The link carries the logged-in user's tenant short name as _main, not the target
		// tenant's, plus the admin's activation key.
		String url = baseURL + "/web/public/account/registration-confirm?_main=" + currentTenant.getShortName()
				+ "&activationKey=" + user.getActivationKey();

		logger.debug("Customer activation url created for business unit {}", tenant.getName());

		// These tokens fill the customer_activation template: the title, target tenant name, link
		// and the sender tenant's name and email, then the template path and recipient address.
		Map<String, String> tokens = new HashMap<>();
		tokens.put("title", "Business Unit Activation");
		tokens.put("name", tenant.getName());
		tokens.put("url", url);
		tokens.put("tenantName", currentTenant.getName());
		tokens.put("tenantEmail", currentTenant.getAdminEmail());

		try {
		    tokens.put("emailTemplate", "email_templates/customer_activation.html");
		    tokens.put("toEmail", tenant.getAdminEmail());

		    // The process record is created first to obtain processId, which JobInfo carries to
		    // the SendEmailJob. The job's tenant name and id come from the admin user's tenant.
		    OrbitProcess orbitProcess = new OrbitProcess();
		    Long userId = SecurityUtils.loggedInUser().getId();
		    Long tenantId = SecurityUtils.loggedInUser().getTenant().getId();
		    orbitProcess.setUserId(userId);
		    orbitProcess.setTenantId(tenantId);
		    orbitProcess.setJobName("Email Job");
		    orbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");
		    Long processId = processService.createEmailProcess(null, OrbitProcessType.TENANT_ACTIVATION_EMAIL,
			    "Business Unit activation email of " + tenant.getName(), orbitProcess);

		    JobInfo jobInfo = new JobInfo(processId, user.getTenant().getName(), user.getTenant().getName(),
			    user.getTenant().getId() + "", orbitProcess, "com.mivirel.reporting.job.SendEmailJob");
		    jobInfo.setJobDataType(JobDataType.TENANT_CONTROLLER);
		    jobInfo.setTokens(tokens);

		    // A scheduling failure is logged and swallowed, and the outer catch does the same for
		    // failures while building the process. Either way the method still returns the
		    // enable/disable result.
		    try {
			schedulerProxy.triggerJob(jobInfo);
		    } catch (Exception e) {
			logger.error("Failed during submitting send email job");
		    }

		} catch (Exception e) {
		    logger.error("Failed sending activation email to {}", user.getEmail());
		}
	    }

	}
	return result;
    }
    
    @ResponseBody
    @GetMapping(value = "/web/secure/getTenantLogo", produces = { MediaType.IMAGE_JPEG_VALUE, MediaType.IMAGE_GIF_VALUE, MediaType.IMAGE_PNG_VALUE })
    public byte[] getProfilepic() {
	
	// Reloads the logged-in user's entity to reach the tenant logo. A null logo returns null, so
	// the response body is empty.
	Long userId = SecurityUtils.loggedInUser().getId();
	User user = userRepository.getOne(userId);
	byte[] tenantLogo = user.getTenant().getLogo();
	if(tenantLogo != null) {
	    logger.debug("In getTenantLogo method ,tenantLogo is " + tenantLogo,this);
	    return tenantLogo;
	}else {
	    logger.debug("In getTenantLogo method ,no profile pic is saved for the user {}",SecurityUtils.getCurrentLogin());
	    return null;
	}
    }

    @ExtDirectMethod
    public String getHeaderHtml() {
	// Returns the header HTML of the tenant attached to the logged-in user; no authority check
	// applies here.
	Tenant tenant = SecurityUtils.loggedInUser().getTenant();
	return tenant.getHeaderHtml();
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).BUSINESS_UNITS)")
    public void reloadeLicenses() {
	// The cache is evicted before the reload so later lookups read the new licenses. Validation
	// runs last so it checks customers against the freshly loaded set.
	logger.debug("******** Re-loadLicenses is been called from Tenant ********");
	licenseInfoService.evictLicenseCache();
	OrbitLicenses.loadLicenses(licenseManager, reportingProperties.getLicensesDirectory());
	licenseMonitoringService.validateCustomersLicense();
    }

    /**
     * Carries the same authority check as the Ext Direct reload and writes "Done." as plain text
     * once the reload returns. The inner reloadeLicenses call is a call within the class, so
     * Spring does not evaluate that method's own annotation a second time.
     */
    @RequestMapping(value = "/rest/public/reloadlicenses", method = RequestMethod.GET)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).BUSINESS_UNITS)")
    public void launch(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
	try (PrintWriter out = httpResponse.getWriter()) {
	    logger.debug("******** Re-loadLicenses is been called from public endpoint ********");
	    reloadeLicenses();
	    out.println("Done.");
	    out.flush();
	    out.close();
	} catch (IOException e) {
	    logger.debug("error in loading licenses", e);
	}

    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).BUSINESS_UNITS)")
    public void sendLicenseUserReport(Long tenantId) {
	logger.debug("******** Sending License User Report ********");
	licenseMonitoringService.sendLicenseUserReport(tenantId);
    }

}
