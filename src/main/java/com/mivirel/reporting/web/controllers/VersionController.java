/*
 * Builds the product-version map for the client, adding license details only when the license is
 * not full and the logged-in user holds "ORBIT ADMIN ROLE" directly or through a group.
 * getProductVersion collects the user's roles and computes the expiry through getExpiresDate. It
 * then adds adminRole, a summed user count and an MM/dd/yyyy expiry date to the map obtained from
 * VersionUtil.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.util.VersionUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller("VersionController")
public class VersionController extends AbstractController {

    private static final Logger logger = LoggerFactory.getLogger(VersionController.class);

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms in one day; the product fits in an int, so it cannot
     * overflow before being widened to long.
     */
    private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
    @Autowired
    private VersionUtil versionUtil;

    @ExtDirectMethod
    public Map<String, String> getProductVersion() {

        LicenseObject license = SecurityUtils.getLicense();

        Date expiresDate = null;
        // Becomes "1" only when the admin role is found; while it stays "0", none of the license
        // fields below are added.
        String adminRole = "0";
        
        Long licTotalUsers = null;

        try {
        	//if full license, hide license info box
        	if (Boolean.FALSE.equals(license.getFullLicense())) {
        		//get user roles
	        	User user = SecurityUtils.loggedInUser();
	        	Set<Role> roles = user.getRoles();

	            Set<Group> userGroups = SecurityUtils.loggedInUser().getGroups();
            	//add roles associated with group

	        	for (Group group : userGroups) {
	        		// Group roles are merged into the same set, so the single scan below covers
	        		// both direct and inherited roles.
	        		roles.addAll(group.getRoles());
	        	}
	        	//go through all roles and see if orbit admin role present
	        	if (roles != null) {
		        	for (Role role : roles) {
		        		if ("ORBIT ADMIN ROLE".equals(role.getName())) {
		        			//display license info box for admin only
		        			adminRole = "1";
		        			break;
		        		}
		        	}
	        	}
	        	// Expiry is computed only when the license has a day count; otherwise expiresDate
	        	// stays null and no expireDate entry is written.
	        	if (license.getDays() != null) {
	        		expiresDate = getExpiresDate(license.getDays().intValue(), license.getCreationDate());
	        	}
        	}

        } catch (ParseException e) {
        	logger.error("error in getProductVersion"+ this, e);
        }

        Map<String, String> versionData = versionUtil.getProductVersion();

		//allow only if not full license
        if (adminRole.equals("1") && Boolean.FALSE.equals(license.getFullLicense())) {

	        versionData.put("adminRole", adminRole);

	        // The total is reported only when all three counts are present; for example 10 + 2 + 1
	        // gives "13". If any count is null, "Unlimited" is reported instead.
	        if (license.getUserCount() != null && license.getDevUserCnt() != null && license.getSuperUserCnt() != null) {
		        licTotalUsers = license.getUserCount() + license.getDevUserCnt() + license.getSuperUserCnt();
		        versionData.put("userCount", licTotalUsers.toString());
	        } else {
	        	versionData.put("userCount", "Unlimited");
	        }

	        
	    	if (expiresDate != null) {
	    	   SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
	           String simpleDateOnly = formatter.format(expiresDate);
	    		versionData.put("expireDate", simpleDateOnly);
	    	}

	    }

        return versionData;
    }
    //Returns expiry date of license, with the saved date's UTC time read as local time
    public Date getExpiresDate(int days, Date savedDate) throws ParseException {
        SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

        // Formatting in UTC and parsing in the server's default zone shifts the instant by the
        // zone offset; for example, 10:00 UTC on a UTC+2 server is read back as 10:00 local time,
        // which is 08:00 UTC.
        savedDate = dateFormatLocal.parse(dateFormatUtc.format(savedDate));

		// DAY_IN_MS is a long, so the product is computed in long arithmetic; for example, days =
		// 30 adds 2,592,000,000 ms to the re-read saved time.
		long expires = savedDate.getTime() + (DAY_IN_MS * days);
		return new Date(expires);

	}


}
