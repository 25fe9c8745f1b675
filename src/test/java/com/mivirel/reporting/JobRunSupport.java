/*
 * Test base for job runs. orbitProcess builds a job request with a unique name and an empty
 * schedule. runNow marks that request to run at once and submits it through the controller. It
 * then polls until the job leaves the RUNNING state or a minute passes, and reloads the process
 * from the service.
 */
package com.mivirel.reporting;

import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;
import com.mivirel.reporting.web.controllers.ProcessController;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

/** Runs a job now as the Ext JS client does (ProcessController.executeJob) and waits for its process to complete. */
public abstract class JobRunSupport extends OrbitApplicationTest {

    @Autowired
    protected ProcessController processController;
    @Autowired
    protected ProcessService processService;

    protected static OrbitProcess orbitProcess(String jobClass, String jobName, Map<String, Object> jobParams) {
        OrbitProcess orbitProcess = new OrbitProcess();
        // The nanoTime suffix keeps job names distinct when several tests submit the same job to
        // the one shared server.
        orbitProcess.setJobName(jobName + "-" + System.nanoTime());
        orbitProcess.setJobClass(jobClass);
        orbitProcess.setJobParams(jobParams);
        orbitProcess.setScheduleInfo(new ScheduleInfo());
        return orbitProcess;
    }

    protected Process runNow(OrbitProcess orbitProcess) throws Exception {
        orbitProcess.getScheduleInfo().setRunImmediately(true);
        // Only the first process id the controller returns is followed.
        Long processId = processController.executeJob(orbitProcess, new MockHttpServletRequest()).get(0);
        long until = System.currentTimeMillis() + 60000;
        // Polls every 200 ms; once the 60-second deadline passes, the loop stops even if the job
        // is still running, and the caller gets the process in whatever state it then has.
        while ("RUNNING".equals(processController.processCompletePolling(processId)) && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        return processService.findProcess(processId);
    }
}
