/*
 * Runs Quartz jobs through the JobRunSupport helpers: orbitProcess describes a run, and runNow
 * executes it and yields a Process whose status, phase, log and output files the tests inspect.
 * The tests cover the seeded job catalogue in META-INF/orbit_seeded_jobs.xml, a custom job defined
 * here, the metadata schema copy and import jobs, jobs whose work fails, an intersection purge,
 * and the user settings update job. Each test except the catalogue check signs in as ADMIN before
 * running anything.
 */
package com.mivirel.reporting.job;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.JobRunSupport;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.dto.CustomJobOrReportDTO;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.controllers.ReportController;
import com.mivirel.reporting.web.controllers.UserController;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StreamUtils;

/** The seeded job catalogue, the process/log machinery every Quartz job runs through, and the metadata schema copy. */
class QuartzJobsTest extends JobRunSupport {

    @Autowired
    private ConcurrentJobService concurrentJobService;
    @Autowired
    private Scheduler scheduler;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private UserController userController;
    @Autowired
    private ReportController reportController;
    @Autowired
    private ReportingProperties reportingProperties;

    @Test
    void eachSeededJobKeyIsStoredAndRegisteredInQuartzWithItsJobClass() throws Exception {
        // The seeded jobs file is read as plain text and scanned with a regex instead of being
        // parsed as XML.
        String xml = StreamUtils.copyToString(new ClassPathResource("META-INF/orbit_seeded_jobs.xml").getInputStream(),
                StandardCharsets.UTF_8);
        // DOTALL lets .*? cross line breaks, and the lazy quantifiers pair each objectKey with the
        // nearest jobClass after it. Only pairs where the key comes before its class are matched.
        Matcher m = Pattern.compile("<objectKey>(.*?)</objectKey>.*?<jobClass>(.*?)</jobClass>", Pattern.DOTALL).matcher(xml);
        List<ConcurrentJob> jobs = concurrentJobService.getAlljobs();
        int seeded = 0;
        while (m.find()) {
            seeded++;
            String key = m.group(1);
            String jobClass = m.group(2);
            // Each pair must exist among the stored jobs, name a class implementing Quartz Job,
            // and be registered in the scheduler under a JobKey named after the class in the
            // default group.
            assertThat(jobs).as(key).anyMatch(j -> key.equals(j.getObjectKey()) && jobClass.equals(j.getJobClass()));
            assertThat(Job.class.isAssignableFrom(Class.forName(jobClass))).as(jobClass).isTrue();
            assertThat(scheduler.getJobDetail(JobKey.jobKey(jobClass))).as(key).isNotNull();
        }
        // Guards against the regex silently matching nothing: more than 20 pairs must be found.
        assertThat(seeded).isGreaterThan(20);
    }

    @Test
    void aJobRunGoesThroughTheListenersToACompletedProcessWithItsOwnLogFile() throws Exception {
        signInAs(ADMIN);
        // PublishJob with no parameters serves as a plain job for exercising the listeners.
        Process process = runNow(orbitProcess(PublishJob.class.getName(), "quartz-machinery", null));

        assertThat(process.getStatus()).isEqualTo("SUCCESS");
        assertThat(process.getPhase()).isEqualTo("COMPLETED");
        Path log = Path.of(process.getLogFilePath());
        // Each process logs to its own file named after its id; process 17, for example, logs to
        // 17.log.
        assertThat(log.getFileName().toString()).isEqualTo(process.getId() + ".log");
        // The log must show both listener callbacks, the one before execution and the one after.
        assertThat(Files.readString(log)).contains("jobToBeExecuted").contains("jobWasExecuted");
    }

    @Test
    void theMetadataSchemaCopyJobDumpsTheMetadataTablesIntoItsFile() throws Exception {
        signInAs(ADMIN);
        // The password given here is reused below to open the dumped database.
        Process process = runNow(orbitProcess(MetaDataSchemaCopyJob.class.getName(), "schema-copy",
                Map.of("metaDataCopyJobParams", Map.of("password", "dump", "noOfDaysLogs", "5"))));

        assertThat(process.getStatus()).isEqualTo("SUCCESS");
        Path dir = Files.createTempDirectory("dump");
        // The output file is unzipped, then the inner zip named after the process id (dump17.zip
        // for process 17), which yields the H2 database files.
        Util.getUnzipDirectory(process.getOutputFilePath(), dir.toString());
        Util.getUnzipDirectory(dir.resolve("dump" + process.getId() + ".zip").toString(), dir.toString());
        // IFEXISTS=TRUE makes H2 refuse to create a fresh empty database, so a dump that is
        // missing or misplaced fails the test instead of passing with empty tables.
        try (Connection dump = DriverManager.getConnection("jdbc:h2:" + dir.resolve("dump" + process.getId())
                + ";IFEXISTS=TRUE", "orbit", "dump"); Statement st = dump.createStatement()) {
            // One row with two counts: the global preferences table must be non-empty, and exactly
            // one user with login admin must exist.
            ResultSet rows = st.executeQuery("select (select count(*) from ORB_GLOBAL_PREFERENCES),"
                    + " (select count(*) from ORB_USER where login = 'admin')");
            assertThat(rows.next()).isTrue();
            assertThat(rows.getInt(1)).isPositive();
            assertThat(rows.getInt(2)).isEqualTo(1);
        }
    }

    @Test
    void aSchemaImportKeepsTheBackupOfTheServersOwnSchema() throws Exception {
        signInAs(ADMIN);
        Process copy = runNow(orbitProcess(MetaDataSchemaCopyJob.class.getName(), "schema-copy",
                Map.of("metaDataCopyJobParams", Map.of("password", "dump", "noOfDaysLogs", "5"))));
        // The import reads its file path and data source key from reportParams entries; the key
        // names a source that does not exist, so the import fails.
        Map<String, Object> jobParams = new HashMap<>(Map.of("reportParams", new ArrayList<>(List.of(
                new HashMap<>(Map.of("name", "filePath", "type", "STRING", "value", copy.getOutputFilePath())),
                new HashMap<>(Map.of("name", "datasourceKey", "type", "STRING", "value", "no-such-source"))))));

        Process imported = runNow(orbitProcess(MetaDataSchemaImportJob.class.getName(), "schema-import", jobParams));
        assertThat(imported.getStatus()).isEqualTo("FAILURE");
        // Even a failed import leaves a backup of the server's own schema under the temporary
        // files directory. The backup sits in a folder named after the import process id plus
        // _db_backup and holds db/changelog/db.changelog-master.yaml.
        assertThat(Path.of(reportingProperties.getTemporaryFilesDirectory() + imported.getId() + "_db_backup", "db",
                "changelog", "db.changelog-master.yaml")).isRegularFile();
    }

    /** A custom job as one is written for the server: it names its output type, then writes its output. */
    public static class CsvOutputJob extends OrbitInterruptableQuartzJob {
        @Override
        public void executeJob(JobExecutionContext context) throws JobExecutionException {
            // The context is fetched with this job instance. The output type is set before
            // getOutputStream, and the test expects the output file to end in .csv.
            OrbitJobContext jobContext = getOrbitJobContext(context, this);
            jobContext.setOutputType("csv");
            // try-with-resources closes the stream before executeJob returns. An IOException is
            // rethrown as JobExecutionException, the only checked exception executeJob declares.
            try (OutputStream out = jobContext.getOutputStream()) {
                out.write("a,b".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new JobExecutionException(e);
            }
        }
    }

    @Test
    void aCustomJobsOutputFileTakesTheTypeTheJobNames() throws Exception {
        signInAs(ADMIN);
        CustomJobOrReportDTO dto = new CustomJobOrReportDTO();
        dto.setName("csv-job-" + System.nanoTime());
        dto.setJobClass(CsvOutputJob.class.getName());
        OrbitProcess run = orbitProcess(CsvOutputJob.class.getName(), "csv-output", null);
        // Saving the custom job first gives the run a job id; the DTO names this nested class as
        // the job class.
        run.setJobId(reportController.saveCustomJob(dto).getId());

        Process process = runNow(run);
        // The output file is named after the process id plus the type the job set; process 17, for
        // example, writes 17.csv.
        assertThat(process.getOutputFilePath()).endsWith(process.getId() + ".csv");
        assertThat(Files.readString(Path.of(process.getOutputFilePath()))).isEqualTo("a,b");
    }

    @Test
    void aJobWhoseWorkFailsEndsAsAFailure() throws Exception {
        signInAs(ADMIN);
        // An empty parameter map gives the date hierarchy job nothing to work on. runNow still
        // returns, and the process must end as FAILURE.
        Process hierarchy = runNow(orbitProcess(CreateDateHierarchyJob.class.getName(), "no-source", new HashMap<>()));
        assertThat(hierarchy.getStatus()).isEqualTo("FAILURE");

        // The import points at a file under home() that is never created, so the import work
        // fails.
        Process imported = runNow(orbitProcess(ExportImportMetaObjectJob.class.getName(), "gone", Map.of("importJobParams",
                Map.of("importJobFilePath", home().resolve("gone.orb").toString(), "replaceMetaObject", true))));
        assertThat(imported.getStatus()).isEqualTo("FAILURE");
    }

    @Test
    @SuppressWarnings("unchecked")
    void anIntersectionPurgeKeepsProcessesThatAnEarlierFilterRuledOut() throws Exception {
        signInAs(ADMIN);
        Process kept = runNow(orbitProcess(PublishJob.class.getName(), "purge-kept", null));
        // Parameters are parsed from JSON so the numbers arrive as Jackson maps them. With
        // intersection set, a process ruled out by one filter must not be purged by another.
        Map<String, Object> jobParams = objectMapper.readValue("{\"purgeJobParams\": {\"tillDate\": 946684800000,"
                + " \"oldProcessFrequency\": \"0\", \"oldProcessFrequencyType\": \"D\", \"intersection\": true}}", Map.class);

        assertThat(runNow(orbitProcess(PurgeJob.class.getName(), "purge", jobParams)).getStatus()).isEqualTo("SUCCESS");
        // findProcess must still return the process that was run just before the purge.
        assertThat(processService.findProcess(kept.getId())).isNotNull();
    }

    @Test
    void updatingUserSettingsCopesWithADigitCountSavedAsText() throws Exception {
        signInAs(ADMIN);
        // The settings map is a HashMap, the type saveUserSettings takes, and the number format is
        // saved as text.
        HashMap<String, Object> settings = new HashMap<>(Map.of("NUMBER_FORMAT", ",~.~2", "LOCALE", "en",
                "DATE_FORMAT", "MM/dd/yyyy", "THEME", "Classic", "NAVIGATION", "Left"));
        userController.saveUserSettings(settings, new MockHttpServletRequest());

        // The job runs with an empty map under updateUserSettingsJobParams.
        Process process = runNow(orbitProcess(UpdateUserSettingsJob.class.getName(), "settings",
                Map.of("updateUserSettingsJobParams", new HashMap<>())));
        assertThat(process.getStatus()).isEqualTo("SUCCESS");
        signInAs(ADMIN);
        // The settings are read after a fresh sign-in. NO_OF_DIGITS must equal the Integer 2, so a
        // value still held as the string "2" would fail.
        assertThat(userController.getLoggedInUserInfo(new MockHttpServletRequest()).getUser().getSettings())
                .containsEntry("NO_OF_DIGITS", 2);
    }
}
