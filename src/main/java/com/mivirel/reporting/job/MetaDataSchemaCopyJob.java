/*
 * A Quartz job that packages the metadata schema into a zip archive. It marks the process as
 * running and reads copy options from the nested "metaDataCopyJobParams" map of the OrbitProcess.
 * The LIQUIBASE copy implementation then writes a dump into a per-process temporary directory. The
 * bundled "db/" resources are added, along with diagnostics and recent log files when requested.
 * That directory is then zipped into the publish location, and the zip path is recorded on the
 * process. The listed checked exceptions from any of these steps are wrapped in
 * JobExecutionException.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.CryptoConverter;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schemabuilder.copy.CopyContexBuildValidationException;
import com.mivirel.reporting.schemabuilder.copy.CopyNotSupportedOnDatasourceException;
import com.mivirel.reporting.schemabuilder.copy.MetaDataSchemaCopyContext;
import com.mivirel.reporting.schemabuilder.copy.MetaDataSchemaCopyFactory;
import com.mivirel.reporting.schemabuilder.copy.MetaDataSchemaCopyImplType;
import com.mivirel.reporting.schemabuilder.copy.MetaDataSchemaCopyType;
import com.mivirel.reporting.services.diagnostics.DiagnosticsService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.shaded.commons.io.FilenameUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Quartz will not run two instances of this job detail at the same time, and it stores the job
 * data map back after each execution.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
public class MetaDataSchemaCopyJob extends OrbitInterruptableQuartzJob {

  private final Logger logger = LoggerFactory.getLogger(MetaDataSchemaCopyJob.class);
  
  @Autowired
  private ProcessService processService;
  
  @Autowired
  private MetaDataSchemaCopyFactory metaDataSchemaCopyFactory;
  
  @Autowired
  private CryptoConverter cryptoConverter;
  
  @Autowired
  private ReportingProperties reportingProperties;
  
  @Autowired
  private DiagnosticsService diagnosticsService;

  @Autowired
  private ResourceLoader resourceLoader;
  
  @Override
  public void executeJob(JobExecutionContext context) throws JobExecutionException {
    
    // The merged map combines JobDetail and trigger data, with trigger values winning on duplicate
    // keys.
    JobDataMap dataMap = context.getMergedJobDataMap();

    Long processId = dataMap.getLongValue("processId");

    logger.info("Started ExportMetadataJob. Job key=>{}, processId=>{}", context.getJobDetail().getKey(), processId);
    
    // set process to running state
    com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);

    logger.info("Job status is changed to RUNNING state");

    // sets the log file path
    String logFilePath = processService.setLogFilePath(processId);

    logger.info("Log file path is updated to =>{}", logFilePath);

    // retrieve job params
    OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
    
    // The OrbitProcess params must hold a nested map under "metaDataCopyJobParams"; every option
    // below is read from it.
    Map<String, Object> jobParams = (Map<String, Object>) orbitProcess.getJobParams().get("metaDataCopyJobParams");
    
    String password = (String) jobParams.get("password");
    // Each boolean option that is absent counts as false, so only an explicit true enables
    // constraints, diagnostics or logs.
    Boolean applyConstraints = (Boolean) jobParams.get("applyConstraints");
    if(applyConstraints == null) {
      applyConstraints = false;
    }
    
    Boolean includeDiagnostics = (Boolean) jobParams.get("includeDiagnostics");
    if(includeDiagnostics == null) {
      includeDiagnostics = false;
    }
    
    Boolean includeLogs = (Boolean) jobParams.get("includeLogs");
    if(includeLogs == null) {
      includeLogs = false;
    }
    
    // The day count arrives as a String. Integer.parseInt throws NumberFormatException if it is
    // missing or not numeric, and zero or negative values fall back to 5 days.
    Integer noOfDaysLogs = Integer.parseInt((String) jobParams.get("noOfDaysLogs"));
    if(noOfDaysLogs <= 0) {
      noOfDaysLogs = 5;
    }

    cryptoConverter.convertToDatabaseColumn(password);
    
    logger.info("Password encrypted");
    
    try {
      // For example, a temporary directory "/tmp/" and process 42 give finalDir "/tmp/42/" and
      // fileName "dump42". The configured directory is concatenated directly, so it must end with
      // a separator.
      String finalDir = reportingProperties.getTemporaryFilesDirectory() + processId + File.separator;

      String fileName = "dump" + Long.toString(processId);
      
      MetaDataSchemaCopyContext buildCopyContext = buildCopyContext(password, applyConstraints, fileName, finalDir);
      
      // Uses a COPY_TO_FILE context pointing at finalDir, so the dump is written into the
      // directory that is zipped later.
      metaDataSchemaCopyFactory.getMetaDataSchemaCopyImplementation(MetaDataSchemaCopyImplType.LIQUIBASE).copy(buildCopyContext);
      
      // The shared ResourceLoader is pointed at "db/" before getResourceAsUrl, so the resolved
      // path is that resource folder. It is copied to finalDir/db, where the import job looks for
      // a "db" folder after unzipping.
      resourceLoader.setFilePath("db/");
      
      FileUtils.copyDirectory(new File(resourceLoader.getResourceAsUrl().getPath()), new File(finalDir + "db" + File.separator));
      
      if(Boolean.TRUE.equals(includeDiagnostics)) {
        
        // The diagnostics file is moved, not copied, into finalDir under its own file name, so it
        // leaves its original location.
        String generateDiagnostics = diagnosticsService.generateDiagnostics();
        
        FileUtils.moveFile(new File(generateDiagnostics), new File(finalDir + FilenameUtils.getName(generateDiagnostics)));
      }

      if(Boolean.TRUE.equals(includeLogs)){

        // With 5 days, the cutoff is now minus 432,000,000 ms; files last modified at or after
        // that instant are kept.
        long cutoffTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(noOfDaysLogs);

        File[] files = new File(reportingProperties.getOrbLogLocation()).listFiles(file -> file.lastModified() >= cutoffTime);

        for(File file : files) {
          // Files go under finalDir/logs/; FileUtils.copyFile creates that parent folder on first
          // use.
          FileUtils.copyFile(file, new File(finalDir + "logs" + File.separator + file.getName()));
        }

      }
      
      // For example, a publish location "/pub/" and process 42 give "/pub/42.zip".
      String zipFileName = reportingProperties.getPubLocation() + Long.toString(processId) + ".zip";
      
      Util.zipDirectory(new File(finalDir), zipFileName);

      // The temporary directory is removed only after zipping succeeds; if an earlier step throws,
      // it is left on disk.
      FileUtils.deleteDirectory(new File(finalDir));
      
      // The output path and the "ORB" type are saved only when every step above completed.
      process.setOutputFilePath(zipFileName);
      process.setOutputType("ORB");
      processService.saveOrbitProcess(process);

    } catch (SQLException | IOException | ClassNotFoundException | DataSourceConnectionFailedException | CopyNotSupportedOnDatasourceException | CopyContexBuildValidationException e) {
      // Only the listed checked exceptions are wrapped; runtime exceptions such as a
      // NumberFormatException from parsing leave executeJob unchanged.
      throw new JobExecutionException(e);
    }
  }

  /**
   * Builds a COPY_TO_FILE context with the fixed user "orbit", the caller's password and the
   * constraints flag; the builder may throw CopyContexBuildValidationException.
   */
  private MetaDataSchemaCopyContext buildCopyContext(String password, Boolean applyConstraints, String fileName, String finalDir) throws CopyContexBuildValidationException {
    return new MetaDataSchemaCopyContext.MetaDataSchemaCopyContextBuilder(MetaDataSchemaCopyType.COPY_TO_FILE, true).withFilePath(finalDir).withFileName(fileName).withUserName("orbit").applyConstraints(applyConstraints).withPassword(password).build();
  }

}
