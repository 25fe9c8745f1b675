package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.util.List;

/**
 * Contract for running an orbit process. The result holds one process id per job started, so
 * callers must handle several.
 */
public interface IProcessService {

    /**
     * Execute process job.
     *
     * @param orbitProcess the orbit process
     * @return List of job process ids
     * @throws UnAuthorizedOrbitActionException the un authorized orbit action exception
     * @throws ProcessServiceException          the process service exception
     */
    List<Long> executeProcessJob(OrbitProcess orbitProcess) throws UnAuthorizedOrbitActionException, ProcessServiceException;
}
