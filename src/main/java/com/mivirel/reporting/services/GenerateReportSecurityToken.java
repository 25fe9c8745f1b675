/*
 * Exchanges an existing report token for a new access token over the web-service factory
 * interface, under bean name "ReportSecurityToken". The request token must exist and be marked as
 * security; the new token is for the same report and issued either to a named login user or to the
 * token's own user. Only the token string is returned.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.WebserviceRequestVO;
import com.mivirel.reporting.repositories.UserRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

@Component("ReportSecurityToken")
public class GenerateReportSecurityToken implements IOrbitWebServiceFactory{
	
	private final Logger logger = LoggerFactory.getLogger(GenerateReportSecurityToken.class);
	
	@Autowired
	private 	UserService userService;
	
	@Autowired
	private 	UserRepository userRepository;
	
	@Override
	public Object getWebService(Object request) {
		logger.debug("Calling reportSecurityToken service");
		// Any request that is not a WebserviceRequestVO fails here with ClassCastException.
		WebserviceRequestVO requestVO = (WebserviceRequestVO)request;
		AccessToken accessToken=null;
		AccessToken reportToken = userService.findToken(requestVO.getToken());
		if (reportToken == null) throw new RuntimeException("Access Token => {} is not valid"+ requestVO.getToken());
		if (!reportToken.isSecurity()) throw new RuntimeException("Access Token => {} is not private"+ requestVO.getToken());

		if (requestVO.getSecurityUSer() != null) {
			// The login match ignores case; an unknown login throws UsernameNotFoundException
			// rather than falling back to the token's user.
			User user = userRepository.findOneByLoginIgnoreCase(requestVO.getSecurityUSer());
			if (user == null) {
				throw new UsernameNotFoundException("User " + requestVO.getSecurityUSer() + " not found.");
			}
			accessToken = userService.createAccessToken(user,reportToken.getReportId());
		}else{
			accessToken = userService.createAccessToken(reportToken.getUser(),reportToken.getReportId());
		}
		return accessToken.getToken();		
	}

}
