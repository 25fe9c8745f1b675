/*
 * Exposes Quartz scheduler maintenance to an Ext Direct client: reading the scheduler state,
 * metadata and default trigger-group pause status, switching between started, standby and
 * shutdown, pausing or resuming all, clearing, and migrating schedules between instance names.
 * Most calls go to SchedulerProxy, and migration goes to ScheduleService. Each shown method
 * requires MAINTENANCE_SCHEDULER. Shutdown and clear also need ALLOW_STOP_CLEAR, which shutdown
 * checks in code and clear checks in its annotation.
 */
package com.mivirel.reporting.schedule.web;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.mivirel.reporting.schedule.service.ScheduleService;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.schedule.vo.OrbitSchedulerMetaDataDTO;
import com.mivirel.reporting.schedule.vo.QuartzSchedulerInstance;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;

@Controller("OrbitQuartzController")
public class OrbitQuartzController {

  private static final Logger logger = LoggerFactory.getLogger(OrbitQuartzController.class);

  @Autowired private SchedulerProxy schedulerProxy;

  @Autowired private ScheduleService scheduleService;

  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
  public Map<String, Object> getSchedulerDetails() throws SchedulerException {

    logger.info("Get Scheduler Details");
    // The keys state, schedulerMetaData and pausedState form the response, so renaming one changes
    // what callers receive.
    Map<String, Object> schedularDetails = new HashMap<>();
    String state = schedulerProxy.getQuartzState();
    OrbitSchedulerMetaDataDTO schedulerMetaData = schedulerProxy.getMetaData();
    Boolean pausedState = schedulerProxy.getDefaultTriggerGroupPausedState();

    schedularDetails.put("state", state);
    schedularDetails.put("schedulerMetaData", schedulerMetaData);
    schedularDetails.put("pausedState", pausedState);

    return schedularDetails;
  }

  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
  public Boolean changeSchedulerState(String state) throws UnAuthorizedOrbitActionException {
    logger.info("Change Scheduler state");

    // Matching is exact and case-sensitive, so any other value, such as "started" or "PAUSED",
    // skips every proxy call and returns false.
    if (state.equals("STARTED")) {
      return schedulerProxy.start();
    } else if (state.equals("STANDBY")) {
      return schedulerProxy.standby();
    } else if (state.equals("SHUTDOWN")) {
      // Shutdown alone is checked against the user's permission map at run time, and the exception
      // is thrown before shutdown is attempted.
      checkAuthorization("ALLOW_STOP_CLEAR");
      return schedulerProxy.shutdown();
    }

    return false;
  }

  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
  public Boolean pauseAllOrResumeAllScheduler(Boolean isPaused) throws SchedulerException {

    logger.info("PauseAll Or ResumeAll Scheduler");

    // Only TRUE pauses; null and false both take the resume path.
    if (isPaused != null && isPaused) {
      return schedulerProxy.pauseAll();
    }

    return schedulerProxy.resumeAll();
  }

  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
  public Boolean getDefaultTriggerGroupPausedState() throws SchedulerException {
    boolean pausedState = schedulerProxy.getDefaultTriggerGroupPausedState();
    logger.info("Default trigger group paused state {}", pausedState);
    return pausedState;
  }

  /**
   * Both authorities are required in the annotation, so a user without ALLOW_STOP_CLEAR is
   * rejected before the method body runs.
   */
  @ExtDirectMethod
  @PreAuthorize(
      "hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER) AND hasAuthority(T(OrbitMenuPermissionConstants).ALLOW_STOP_CLEAR)")
  public Boolean clearScheduler() {

    logger.info("Clearing Scheduler");

    return schedulerProxy.clear();
  }

  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
  public List<Long> migrateAllSchedules(String oldInstanceName, String newInstanceName) {
    // Both instance names are passed through unchecked, and the returned list of Long comes
    // straight from the service.
    return scheduleService.migrateAllSchedules(oldInstanceName, newInstanceName);
  }

  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
  public List<QuartzSchedulerInstance> getSchedulerState() {

    return schedulerProxy.getSchedulerState();
  }

  private void checkAuthorization(String menuKey) throws UnAuthorizedOrbitActionException {
    // The negation turns a stored false into true, so the method throws only when the map holds
    // false for the key. For example, ALLOW_STOP_CLEAR mapped to false gives the message
    // "UNAUTHORIZED:ALLOW_STOP_CLEAR", and true lets the call continue.
    if (Boolean.TRUE.equals(!SecurityUtils.getUserPermissions().get(menuKey))) {
      throw new UnAuthorizedOrbitActionException("UNAUTHORIZED:" + menuKey);
    }
  }
}
