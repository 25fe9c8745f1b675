/*
 * Reads safe-mode settings from configuration and decides whether the scheduler, email and FTP may
 * run and whether outgoing email is redirected to one override address.
 */
package com.mivirel.reporting.services;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SafeModeService {
    /**
     * Defaults to false when the property is absent, so safe mode is off unless configured.
     */
    @Value("${orbit.safe-mode.enabled:false}")
    private Boolean safeMode;
    @Value("${orbit.safe-mode.service.email.enabled}")
    private Boolean emailEnable;
    @Value("${orbit.safe-mode.service.email.override.all}")
    private String overrideEmail;
    @Value("${orbit.safe-mode.service.ftp.enabled}")
    private Boolean ftpEnable;
    @Value("${orbit.safe-mode.service.scheduler.enabled}")
    private Boolean schedulerEnable;
    public boolean isSafeModeEnabled(){
        return Boolean.TRUE.equals(safeMode);
    }
    
    public boolean isSchedulerStartEnabled(){
        // Outside safe mode this is always true; in safe mode only an explicit false disables it,
        // and a null value counts as enabled. The email and FTP checks below follow the same rule.
        return !isSafeModeEnabled() ? true : !Boolean.FALSE.equals(schedulerEnable);
    }
    
    public boolean isEmailEnabled(){
        return !isSafeModeEnabled() ? true : !Boolean.FALSE.equals(emailEnable);
    }
    
    public boolean isFTPEnabled(){
        return !isSafeModeEnabled() ? true : !Boolean.FALSE.equals(ftpEnable);
    }
    
    public boolean isOverrideEmailEnabled(){
        // An override applies only in safe mode with a non-blank address; otherwise
        // getOverrideEmail returns an empty string.
        return isSafeModeEnabled() ? StringUtils.isNotBlank(overrideEmail) : false;
    }

    public String getOverrideEmail(){
        return isOverrideEmailEnabled() ? overrideEmail : "";
    }
}
