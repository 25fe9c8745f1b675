/*
 * A Quartz job that restores a metadata schema archive into a target data source. It reads
 * filePassword, datasourceKey and filePath from the "reportParams" entries of the OrbitProcess and
 * unzips the archive into a per-process temporary directory. It replaces the application's "db"
 * resources with any bundled ones, finds a "dump*.zip" inside, and hands it to the LIQUIBASE copy
 * implementation in COPY_FROM_FILE_TO_DATASOURCE mode. Cleanup in finally deletes the temporary
 * directory and shuts down the pooled data source for the key, logging cleanup failures only at
 * debug.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schemabuilder.copy.CopyContexBuildValidationException;
import com.mivirel.reporting.schemabuilder.copy.CopyNotSupportedOnDatasourceException;
import com.mivirel.reporting.schemabuilder.copy.MetaDataSchemaCopyContext;
import com.mivirel.reporting.schemabuilder.copy.MetaDataSchemaCopyFactory;
import com.mivirel.reporting.schemabuilder.copy.MetaDataSchemaCopyImplType;
import com.mivirel.reporting.schemabuilder.copy.MetaDataSchemaCopyType;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.DataSourceShutdownException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.util.ResourceLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
public class MetaDataSchemaImportJob extends OrbitInterruptableQuartzJob {

  /**
   * These constants are the keys and the type literal used to read each name/type/value entry of
   * the reportParams list.
   */
  private static final String TYPE = "type";
  private static final String NAME = "name";
  private static final String VALUE = "value";
  private static final String STRING = "STRING";
  private static final String REPORT_PARAMS = "reportParams";
  
  private final Logger logger = LoggerFactory.getLogger(MetaDataSchemaImportJob.class);
  
  @Autowired
  private MetaDataSchemaCopyFactory metaDataSchemaCopyFactory;
  
  @Autowired
  private ReportingProperties reportingProperties;
  
  @Autowired
  private UserDataSourceManager userDataSourceManager;

  @Autowired
  private ResourceLoader resourceLoader;
  
  @Override
  public void executeJob(JobExecutionContext context) throws JobExecutionException {
    
    JobDataMap dataMap = context.getMergedJobDataMap();
    logger.info("Started ExportMetadataJob. Job key=>{}", context.getJobDetail().getKey());
    
    OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
    Long processId = dataMap.getLongValue("processId");
    
    Map<String, Object> jobParams = orbitProcess.getJobParams();
    
    String filePath = "";
    String datasourceKey = "";
    String filePassword = "";
    // Nothing below reassigns this, so the import always applies constraints.
    Boolean applyConstraints = true;
    
    
    // Only entries whose type is "STRING" and whose name is filePassword, datasourceKey or
    // filePath are used. A later entry with the same name overwrites an earlier one, and other
    // names are ignored.
    if(jobParams.containsKey(REPORT_PARAMS)) {
      if(!((ArrayList<Map<String, Object>>) jobParams.get(REPORT_PARAMS)).isEmpty()) {
        for(Map<String, Object> property : (ArrayList<Map<String, Object>>) jobParams.get(REPORT_PARAMS)) {
          if(property.containsKey(NAME) && property.get(NAME).equals("filePassword") && property.get(TYPE).equals(STRING)) {
            filePassword = (String) property.get(VALUE);
          } else {
            if(property.containsKey(NAME) && property.get(NAME).equals("datasourceKey") && property.get(TYPE).equals(STRING)) {
              datasourceKey = (String) property.get(VALUE);
            } else {
              if(property.containsKey(NAME) && property.get(NAME).equals("filePath") && property.get(TYPE).equals(STRING)) {
                filePath = (String) property.get(VALUE);
              }
            }
          }
        }
      }
    }
    
    // For example, a temporary directory "/tmp/" and process 42 give "/tmp/42/"; the archive is
    // extracted there.
    String destPath = reportingProperties.getTemporaryFilesDirectory() + processId + File.separator;

    try {
      // IllegalStateException is not in the catch list, so it leaves the method unwrapped after
      // the finally block runs.
      if (StringUtils.isBlank(datasourceKey)) {
        throw new IllegalStateException("datasourceKey for datasource is balnk!");
      } else {
        // A blank filePath skips the import entirely, but cleanup in finally still runs.
        if(StringUtils.isNotBlank(filePath)) {
          // getBaseName strips the folder and extension, so "/tmp/42/dump42.zip" becomes "dump42".
          // If getDumpFile returns null, getBaseName returns null and buildCopyToDataSourceContext
          // rejects the blank name.
          String dumpFileName = FilenameUtils.getBaseName(getDumpFile(filePath, destPath));
          MetaDataSchemaCopyContext buildCopyContext = buildCopyToDataSourceContext(destPath, dumpFileName, filePassword, datasourceKey, applyConstraints);
          metaDataSchemaCopyFactory.getMetaDataSchemaCopyImplementation(MetaDataSchemaCopyImplType.LIQUIBASE).copy(buildCopyContext);
        }
      }
    } catch (SQLException | IOException | ClassNotFoundException | DataSourceConnectionFailedException | CopyNotSupportedOnDatasourceException | CopyContexBuildValidationException e) {
      throw new JobExecutionException(e);
    } finally {
      // The nested try/finally makes the data source shutdown run even when deleting the directory
      // throws. Either failure is caught below and logged at debug, so cleanup never replaces the
      // outcome of the import.
      try {
        try {
          FileUtils.deleteDirectory(new File(destPath));
        } finally {
          userDataSourceManager.shutdownPooledDataSource(datasourceKey);
        }
      } catch (DataSourceShutdownException | IOException e) {
        logger.debug("error while cleanup", e);
      }
    }
  }

  /**
   * Returns the full path of a dump zip found in the extracted archive, or null when none matches.
   * If any IOException occurs, it returns the original filePath instead.
   */
  private String getDumpFile(final String filePath, final String destPath) {
    try {
      Util.getUnzipDirectory(filePath, destPath);
      
      // Runs only when the archive contains a top-level "db" folder, as produced by the export
      // job.
      if(new File(destPath + "db").exists()) {

        resourceLoader.setFilePath("db/");

        String path = resourceLoader.getResourceAsUrl().getPath();

        // The existing resource folder is moved aside first. For destPath "/tmp/42/", the backup
        // goes to "/tmp/42_db_backup/db/", outside destPath, so the finally cleanup does not
        // delete it.
        FileUtils.moveDirectory(new File(path), new File(StringUtils.removeEnd(destPath, File.separator) + "_db_backup" + File.separator + "db" + File.separator));
        // This must follow the move, which removes the resource folder; the copy then recreates it
        // with the archive's content.
        FileUtils.copyDirectory(new File(destPath + "db"), new File(path));
        logger.debug("schema found!");
      }

      String dumpFilePath = null;
      
      FileFilter fileFilter = new WildcardFileFilter("dump*.zip");
      File[] listFiles = new File(destPath).listFiles(fileFilter);
      
      // listFiles returns null when destPath is not a readable directory. The loop leaves dumpFile
      // on the last element, and File.listFiles guarantees no order.
      if(listFiles != null && listFiles.length > 0) {
        File dumpFile = listFiles[0];
        for(File file : listFiles) {
          dumpFile = file;
        }
  
        dumpFilePath = destPath + dumpFile.getName();
        Util.getUnZipPath(dumpFilePath);
      }

      return dumpFilePath;
      
    } catch (IOException e) {
      // When falling back, the caller takes the base name of the original archive as the dump
      // name.
      logger.debug("IOException occurred using original file as dump file! => {}", e.getMessage());
      return filePath;
    }
  }

  /**
   * Each blank path, name or key raises IllegalStateException before the builder runs. The
   * password is not checked and may be blank.
   */
  private MetaDataSchemaCopyContext buildCopyToDataSourceContext(String filePath, String fileName, String password, String datasourceKey, boolean applyConstraints ) throws CopyContexBuildValidationException {
    
    if(StringUtils.isBlank(filePath)) {
      throw new IllegalStateException("File path is invalid! => " + filePath); 
    }
    
    if(StringUtils.isBlank(fileName)) {
      throw new IllegalStateException("File name is invalid! => " + fileName); 
    }

    if(StringUtils.isBlank(datasourceKey)) {
      throw new IllegalStateException("Datasource Key is invalid! => " + datasourceKey); 
    }
    
    // Uses the fixed user "orbit" and targets the data source named by datasourceKey, reading the
    // dump from filePath/fileName.
    return new MetaDataSchemaCopyContext.MetaDataSchemaCopyContextBuilder(MetaDataSchemaCopyType.COPY_FROM_FILE_TO_DATASOURCE, true).withFilePath(filePath).withFileName(fileName).withUserName("orbit").applyConstraints(applyConstraints).withPassword(password)
        .withToDatasourceKey(datasourceKey).build();
  }

}
