/*
 * Exposes one Ext Direct method that returns license information for the tenant of the currently
 * logged-in user. The tenant is read from the security context and the lookup is delegated to
 * LicenseMonitoringService.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.mivirel.reporting.dto.LicenseInfoDTO;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.LicenseMonitoringService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;

/**
 * 
 * The services related to orbit reporting license information
 *
 */
@Controller("LicenseInfoController")
public class LicenseInfoController {

	private static final Logger logger = LoggerFactory.getLogger(LicenseInfoController.class);
	
	@Autowired
	private LicenseMonitoringService licenseMonitoringService;
	
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_LICENSEINFO)")
	public LicenseInfoDTO getLicenseInfo() {
		logger.info("Calling LicenseInfo request");
		// The tenant id comes from the logged-in user rather than from a request parameter, so a
		// caller has no way to ask for a different tenant's license data.
		Long tenantId = SecurityUtils.loggedInUser().getTenant().getId();
		LicenseInfoDTO licenseInfoDTO =  this.licenseMonitoringService.getLicenseInfo(tenantId);
		return licenseInfoDTO;
	}
}
