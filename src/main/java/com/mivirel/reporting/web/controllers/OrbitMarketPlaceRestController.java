/*
 * Offers one GET endpoint that answers "true" or "false" as text, depending on whether the given
 * access token exists. A found token is deleted, so checking the same token a second time answers
 * "false".
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.services.UserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Class OrbitMarketPlaceRestController.
 */
@RestController
public class OrbitMarketPlaceRestController {
	private static final Logger logger = LoggerFactory.getLogger(OrbitMarketPlaceRestController.class);

	@Autowired
	private UserService userService;

	@Autowired
	private AccessTokenRepository accessTokenRepository;

	@GetMapping("/api/validateToken/{token}")
	public String validateToken(@PathVariable String token) {
		// Only existence is tested here; isExpired is not consulted, so a stored expired token
		// still yields true.
		final AccessToken accessToken = userService.findToken(token);
		if (accessToken == null) {
			logger.error("Invalid Token ID : {}", token);
			return Boolean.FALSE.toString();
		}
		// deleting token to make it one time use
		accessTokenRepository.delete(accessToken);
		return Boolean.TRUE.toString();
	}
}
