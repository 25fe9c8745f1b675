/*
 * Exposes the listing and control of concurrent jobs to an Ext Direct client, with a Spring
 * Security authority check on each method. The listing reads every job from the service and maps
 * each one to a DTO that holds only its id and its default-locale name. Each control action logs
 * the job id, passes it unchanged to the matching service call and returns that call's string
 * result. The controller keeps no state beyond the injected service and the logger.
 */
package com.mivirel.reporting.schedule.web;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.schedule.vo.MonitoringJobTypeDTO;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;

@Controller("ConcurrentJobController")
public class ConcurrentJobController {

  private static final Logger logger = LoggerFactory.getLogger(ConcurrentJobController.class);

  @Autowired private ConcurrentJobService concurrentJobService;

  /**
   * STORE_READ makes the return value a store read, so the list is wrapped in
   * ExtDirectStoreResult. This read needs the PROCESSES authority, while the job actions below
   * need JOBS.
   */
  @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
  public ExtDirectStoreResult<MonitoringJobTypeDTO> getAllJobTypes() {

    logger.info("Getting all Job names");

    // The list starts empty so that a null or empty service result still produces an empty store
    // result rather than null.
    List<MonitoringJobTypeDTO> jobs = new ArrayList<MonitoringJobTypeDTO>();
    List<ConcurrentJob> alljobs = concurrentJobService.getAlljobs();
    // isNotEmpty is false for both null and an empty list, so both cases skip the mapping.
    if (CollectionUtils.isNotEmpty(alljobs)) {
      alljobs.forEach(
          montrJtypes -> {
            MonitoringJobTypeDTO dto = new MonitoringJobTypeDTO();
            dto.setJobId(montrJtypes.getId());
            // Only the default-locale name is copied, whatever the caller's locale.
            dto.setJobName(montrJtypes.getDefaultLocaleName());
            jobs.add(dto);
          });
    }
    return new ExtDirectStoreResult<MonitoringJobTypeDTO>(jobs);
  }

  /**
   * The id goes to the service as is, with no check here, and the service's string is returned
   * unchanged.
   */
  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).JOBS)")
  public String pauseJob(Long jobId) throws UnAuthorizedOrbitActionException {

    logger.info("Pausing job {}", jobId);

    return concurrentJobService.pauseJob(jobId);
  }

  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).JOBS)")
  public String resumeJob(Long jobId) throws UnAuthorizedOrbitActionException {

    logger.info("Resuming job {}", jobId);

    return concurrentJobService.resumeJob(jobId);
  }

  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).JOBS)")
  public String interruptJob(Long jobId) throws UnAuthorizedOrbitActionException {

    logger.info("Interrupting job {}", jobId);

    return concurrentJobService.interruptJob(jobId);
  }

  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).JOBS)")
  public String unScheduleJob(Long jobId) throws UnAuthorizedOrbitActionException {

    logger.info("Unscheduling job {}", jobId);

    return concurrentJobService.unScheduleJob(jobId);
  }

  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).JOBS)")
  public String deleteJob(Long jobId) throws UnAuthorizedOrbitActionException {

    logger.info("Deleting job {}", jobId);

    // Delete maps to deleteConcurrentJob, the one action whose service method name differs from
    // the controller's.
    return concurrentJobService.deleteConcurrentJob(jobId);
  }
}
