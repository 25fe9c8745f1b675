/*
 * Handles the GET launch from Oracle ERP. It reads LOGIN, TENANT, ORACLE_EBS_SESSION_ID and
 * AUTHKEY from the request, requires the tenant to exist and not be inactive, resolves the
 * authority from the key, validates the ERP session, and then resolves the user through
 * getAuthUser with auth type "OracleErp". On success it initialises an EBS user session, registers
 * a successful audit event and redirects to the secure home page. Otherwise it registers a failed
 * audit event and throws.
 */
package com.mivirel.reporting.web.controllers.launchers;

import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.domain.session.UserSessionStoreException;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.AuthnticationContextTranslator;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.security.BusinessUnitNotActivatedException;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.UserExceededException;
import com.mivirel.reporting.web.session.UserSessionContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/web/public")
public class OracleERPLaunchController extends AbstractLaunchController {

	private static final Logger LOGGER = LoggerFactory.getLogger(OracleERPLaunchController.class);

	@Autowired private TenantRepository tenantRepository;

	/**
	 * Launching Orbit via Oracle ERP
	 */
	@GetMapping("/oracle-erp-launch")
	public ModelAndView launch(@RequestParam Map<String, String> requestParams,
							HttpServletRequest request,
							HttpServletResponse response,
							RedirectAttributes redirectAttributes)
			throws DataSourceConnectionFailedException, UserExceededException, NameAlreadyExistException,
			UserSessionStoreException, OrbitAuthenticationFailedException {

		// This redirect view is returned only on the success path.
		ModelAndView mv = new ModelAndView("redirect:/web/secure/home");
		// The server name of the request is the domain used by getAuthUser to look up the license.
		final String domain = request.getServerName();
		// Each value comes from getParameter, so a missing parameter arrives here as null.
		final String userName = request.getParameter("LOGIN");
		final String tenantShortName = request.getParameter("TENANT");
		final String sessionToken = request.getParameter("ORACLE_EBS_SESSION_ID");
		final String authKey = request.getParameter("AUTHKEY");
		LOGGER.info("Oracle ERP login request from domain = {}", domain);
		LOGGER.info("Logged in user = {}", userName);
		LOGGER.info("Tenant Short Name = {}", tenantShortName);
		// Only whether a session token is present is logged, never its value.
		LOGGER.info("sessionToken present = {}", sessionToken != null);
		LOGGER.info("Authority Key = {}", authKey);

		Tenant tenant = tenantRepository.findByShortName(tenantShortName);
		if (tenant == null) {
			throw new UsernameNotFoundException("Sub domain not found.");
		}

		// Boolean.FALSE.equals lets a tenant whose active flag is null through, and only an
		// explicit false blocks the launch.
		if (Boolean.FALSE.equals(tenant.getActive())) {
			LOGGER.debug("Inactive tenant.");
			throw new BusinessUnitNotActivatedException("Tenant " + tenant.getName() + " is inactive.");
		}

		// Throws UsernameNotFoundException for an unknown key, so authority is never null below.
		final Authority authority = orbitLaunchSecurityService.getAuthorityFromAuthkey(authKey);
		// This runs before getAuthUser, so any exception it raises stops the launch before any
		// user lookup or sync.
		validateErpSession(userName, authority, sessionToken);
		final User user = getAuthUser(domain, userName, authority, "OracleErp");
		if (user != null) {
			final UserSessionContext userSessionContext = UserSessionContext.EBS;

			// The session is built from the stored login and language key, which may differ in
			// case from LOGIN because lookups ignore case.
			initializeUserSessionContext(response, userSessionContext, user.getLogin(), user.getLangKey());

			EventContext context = new AuthnticationContextTranslator(AuditActionType.EBS_AUTHENTICATION,
					AuditChangeType.SUCCESS, user.getLogin(), "Oracle EBS user authentication successful").getContext();
			AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);
			return mv;
		}
		// The failure audit records the requested user name, because no user record was resolved.
		EventContext context = new AuthnticationContextTranslator(AuditActionType.EBS_AUTHENTICATION,
				AuditChangeType.FAILED, userName, "Oracle EBS user does not exist").getContext();
		AuditEventBuilder builder = new AuditEventBuilder(context);
		auditEventRegister.register(builder);
		LOGGER.info("EBS user not found in system {}", userName);
		// The failed audit event is registered before this exception ends the request.
		throw new IllegalStateException("Exception: User not found... : " + userName);
	}

}
