/*
 * Authenticates a web-service caller by user name and password, then hands the request to the
 * handler for the named service. The check requires the user to hold a role whose name equals the
 * service name, either directly or through one of the user's groups. If the check passes, the user
 * is put into the Spring security context. Only after that does the factory resolve the handler
 * and pass it the request, so the handler runs as that user.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.dto.WebserviceRequestVO;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.security.CustomSecurityHelper;
import com.mivirel.reporting.security.CustomUserDetails;
import com.mivirel.reporting.security.SecurityUtils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class OrbitWebService {

	private final Logger logger = LoggerFactory.getLogger(OrbitWebService.class);

	@Autowired
	private OrbitWebServiceFactory orbitWebServiceFactory;

	@Autowired
	private RoleRepository roleRepository;

	@Autowired
	private CustomSecurityHelper customSecurityHelper;

	public Object callWebService(WebserviceRequestVO requestVO) throws Exception {
		logger.debug("serviceName=>{}", requestVO.getServiceName());
		// validate the web service authentication
		validateWebServiceAuthentication(requestVO.getWsUserName(), requestVO.getWsPassword(),
				requestVO.getServiceName());
		// The factory is looked up by the same service name that was just checked as a role, so
		// every callable service needs a matching role name.
		IOrbitWebServiceFactory securityProvider = orbitWebServiceFactory.getWebService(requestVO.getServiceName());
		return securityProvider.getWebService(requestVO);
	}

	private void validateWebServiceAuthentication(String userName, String password, String serviceName)
			throws Exception {
		// Credentials are resolved by the helper; the result is cast, so a helper returning
		// another UserDetails type fails here with a ClassCastException.
		CustomUserDetails userDetails = (CustomUserDetails) customSecurityHelper.getUserDetailsObject(userName,
				password);
		userDetails.getUser();
		Set<Role> userRoles = userDetails.getUser().getRoles();
		Set<Group> userGroups = userDetails.getUser().getGroups();
		// Roles from each group are added into the set returned by getRoles, so the membership
		// test below sees direct and inherited roles together.
		for (Group group : userGroups) {
			userRoles.addAll(group.getRoles());
		}

		Role role = roleRepository.findByName(serviceName);
		// Only an exact role-name match counts, e.g. service "salesWS" needs a role named
		// "salesWS"; otherwise the call is rejected before any handler is resolved.
		if (!userRoles.contains(role)) {
			throw new RuntimeException(
					"Role =>" + serviceName + " does not exist for the user=>" + userName + " to call the web service");
		}

		// Constructing user authentication here
		UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userDetails, null,
				userDetails.getAuthorities());
		// Set the authentication into security context
		SecurityContextHolder.getContext().setAuthentication(authentication);
	}
}
