/*
 * Issues, refreshes and revokes signed session tokens over REST for the reporting web app.
 * authenticate checks credentials through the token authentication manager, mints a token, can set
 * a remember-me cookie, and records the token with the session store. Later calls use that stored
 * token: the request filter admits only tokens the store still whitelists, refresh-token swaps one
 * for a fresh token, and logout blacklists it. Every outcome is written as an audit event.
 * Business failures come back as HTTP 200 with a TokenAuthErrorResponse, so clients must check its
 * error field rather than the status.
 */
package com.mivirel.reporting.security.token.auth;

import com.mivirel.reporting.domain.session.IUserSessionStoreService;
import com.mivirel.reporting.domain.session.UserSessionStoreException;
import com.mivirel.reporting.dto.UserDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.AuthnticationContextTranslator;
import com.mivirel.reporting.logger.service.ILoggerLevelService;
import com.mivirel.reporting.logger.util.LoggerLevelUtil;
import com.mivirel.reporting.node.registry.OrbitNodeProperties;
import com.mivirel.reporting.services.ILicenseInfoService;
import com.mivirel.reporting.services.IUserService;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.web.config.WebLoginConfig;
import com.mivirel.reporting.web.controllers.AbstractController;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;
import com.mivirel.reporting.web.util.CookieUtils;
import com.mivirel.reporting.web.util.LicenseDataHolder;

import io.jsonwebtoken.ExpiredJwtException;

import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rest/secure/api")
@CrossOrigin
public class TokenAuthController extends AbstractController {

	private static final Logger LOGGER = LoggerFactory.getLogger(TokenAuthController.class);

	@Autowired
	private TokenAuthenticationManager authenticationManager;

	@Autowired
	private JotAuthTokenProvider authTokenProvider;

	@Autowired
	private IUserService userService;

	@Autowired
	private IUserSessionStoreService userSessionStoreService;

	@Autowired
	private WebLoginConfig webLoginConfig;

	@Autowired
	private ILicenseInfoService licenseInfoService;

	@Autowired
	private SecurityService securityService;

	@Value("${orbit.license.domain.name}")
	private String domain;

	@Value("${server.servlet.context-path}")
	private String contextPath;

	/**
	 * Lifetime of a normal token in minutes, 20 unless configured; converted to milliseconds for
	 * the response fields.
	 */
	@Value("${orbit.token.auth.jot.expire.time:20}")
	private int JWT_TOKEN_VALIDITY;

	/**
	 * Remember-me lifetime in minutes, 1440 unless configured; it replaces the normal lifetime for
	 * both the token expiry and the cookie age.
	 */
	@Value("${orbit.token.auth.jot.remember.time:1440}")
	private int rememberMeValidity;

	@Autowired
	private ILoggerLevelService loggerLevelService;

	@Autowired
	private OrbitNodeProperties nodeProperties;

	@PostMapping(value = "/authenticate")
	public ResponseEntity<?> authenticate(@Valid @RequestBody TokenAuthRequest authenticationRequest,
			BindingResult result, HttpServletResponse httpServletResponse) throws NoHTMLScriptAllowedException {
		// Starts at the normal lifetime and is only raised when remember-me is requested; the
		// cookie age and the response timing are both computed from it.
		int tokenValidity = JWT_TOKEN_VALIDITY;
		if (result.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}

		// Custom logger levels for this node's type are applied on every login attempt, before any
		// login check, so they take effect even when the login is then refused.
		loggerLevelService.applyCustomLoggersWithLevels(LoggerLevelUtil.buildNodeType(nodeProperties.getType()));

		// Login is refused only when both the normal login switch and the bypass switch are off;
		// either one alone keeps it open.
		if (!webLoginConfig.isEnable() && !webLoginConfig.isBypassEnable()) {
			String msg = "AUTH_RESTRICTED";
			LOGGER.warn("Application login authentication disabled");
			return new ResponseEntity<>(new TokenAuthErrorResponse("AUTH_RESTRICTED"), HttpStatus.OK);
		}

		String username = authenticationRequest.getUsername();
		String password = authenticationRequest.getPassword();

		// The blank check runs on the raw values, before trimming, so input such as "  bob "
		// passes and is trimmed below.
		if (StringUtils.isBlank(username) | StringUtils.isBlank(password)) {
			String msg = "Username or Password cannot be empty";
			LOGGER.warn("Username or Password cannot be empty");
			return new ResponseEntity<>(new TokenAuthErrorResponse("Username or Password cannot be empty"),
					HttpStatus.OK);
		}

		try {
			// Trimming happens before authenticate, so the failure audit and the session key both
			// use the trimmed username.
			username = username.trim();
			password = password.trim();
			authenticationManager.authenticate(username, password);
		} catch (AuthenticationFailedException e) {
			EventContext context = new AuthnticationContextTranslator(AuditActionType.AUTHENTICATION, AuditChangeType.FAILED, username,
					"User authetication failed with " + e.getMessage()).getContext();
			AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);
			LOGGER.error("Token authentication has failed for username: [{}]", username, e);
			return new ResponseEntity<TokenAuthErrorResponse>(new TokenAuthErrorResponse(e.getMessage()),
					HttpStatus.OK);
		}

		// Looked up by the trimmed login; the token below is issued for the login stored on this
		// DTO.
		UserDTO userDTO = userService.findUserByLogin(username);
		try {
			Date tokenExpirationDate = null;
			// Only remember-me sets an explicit expiry date; otherwise null is handed to the token
			// provider. Example: 1440 minutes times 60,000 gives 86,400,000 ms added to the
			// current time.
			if (authenticationRequest.isRememberMe()) {
				tokenValidity = rememberMeValidity;
				tokenExpirationDate = new Date(System.currentTimeMillis() + (tokenValidity * 60 * 1000));
			}
			final String token = authTokenProvider.generateToken(userDTO.getLogin(),
					tokenExpirationDate);

			String rememberMeCookie = null;
			if (authenticationRequest.isRememberMe()) {
				// The cookie value is Base64 of "token:expiryEpochMillis", and its max age is the
				// lifetime in seconds (1440 × 60 = 86,400).
				rememberMeCookie = Base64.getEncoder()
						.encodeToString((token + ":" + tokenExpirationDate.getTime()).getBytes());
				CookieUtils.addRememberMeCookies(rememberMeCookie, tokenValidity * 60, httpServletResponse);
			}

			// The Excel check runs only when excelLogin parses to true; any other non-blank text
			// skips it.
			if (StringUtils.isNotBlank(authenticationRequest.getExcelLogin())
					&& Boolean.parseBoolean(authenticationRequest.getExcelLogin())) {
				LOGGER.info("Excel edge user authentication successful.");
				LicenseDataHolder dataHolder = licenseInfoService.getLicenseByDomain(domain);
				Map<String, Boolean> permissions = securityService
						.getUserPermissions(dataHolder.getLicenseObject(), userDTO.getId());
				// Access needs an entry whose key equals EXCELEDGE_SETTINGS in any letter case and
				// whose value is true; a null or empty permission map refuses access.
				boolean exceEdgeEnabled = MapUtils.isNotEmpty(permissions) && permissions.entrySet().stream()
						.filter(entry -> entry.getValue().booleanValue())
						.anyMatch(entry -> StringUtils.isNotBlank(entry.getKey())
								&& entry.getKey().equalsIgnoreCase("EXCELEDGE_SETTINGS"));
				if (!exceEdgeEnabled) {
					LOGGER.info("User : {} does not have access to excel edge", username);
					String msg = "EXCELEDGE_RESTRICTED";
					return new ResponseEntity<>(new TokenAuthErrorResponse("EXCELEDGE_RESTRICTED"),
							HttpStatus.OK);
				}
			}
			// The token counts for later requests only once the session store accepts it; if this
			// returns false, control falls through to the 400 response.
			boolean userSessionStoreResult = userSessionStoreService.saveUserSession(username, token);
			if (userSessionStoreResult) {
				Instant instant = Instant.now();
				// Absolute expiry in epoch milliseconds, for example now + 20 × 60,000 = now +
				// 1,200,000 for a normal login; it goes into the response together with the
				// lifetime length.
				long expireTimeMillis = instant.toEpochMilli() + (tokenValidity * 60 * 1000);

				EventContext context = new AuthnticationContextTranslator(AuditActionType.AUTHENTICATION, AuditChangeType.SUCCESS, username,
						"User authenticated").getContext();
				AuditEventBuilder builder = new AuditEventBuilder(context);
				auditEventRegister.register(builder);
				return ResponseEntity.ok(new TokenAuthResponse(userDTO.getLogin(), userDTO.getId(), token,
						rememberMeCookie, domain, contextPath, userDTO.getLangKey(), expireTimeMillis,
						(tokenValidity * 60L * 1000L)));
			}
		} catch (UserSessionStoreException e) {
			LOGGER.error("Unable to store user's roles and permissions.", e);
		}

		// Reached when the session store refuses or throws; the client gets an empty 400.
		return ResponseEntity.badRequest().build();
	}

	@GetMapping(value = "/refresh-token")
	public ResponseEntity<?> refreshToken(HttpServletRequest request) {
		final String requestTokenHeader = request.getHeader("Authorization");
		String username = null;
		String jotToken = null;
		String uri = request.getRequestURI();
		if (requestTokenHeader != null && requestTokenHeader.startsWith("Bearer ")) {
			// The Bearer prefix is cut by a fixed length; a header without the exact "Bearer "
			// prefix leaves the token null.
			jotToken = requestTokenHeader.substring(TokenAuthConstants.BEARER_STRING_LENGTH);
		}

		if (StringUtils.isNotBlank(jotToken)) {
			try {
				username = authTokenProvider.getUsernameFromToken(jotToken);
				LOGGER.debug("Username [{}] extracted from the auth token for the request URI = {}", username, uri);
			} catch (IllegalArgumentException e) {
				LOGGER.error("Unable to get the JWT token from Bearer token", e);
			} catch (ExpiredJwtException e) {
				LOGGER.error("JWT Token has expired of Bearer token", e);
			}
		} else {
			LOGGER.warn("Empty auth token found in the request URI = {}", uri);
		}

		if (username != null) {
			if (SecurityContextHolder.getContext().getAuthentication() != null) {
				UserDTO userDTO = userService.findUserByLogin(username);
				if (userDTO != null) {
					try {
						String token = authTokenProvider.generateToken(username, null);
						boolean userSessionStoreResult = userSessionStoreService.saveUserSession(username, token);
						if (userSessionStoreResult) {
							Instant instant = Instant.now();
							// Uses the configured normal lifetime, e.g. now + 1,200,000 ms at the
							// default of 20 minutes.
							long expireTimeMillis = instant.toEpochMilli() + (JWT_TOKEN_VALIDITY * 60L * 1000L);

							EventContext context = new AuthnticationContextTranslator(AuditActionType.AUTHENTICATION, AuditChangeType.REFRESHED, username,
									"User authenticated token refreshed").getContext();
							AuditEventBuilder builder = new AuditEventBuilder(context);
							auditEventRegister.register(builder);

							LOGGER.info("token refershed for user:::{}",username);
							return ResponseEntity.ok(new TokenAuthResponse(username, userDTO.getId(), token, null,
									domain, contextPath, userDTO.getLangKey(), expireTimeMillis,
									(JWT_TOKEN_VALIDITY * 60L * 1000L)));
						}
					} catch (UserSessionStoreException e) {
						LOGGER.error("Unable to store user's roles and permissions.", e);
					}
				}
			}
		}
		return ResponseEntity.badRequest().build();
	}

	@PostMapping(value = "/logout")
	public ResponseEntity<?> logout(HttpServletRequest request, HttpServletResponse response) {
		final String requestTokenHeader = request.getHeader("Authorization");
		String username = null;
		String jotToken = null;
		String requestUri = request.getRequestURI();
		// JWT Token is in the form "Bearer token". Remove Bearer word and get
		// only the Token
		if (requestTokenHeader != null && requestTokenHeader.startsWith("Bearer ")) {
			jotToken = requestTokenHeader.substring(TokenAuthConstants.BEARER_STRING_LENGTH);
			LOGGER.debug("JWT token found in Authorization Bearer header for request URI : [{}]", requestUri);
		}

		if (StringUtils.isNotBlank(jotToken)) {
			try {
				username = authTokenProvider.getUsernameFromToken(jotToken);
				LOGGER.info("Extracted user from JWT token is : [{}]", username);
				// Blacklisting the token makes the request filter reject it from now on, even
				// before its own expiry.
				userSessionStoreService.blackListUserSession(username, jotToken);

				EventContext context = new AuthnticationContextTranslator(AuditActionType.AUTHENTICATION, AuditChangeType.CLEARED, username,
						"User logged out").getContext();
				AuditEventBuilder builder = new AuditEventBuilder(context);
				auditEventRegister.register(builder);

			} catch (IllegalArgumentException e) {
				LOGGER.error("Unable to get the JWT token from Bearer token", e);
			} catch (ExpiredJwtException e) {
				LOGGER.error("JWT Token has expired of Bearer token", e);
			} catch (UserSessionStoreException e) {
				LOGGER.error("User session does not exist", e);
			}
			// Clears the X-Auth-Token holder whenever a non-blank token was sent, including when
			// parsing or blacklisting failed above.
			TokenCleanupUtil.cleanToken("X-Auth-Token", response);
		}
		return ResponseEntity.ok("Loggedout");
	}

}
