/*
 * Quartz job that runs one external plugin for a scheduled process. It reads the process id and
 * OrbitProcess from the merged job data, fetches Spring beans through the scheduler context, and
 * marks the process RUNNING. It then merges the key=value lines of the job config with the
 * plugin_exec_params map into one parameter map. That map names the ExternalPlugin record, whose
 * name and last-modified time select the plugin folder under the home directory's plugins folder.
 * The programtype parameter picks either an external run through JavaExecutor or an in-process run
 * of a PluginBase subclass loaded via PF4JClassLoader; any other value runs nothing.
 */
package com.mivirel.reporting.externalplugin.executor;

import com.mivirel.reporting.externalplugin.entity.ExternalPlugin;
import com.mivirel.reporting.externalplugin.repository.ExternalPluginRepository;
import com.mivirel.reporting.job.OrbitInterruptableQuartzJob;
import com.mivirel.reporting.job.OrbitJobContext;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.nio.file.FileSystems;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class OrbitProcessExec extends OrbitInterruptableQuartzJob {
    private final Logger logger = LoggerFactory.getLogger(OrbitProcessExec.class);
    protected ApplicationContext applicationContext;
    protected ReportingProperties reportingProperties;
    private ExternalPluginRepository externalPluginRepository;

    /**
     * Parent of the configured bin directory, recomputed on each execution.
     */
    private String orbitHomeDir;

    @Override
    public void executeJob(JobExecutionContext context) throws JobExecutionException {
        OrbitJobContext ctx = getOrbitJobContext(context, this);

        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLongValue("processId");

        logger.info("Started OrbitProcessExec. Job key=>{}, processId=>{}", context.getJobDetail().getKey(), processId);

        //get all variables from spring beans
        SchedulerContext schedulerContext = getSchedulerContext(context);
        // The scheduler context must hold the Spring context under the key applicationContext; the
        // named beans below are looked up from it.
        applicationContext = (ApplicationContext) schedulerContext.get("applicationContext");
        reportingProperties = (ReportingProperties) applicationContext.getBean("reportingProperties");
        this.externalPluginRepository = (ExternalPluginRepository) applicationContext.getBean("externalPluginRepository");

        //set process status to RUNNING
        ProcessService processService = (ProcessService) applicationContext.getBean("processService");
        processService.setToRunningState(processId);
        logger.debug("Job status is changed to RUNNING state");

        // orbit home directory is the parent of the bin directory.
        orbitHomeDir = reportingProperties.getBinDirectory();
        // Example: '/opt/orbit/bin/' loses its trailing separator to become '/opt/orbit/bin', and
        // cutting at the last separator leaves '/opt/orbit'.
        if (orbitHomeDir.endsWith(FileSystems.getDefault().getSeparator()))
            orbitHomeDir = orbitHomeDir.substring(0, orbitHomeDir.length() - 1);
        orbitHomeDir = orbitHomeDir.substring(0, orbitHomeDir.lastIndexOf(FileSystems.getDefault().getSeparator()));

        String jobconfig = ctx.getJobConfig();

        Map<String, String> jobparams = new HashMap<String, String>();
        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
        Map<String, Object> processJobParams = orbitProcess.getJobParams();
        Map<String, Object> jobParams = ((Map<String, Object>) processJobParams.get("externalPluginJobParams"));

        if (jobconfig != null && jobconfig.length() > 0) {
            StringTokenizer st = new StringTokenizer(jobconfig, "\n");
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                // Requires '=' after the first character, so lines starting with '=' are dropped;
                // values may contain further '=' signs, and trimming removes any carriage return.
                if (line.length() > 0 && line.indexOf("=") > 0) {
                    String k = line.substring(0, line.indexOf("="));
                    String v = line.substring(line.indexOf("=") + 1);
                    jobparams.put(k.trim(), v.trim());
                }
            }
        }

        // These three entries override same-named job config lines; a key missing from
        // plugin_exec_params is stored as null.
        if (jobParams != null && jobParams.containsKey("plugin_exec_params")) {
            Map<String, String> plugin_params = (Map<String, String>) jobParams.get("plugin_exec_params");
            jobparams.put("plugin_id", plugin_params.get("plugin_id"));
            jobparams.put("programtype", plugin_params.get("programtype"));
            jobparams.put("plugin_jobclass", plugin_params.get("plugin_jobclass"));
        }

        // A missing or non-numeric plugin_id makes parseLong throw NumberFormatException before
        // any plugin runs.
        Long externalPluginId = Long.parseLong(jobparams.get("plugin_id"));
        ExternalPlugin externalPlugin = externalPluginRepository.getOne(externalPluginId);

        //get job config
        String programtype = jobparams.get("programtype");
        String jobclass = jobparams.get("plugin_jobclass");

        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Example: home '/opt/orbit' and plugin name 'sales' give '/opt/orbit/plugins/sales_'
        // followed by the 14-digit modification timestamp.
        String folder = orbitHomeDir + "/plugins/" + externalPlugin.getDefaultLocaleName() + "_" + dateFormat.format(externalPlugin.getLastModifiedDate());
        logger.info("========================================");
        logger.info("Folder to execute : " + folder);
        logger.info("plugin name    : " + externalPlugin.getDefaultLocaleName());
        if (externalPlugin.isPropertyExist("PLUGIN_CONFIG")) {
            Map<String, String> plugin_config = (Map<String, String>) externalPlugin.getProperty("PLUGIN_CONFIG");
            logger.info("plugin version : " + plugin_config.get("version"));
        }
        logger.info("========================================");

        if ("JAVAEXEC".equals(programtype)) {
            try {
                // 10 * 60 * 1000 = 600000 is the value given to JavaExecutor; the command is the
                // plugin_jobclass parameter, run with no arguments inside the plugin folder.
                JavaExecutor javaexec = new JavaExecutor(10 * 60 * 1000L);
                String cmd = jobparams.get("plugin_jobclass");
                String[] params = new String[0];
                javaexec.execute(cmd, params, new File(folder));
            } catch (Exception ex) {
                logger.error("error while processing orbit process exec", ex);
                throw new JobExecutionException(ex);
            }

        } else if ("JAVA".equals(programtype)) {
            // Example: 'a.b.SalesJob' splits into package 'a.b' and class 'SalesJob'.
            String packagename = jobclass.substring(0, jobclass.lastIndexOf("."));
            String cname = jobclass.substring(jobclass.lastIndexOf(".") + 1);

            PF4JClassLoader classLoader = new PF4JClassLoader();
            try {
                // loadClass returns null when loading fails, so newInstance then throws and the
                // failure reaches the catch below as a JobExecutionException.
                Class c = classLoader.loadClass(folder, packagename, cname);
                PluginBase jprog = (PluginBase) c.newInstance();
                // The context must be set before setJobDataMap, which uses the ProcessService
                // obtained here; the boolean result of executeProcess is not checked.
                jprog.setApplicationContext(applicationContext);
                jprog.setJobDataMap(dataMap, jobparams, jobconfig);
                jprog.executeProcess();
            } catch (Exception ex) {
                logger.error("error while processing orbit process exec", ex);
                throw new JobExecutionException(ex);
            }
        }
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        super.interrupt();
    }
}
