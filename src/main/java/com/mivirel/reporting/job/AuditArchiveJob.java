/*
 * Quartz job that moves audit records older than a retain-days window from the database into a zip
 * of CSV files. executeJob reads the process id and nested archive parameters, computes the cutoff
 * date, and runs archiveAudit inside a TransactionTemplate. archiveAudit loads the old audits and
 * has archiveCSV write three CSV files into a per-process directory. That directory is zipped
 * beside itself and then removed. Only after that are the audits deleted. IOExceptions are wrapped
 * as UncheckedIOException so they can leave the transaction callback. They are then unwrapped into
 * a JobExecutionException.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.event.audit.handler.implementation.jpa.Audit;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.AuditDetails;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.AuditDetailsExt;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.AuditRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@DisallowConcurrentExecution
@Component
public class AuditArchiveJob extends OrbitInterruptableQuartzJob {

    /**
     * Key in the process job params whose value must be a nested map; executeJob reads retain days
     * from it.
     */
    private static final String ARCHIVE_JOB_PARAMS = "archiveJobParams";

    /**
     * Key inside the archive map; its value must be a String holding a whole number of days.
     */
    private static final String RETAIN_DAYS = "retainDays";

    private final Logger logger = LoggerFactory.getLogger(AuditArchiveJob.class);

    @Autowired
    private ProcessService processService;

    @Autowired
    private AuditRepository auditRepository;

    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Override
    public void executeJob(JobExecutionContext context) throws JobExecutionException {

        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLongValue("processId");
        logger.info("Started archiveJob. Job key=>{}, processId=>{}", context.getJobDetail().getKey(), processId);

        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
        Map<String, Object> jobParams = orbitProcess.getJobParams();
        // Need to update the log file path
        String logFilePath = processService.setLogFilePath(processId);
        logger.info("Log file path is updated to =>{}", logFilePath);
        Map<String, Object> archiveJobParams = (Map<String, Object>) jobParams.get(ARCHIVE_JOB_PARAMS);
        // No separator is added between the archive directory and the id, so the configured
        // directory must end with one. For example, "/data/archive/" and process 42 give
        // "/data/archive/42/".
        String file = reportingProperties.getArchiveDirectory() + processId + File.separator;
        // Without a retainDays value nothing is archived or deleted, and the job ends normally.
        if (archiveJobParams.containsKey(RETAIN_DAYS) && archiveJobParams.get(RETAIN_DAYS) != null) {

            String daysInString = (String) archiveJobParams.get(RETAIN_DAYS);
            Integer retainDays = Integer.parseInt(daysInString);
            // The cutoff keeps the current time of day. With retainDays 30 it is exactly 30 days
            // before now, and audits strictly before it are archived.
            Date dateBeforeRetainDays = DateUtils.addDays(new Date(), -1 * retainDays.intValue());
            logger.info("Archiving audit before {}", dateBeforeRetainDays);
            try {
                // A runtime exception from the callback makes TransactionTemplate roll back, so a
                // failed write leaves the audits in place.
                new TransactionTemplate(transactionManager).execute(status -> {
                    try {
                        return archiveAudit(dateBeforeRetainDays, file);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (UncheckedIOException e) {
                // The original IOException becomes the job failure cause, not the wrapper.
                throw new JobExecutionException(e.getCause());
            }
        }
    }

    @Transactional
    private String archiveAudit(Date dateBeforeRetainDays, String file) throws IOException {
        // The archive is written before deleteAll, so records leave the database only after their
        // zip exists.
        List<Audit> findByDateTimeBefore = auditRepository.findByDateTimeBefore(dateBeforeRetainDays);

        String zipFile = archiveCSV(findByDateTimeBefore, file);
        auditRepository.deleteAll(findByDateTimeBefore);

        return zipFile;

    }

    private String archiveCSV(List<Audit> findByDateTimeBefore, String file) throws IOException {

        List<AuditDetails> auditDetails = new ArrayList<>();
        List<AuditDetailsExt> auditExtDetails = new ArrayList<>();

        /*
         * Steps - Create a file path with process id as directory name -Write audit details to CSV file -Write audit EXT
         * details to CSV -Zip the directory next to it in the archive directory -Delete the directory
         */
        for (Audit audit : findByDateTimeBefore) {
            // Each audit adds one details entry, which may be null and is then skipped on write.
            // Its extension details are flattened into one list across all audits.
            auditDetails.add(audit.getAuditDetails());
            auditExtDetails.addAll(audit.getAuditDetailsExt());
        }

        // The directory is created with mkdir, not mkdirs, so the archive directory itself must
        // already exist.
        generateLocationPathIfNotExist(file);
        String audit = file + "audit.csv";

        String details = file + "audit_details.csv";
        String extDetails = file + "audit_extdetails.csv";
        logger.info("writing archive files to {}", file);
        writeAuditDetails(auditDetails, details);
        writeAuditExtDetails(auditExtDetails, extDetails);
        writeAudit(findByDateTimeBefore, audit);

        // The zip is created before the directory is deleted, and only the zip path is returned.
        String zipFile = zipOutputs(file);

        FileUtils.deleteDirectory(new File(file));

        return zipFile;
    }

    private String zipOutputs(String file) throws IOException {
        Path path = Paths.get(file);
        // Dropping the trailing separator turns "/data/archive/42/" into "/data/archive/42.zip",
        // placing the zip next to the directory.
        String zipDirName = file.substring(0, file.length() - 1) + ".zip";

        Util.zipDirectory(path.toFile(), zipDirName);

        return zipDirName;
    }

    /**
     * FileWriter creates or truncates the file, so an empty or null list still leaves an empty
     * file with no header. Null entries are skipped, and each row ends with "\n".
     */
    private void writeAuditDetails(List<AuditDetails> auditDetails, String file) throws IOException {
        try (FileWriter writer = new FileWriter(file);) {
            if (auditDetails != null && !auditDetails.isEmpty()) {
                writer.write(AuditDetails.printAsCSVHeadder(',', '"'));
                for (AuditDetails auditDetail : auditDetails) {
                    if (auditDetail != null) {
                        writer.write(auditDetail.printAsCSV(',', '"') + "\n");
                    }
                }
            }
        }
    }

    /**
     * Follows the same rules as the details writer, for the flattened extension details.
     */
    private void writeAuditExtDetails(List<AuditDetailsExt> auditExtDetails, String file) throws IOException {
        try (FileWriter writer = new FileWriter(file);) {
            if (auditExtDetails != null && !auditExtDetails.isEmpty()) {
                writer.write(AuditDetailsExt.printAsCSVHeadder(',', '"'));
                for (AuditDetailsExt auditExtDetail : auditExtDetails) {
                    if (auditExtDetail != null) {
                        writer.write(auditExtDetail.printAsCSV(',', '"') + "\n");
                    }
                }
            }
        }
    }

    /**
     * Follows the same rules for the audit rows themselves.
     */
    private void writeAudit(List<Audit> audits, String file) throws IOException {
        try (FileWriter writer = new FileWriter(file);) {
            if (audits != null && !audits.isEmpty()) {
                writer.write(Audit.printAsCSVHeadder(',', '"'));
                for (Audit audit : audits) {
                    if (audit != null) {
                        writer.write(audit.printAsCSV(',', '"') + "\n");
                    }
                }
            }
        }
    }

    /**
     * Returns the path unchanged; an existing directory is reused as is.
     */
    private String generateLocationPathIfNotExist(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return path;
    }

}
