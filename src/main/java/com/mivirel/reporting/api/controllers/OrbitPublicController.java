/*
 * Serves two GET endpoints under /rest/public, with cross-origin requests allowed. One returns the
 * most recently installed version record. The other echoes details of the incoming request, its
 * connection and its proxy headers as an ordered map.
 */
package com.mivirel.reporting.api.controllers;

import com.mivirel.reporting.domain.common.OrbitVersion;
import com.mivirel.reporting.repositories.OrbitVersionRepository;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("/rest/public")
public class OrbitPublicController {

	private static final Logger LOGGER = LoggerFactory.getLogger(OrbitPublicController.class);

	@Autowired
	private OrbitVersionRepository orbitVersionRepository;

	@GetMapping(value = "/orbit-version")
	public ResponseEntity<?> getOrbitVersion() {
		// The repository query orders by dateInstalled descending and takes the first, so the
		// latest installation wins.
		OrbitVersion currentVersion = orbitVersionRepository.findFirstByOrderByDateInstalledDesc();
		LOGGER.info(" Orbit version : {}", currentVersion.getOrbitVersion());
		Map<String, Object> version = new HashMap<>();
		// The record goes into the response under the key "verionInfo", spelled exactly so.
		// Renaming the key changes the JSON shape callers receive.
		version.put("verionInfo", currentVersion);
		return ResponseEntity.ok(version);
	}

	@GetMapping(value = "/orbit-server-info")
	public Map<String, Object> getProtoScheme(HttpServletRequest request) {
		// A LinkedHashMap keeps insertion order, so the response fields appear in the order they
		// are put below.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("SERVER_NAME", request.getServerName());
		map.put("SERVER_INFO", request.getServletContext().getServerInfo());
		map.put("SERVER_PROTOCOL_SCHEME", request.getScheme());
		map.put("SERVER_PROTOCOL", request.getProtocol());
		map.put("SERVER_PORT", request.getServerPort());
		map.put("REMOTE_HOST", request.getRemoteHost());
		map.put("USER_AGENT", request.getHeader("User-Agent"));
		map.put("REMOTE_ADDR", request.getRemoteAddr());
		map.put("LOCAL_ADDR", request.getLocalAddr());
		map.put("LOCAL_PORT", request.getLocalPort());

		// getHeader returns null for an absent header, so requests that did not pass through a
		// proxy get null values for these four entries.
		map.put("X-Forwarded-For", request.getHeader("X-Forwarded-For"));
		map.put("X-Real-IP", request.getHeader("X-Real-IP"));
		map.put("X-Forwarded-Host", request.getHeader("X-Forwarded-Host"));
		map.put("X-Forwarded-Proto", request.getHeader("X-Forwarded-Proto"));
		return map;
	}

}
