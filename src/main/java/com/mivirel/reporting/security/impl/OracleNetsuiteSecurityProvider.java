/*
 * Authenticates a user against the NetSuite REST roles endpoint and supplies user and role data
 * for the reporting security layer. authenticate builds an NLAuth Authorization header from the
 * account id, user name and password in the parameter map and issues a GET, and any failure
 * becomes an OrbitAuthenticationFailedException. getUsers builds users from a list already present
 * in the parameters instead of querying NetSuite, getRoles hands back the same single role for any
 * user, and getUserNames offers no lookup. The injected RestTemplate is the only shared state.
 */
package com.mivirel.reporting.security.impl;

import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.AuthorityUser;
import com.mivirel.reporting.security.ISecurityProvider;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component("NETSUITE")
public class OracleNetsuiteSecurityProvider implements ISecurityProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(OracleNetsuiteSecurityProvider.class);

	@Autowired
	private RestTemplate restTemplate;

	@Override
	public void authenticate(Object conn, Map<String, Object> parameters) throws OrbitAuthenticationFailedException {

		// instanceUrl and applicationId are read only for logging; the request below goes to a
		// fixed URL.
		String instanceUrl = (String) parameters.get("AUTHENTICATE_URL");
		String userName = (String) parameters.get("AUTHENTICATE_USER_NAME");
		String password = (String) parameters.get("AUTHENTICATE_PASSWORD");
		String applicationId = (String) parameters.get("APPLICATION_ID");
		String accountId = (String) parameters.get("ACCOUNT_ID");

		LOGGER.info("Begins netsuite authentication with parameters url : {}, username : {}", instanceUrl, userName);
		LOGGER.debug("Application ID: {}, Account ID : {}", applicationId, accountId);

		try {
			
			String resourceURL = "https://rest.netsuite.com/rest/roles";
			
			StringBuilder authKey = new StringBuilder();
						
			// The header value has the form "NLAuth
			// nlauth_account=<account>,nlauth_email=<user>,nlauth_signature=<password>"; a null
			// parameter is appended as the text "null" rather than failing here.
			authKey.append("NLAuth nlauth_account=").append(accountId).append(",nlauth_email=").append(userName)
					.append(",nlauth_signature=").append(password);
			
			
			HttpHeaders headers = new HttpHeaders();
			headers.set("Authorization", authKey.toString());
						
			// The entity carries only headers and no body; if the exchange returns without
			// throwing, the user counts as authenticated, since the response body is only logged.
			HttpEntity<String> entity = new HttpEntity<>(headers);
			
			//send request and parse result
		    ResponseEntity<String> response = restTemplate.exchange(resourceURL, HttpMethod.GET, entity, String.class);
		    String respBody = response.getBody();
		    
		    LOGGER.info("Got the response : {} ",respBody);

			LOGGER.info("Netsuite user authenticated successfully !!!!");
			} catch (Exception e) {
				// Every exception, network or HTTP, reaches the caller with the same credentials
				// message; the original cause survives only in this log entry.
				LOGGER.error("Error while authenticating user using Netsuite authority",e);
				throw new OrbitAuthenticationFailedException("You have entered an invalid email address or password. Please try again");
			}

		}

	@Override
	public List<String> getUserNames(Object conn, String likeUserName, Map<String, Object> parameters) {
		// No user search is offered; callers get an empty list, not null.
		return Collections.emptyList();
	}

	@Override
	public List<AuthorityUser> getUsers(Object conn, List<String> userNames, Map<String, Object> parameters) {
		List<AuthorityUser> users = new ArrayList<AuthorityUser>();

		@SuppressWarnings("unchecked")
		List<List<String>> usersInfo = (List<List<String>>) parameters.get("users");
		// "users" must hold one list per user with at least four strings in the order login, first
		// name, last name, email; each is trimmed, so ["u1 ", "A", "B", "e"] gives login "u1". The
		// userNames argument is ignored, a missing "users" entry throws NullPointerException here,
		// and a shorter row throws IndexOutOfBoundsException.
		for (List<String> list : usersInfo) {
			AuthorityUser user = new AuthorityUser();
			user.setLogin(list.get(0).trim());
			user.setFirstName(list.get(1).trim());
			user.setLastName(list.get(2).trim());
			user.setActivated(true);
			user.setEmail(list.get(3).trim());
			users.add(user);
		}

		return users;
	}
	
	@Override
	public List<AuthorityRole> getRoles(Object conn, Object authUserId, Map<String, Object> parameters) {
		List<AuthorityRole> authorityRoles = new ArrayList<AuthorityRole>();
		AuthorityRole authRole = new AuthorityRole();
		// The key joins responsibility id 1001, application id 101 and the responsibility key with
		// "~~~", matching the three values stored in additional info below.
		authRole.setAuthRoleKey("1001~~~101~~~NETSUITE GL ROLE");
		authRole.setName("Netsuite GL Role");
		authRole.setDescription("Netsuite GL Default Role");
		authRole.getAdditionalInfo().put("RESPONSIBILITY_ID", 1001L);
		authRole.getAdditionalInfo().put("RESPONSIBILITY_NAME", "Netsuite GL Role");
		authRole.getAdditionalInfo().put("RESPONSIBILITY_KEY", "NETSUITE GL ROLE");
		authRole.getAdditionalInfo().put("APPLICATION_ID", 101L);
		authorityRoles.add(authRole);

		return authorityRoles;
	}
	
}
