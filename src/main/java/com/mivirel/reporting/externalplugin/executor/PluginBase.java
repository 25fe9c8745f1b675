/*
 * Base class for in-process plugins run by OrbitProcessExec. setApplicationContext pulls the
 * MetaObjectService and ProcessService beans, setJobDataMap copies the job data and parameters
 * into protected fields, and executeProcess holds the subclass's work. The setters must be called
 * in that order, since setJobDataMap uses processService.
 */
package com.mivirel.reporting.externalplugin.executor;

import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.MetaObjectService;

import java.util.Map;

import org.pf4j.Extension;
import org.quartz.JobDataMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

@Extension
public abstract class PluginBase implements IOrbitPlugin {

    private final Logger logger = LoggerFactory.getLogger(PluginBase.class);

    protected ApplicationContext applicationContext;
    protected MetaObjectService metaObjectService;
    protected ProcessService processService;
    public JobDataMap dataMap;
    protected OrbitProcess orbitProcess;
    protected com.mivirel.reporting.domain.Process process;
    protected Long processId;
    protected Map<String, Object> externalJobParams;
    protected Map<String, Object> processJobParams;
    protected Map<String, String> jobParams;
    protected String jobconfig;

    /**
     * Takes the OrbitProcess and processId from dataMap and the externalPluginJobParams entry from
     * the process's job parameters; jobparams is the merged map built by the executor.
     */
    public void setJobDataMap(JobDataMap dataMap, Map<String, String> jobparams, String jobconfig) {
        this.dataMap = dataMap;
        orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
        processJobParams = orbitProcess.getJobParams();
        externalJobParams = (Map<String, Object>) processJobParams.get("externalPluginJobParams");

        jobParams = jobparams;
        this.jobconfig = jobconfig;

        processId = dataMap.getLongValue("processId");
        // Marks the process RUNNING and keeps the returned Process for subclasses.
        process = this.processService.setToRunningState(processId);
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        metaObjectService = (MetaObjectService) applicationContext.getBean("metaObjectService");
        processService = (ProcessService) applicationContext.getBean("processService");
    }

    /**
     * Subclasses do the plugin's work here; an exception thrown here fails the Quartz job.
     */
    public abstract boolean executeProcess() throws Exception;
}
