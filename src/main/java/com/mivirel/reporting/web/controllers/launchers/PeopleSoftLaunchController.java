/*
 * Signs a user in from a PeopleSoft portal. The launch handler finds the tenant from the request's
 * host name, reads the PeopleSoft token from the PS_TOKEN cookie and the authority from the
 * AUTHKEY parameter, and hands both to validatePSToken. validatePSToken checks the token through
 * the PeopleSoft security provider over a pooled data-source connection and returns the user name.
 * The handler then loads or syncs that user, issues a token saved in the user session store,
 * records an audit event and passes the login details through flash attributes on a redirect. Any
 * exception inside the handler is logged, and the same redirect is returned.
 */
package com.mivirel.reporting.web.controllers.launchers;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.PeopleSoftAuthDefinition;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.domain.session.IUserSessionStoreService;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.AuthnticationContextTranslator;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.BusinessUnitNotActivatedException;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;
import com.mivirel.reporting.security.SecurityProviderFactory;
import com.mivirel.reporting.security.UserNotActivatedException;
import com.mivirel.reporting.security.impl.PeopleSoftSecurityProvider;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.web.reporting.ReportAccessTypeData;
import com.mivirel.reporting.web.util.DateUtils;

import java.sql.Connection;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/web/public")
public class PeopleSoftLaunchController extends AbstractLaunchController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PeopleSoftLaunchController.class);

	@Autowired
	private UserService userService;
	@Autowired
	private TenantRepository tenantRepository;
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private UserDataSourceManager userDataSourceManager;
	@Autowired
	private SecurityProviderFactory securityProviderFactory;
	@Autowired
	private JotAuthTokenProvider authTokenProvider;
	@Autowired
	private IUserSessionStoreService userSessionStoreService;

	/***************************************************************************************
	 * Method is handling PeopleSoft based authentication.
	 * 
	 * Call this endpoint from PeopleSoft to redirect to the Orbit application.
	 * 
	 * Call https://&lt;tenent_name&gt;.&lt;base_url&gt;/web/public/peoplesoft-launch
	 * <p> The PeopleSoft token is read from the "PS_TOKEN" cookie and the relevant
	 * AuthKey from the "AUTHKEY" request parameter.
	 * 
	 ***************************************************************************************/
	@GetMapping("/peoplesoft-launch")
	public ModelAndView launch(@RequestParam Map<String, String> requestParams,
			HttpServletRequest httpRequest,
			HttpServletResponse httpResponse,
			RedirectAttributes redirectAttributes) {

		// Created before the try, so the success path and the catch block both end with this
		// redirect to the secure home page; flash attributes added below travel with it.
		ModelAndView mv = new ModelAndView("redirect:/web/secure/home");

		try {

			// Fetched first, so a license problem for the host stops the launch before any tenant
			// or token work; the object is used again later if the user has to be synced.
			LicenseObject licenseObject = orbitLaunchSecurityService.getLicense(httpRequest.getServerName());

			LOGGER.debug("Request is from peoplesoft session");

			// The tenant short name is the first dot-separated label of the host name, so host
			// a.b.c maps to tenant a. The dot is escaped because split takes a regular expression.
			String subDomain = httpRequest.getServerName().split("\\.")[0];
			LOGGER.debug("subDomain=>{}",subDomain);

			Tenant t = tenantRepository.findByShortName(subDomain);
			if (t == null) {
				throw new UsernameNotFoundException("Sub domain not found.");
			}

			// Boolean.FALSE.equals treats a null active flag as active; only an explicit false
			// rejects the tenant.
			if (Boolean.FALSE.equals(t.getActive())) {
				LOGGER.debug("Inactive tenant.");
				throw new BusinessUnitNotActivatedException("Tenant " + t.getName() + " is inactive.");
			}

			// The AUTHKEY parameter selects the authority whose PeopleSoft settings validate the
			// token and under which the user is looked up.
			Authority authority = orbitLaunchSecurityService.getAuthorityFromAuthkey(httpRequest.getParameter("AUTHKEY"));

			// Get token from cookie property.
			String psToken = null;

			// Takes the first cookie named PS_TOKEN. If there is none, psToken stays null and is
			// still passed on for validation.
			for (Cookie cookie : httpRequest.getCookies()) {
				if ("PS_TOKEN".equals(cookie.getName())) {
					psToken = cookie.getValue();
					break;
				}
			}
			// The raw token is also kept in the HTTP session under the same name, whether or not
			// it was found.
			httpRequest.getSession().setAttribute("PS_TOKEN", psToken);
			LOGGER.debug("psToken present=>{}",psToken != null);
			// Throws BadCredentialsException when the check fails, and returns null when the
			// authority or its authentication detail is missing.
			String userName = validatePSToken(psToken, authority);

			// The login match ignores case and is limited to the authority, so the same login
			// under another authority is a different user.
			User user = userRepository.findOneByLoginIgnoreCaseAndAuthority(userName, authority);

			// check new user
			if(user == null || authority.getSyncOnLogin()) {
				// new user lets sync
				user = orbitLaunchSecurityService.syncUser(userName, authority.getId(), licenseObject);
			}

			// syncUser can return null, so activation and default settings are handled only when a
			// user exists.
			if (user != null) {
				if (!user.getActivated()) {
					throw new UserNotActivatedException("User " + user.getLogin() + " is inactive.");
				}

				if(user.getSettings() == null) {
					user.setSettings(userService.getDefaultSettings());
				}
			}
			LOGGER.debug("Token validation is done successfully.");
			// A user resolved from an auth token on the request replaces the PeopleSoft user
			// whenever one is found.
			User publicUser = orbitLaunchSecurityService.processAuthToken(httpRequest);
			if( publicUser != null) {
				user = publicUser;
			}

			if (user != null) {

				Instant instant = Instant.now();
				// Absolute session expiry in epoch milliseconds: now plus 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, which is one day.
				long expireTimeMillis = instant.toEpochMilli() + 24 * 60 * 60 * 1000;
				// The token's own expiry comes from DateUtils.getTomorrowDate, not from
				// expireTimeMillis; the token is then stored in the session store under the user's
				// login.
				String jotToken = authTokenProvider.generateToken(user.getLogin(), DateUtils.getTomorrowDate());
				userSessionStoreService.saveUserSession(user.getLogin(), jotToken);

				// audit log
				AuthnticationContextTranslator contextTranslator = new AuthnticationContextTranslator(AuditActionType.PEOPLESOFT_AUTHENTICATION,
				                AuditChangeType.SUCCESS, user.getLogin(), "Peoplesoft user authentication successful");
				EventContext context = contextTranslator.getContext();
				AuditEventBuilder builder = new AuditEventBuilder(context);
				// Records a successful PEOPLESOFT_AUTHENTICATION audit event for the login before
				// the redirect data is built.
				auditEventRegister.register(builder);

				// Flash attributes outlive the redirect and are available to the next request
				// only.
				redirectAttributes.addFlashAttribute("LOGGEDIN_USER_NAME", user.getLogin());
				redirectAttributes.addFlashAttribute("FROM_PORTAL", "N");
				redirectAttributes.addFlashAttribute("languageKey", user.getLangKey());

				// The original request parameters are carried over to the home page inside the
				// access data.
				ReportAccessTypeData accessTypeData = new ReportAccessTypeData(null, requestParams, false, null, true);
				accessTypeData.setSessionTimeOut(expireTimeMillis);
				accessTypeData.setJotAuthToken(jotToken);
				// This is a duration of 86,400,000 ms, while setSessionTimeOut above takes the
				// absolute expiry instant.
				accessTypeData.setTokenExpireMillis(24 * 60 * 60 * 1000l);

				redirectAttributes.addFlashAttribute("accessTypeData", accessTypeData);
				return mv;
			} else {
				// audit log
				AuthnticationContextTranslator contextTranslator = new AuthnticationContextTranslator(AuditActionType.PEOPLESOFT_AUTHENTICATION, AuditChangeType.FAILED,
				                userName, "Peoplesoft user does not exist");
				// The failed lookup is audited under the validated user name before the exception
				// is raised.
				EventContext context = contextTranslator.getContext();
				AuditEventBuilder builder = new AuditEventBuilder(context);
				auditEventRegister.register(builder);
				LOGGER.info("Peoplesoft user not found in system {}", userName);
				// Caught by the handler's own catch block, so it is logged there rather than
				// propagated.
				throw new IllegalStateException("Exception: User not found... : " + userName);
			}

		} catch (Exception e) {
			LOGGER.error("Exception =>", e);
		}
		return mv;
	}

	/**
	 * Validate a PeopleSoft token.
	 * 
	 * @param psToken The PS token to validate
	 * @param authority The authority whose PeopleSoft settings are used
	 * @return The authenticated user name.
	 */
	private String validatePSToken(String psToken, Authority authority) {
		// Stays null when the authority or its authentication detail is null.
		String userName = null;
		if (authority != null) {
			AuthorityDetail authorityAuthentication = authority.getAuthentication();

			if (authorityAuthentication != null) {
				LOGGER.debug("Third party security provider. Provider name=>{}, Provider type=>{}",authority.getName(), authorityAuthentication.getAuthType());

				// The provider is looked up by the fixed key PeopleSoft and cast, so the factory
				// must return a PeopleSoftSecurityProvider for that key.
				PeopleSoftSecurityProvider securityProvider = (PeopleSoftSecurityProvider)securityProviderFactory.getSecurityProvider("PeopleSoft");
				Connection conn = null;

				try {
					// Connects to the data source configured on the authority's authentication
					// detail.
					conn = userDataSourceManager.getPooledConnection(authorityAuthentication.getDataSource());
					PeopleSoftAuthDefinition peopleSoftAuthDefinition = (PeopleSoftAuthDefinition) authorityAuthentication.getAuthorityDefinition();
					Map<String,Object> props = new HashMap<String,Object>();
					// Token and connection settings from the PeopleSoft definition come first. Any
					// entries in the authority's properties are added afterwards, so a matching
					// key such as AUTHENTICATE_URL replaces the definition's value.
					props.put("AUTHENTICATE_TOKEN", psToken);
					props.put("AUTHENTICATE_URL", peopleSoftAuthDefinition.getUrl());
					props.put("AUTHENTICATE_USER_NAME", peopleSoftAuthDefinition.getUserName());
					props.put("AUTHENTICATE_PASSWORD", peopleSoftAuthDefinition.getPassword());
					Map<String,Object> authProps = authorityAuthentication.getProperties();
					if (authProps != null) {
						props.putAll(authProps);
					}
					userName = securityProvider.validatePsToken(conn, props);
					LOGGER.debug("Token validated. Return user is=>{}", userName);

				} catch (DataSourceConnectionFailedException ex) {
					LOGGER.error("Error when getting connection", ex);
					throw new BadCredentialsException("DataSourceConnectionFailedException=>Error when getting connection.");
				} catch (BadCredentialsException exp) {
					throw new BadCredentialsException("Bad Credentials");
				}catch (OrbitAuthenticationFailedException e1) {
					throw new BadCredentialsException("Error when authenticating user.");
				}finally {
					// Runs on every path and closes the connection without throwing, including
					// when conn is still null because getting it failed.
					DbUtils.closeQuietly(conn);
				}
			}
		}
		return userName;
	}
}
