package com.mivirel.reporting.job;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.JobRunSupport;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

/** The seeded job catalogue and the process/log machinery every Quartz job runs through. */
class QuartzJobsTest extends JobRunSupport {

    @Autowired
    private ConcurrentJobService concurrentJobService;
    @Autowired
    private Scheduler scheduler;

    @Test
    void eachSeededJobKeyIsStoredAndRegisteredInQuartzWithItsJobClass() throws Exception {
        String xml = StreamUtils.copyToString(new ClassPathResource("META-INF/orbit_seeded_jobs.xml").getInputStream(),
                StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<objectKey>(.*?)</objectKey>.*?<jobClass>(.*?)</jobClass>", Pattern.DOTALL).matcher(xml);
        List<ConcurrentJob> jobs = concurrentJobService.getAlljobs();
        int seeded = 0;
        while (m.find()) {
            seeded++;
            String key = m.group(1);
            String jobClass = m.group(2);
            assertThat(jobs).as(key).anyMatch(j -> key.equals(j.getObjectKey()) && jobClass.equals(j.getJobClass()));
            assertThat(Job.class.isAssignableFrom(Class.forName(jobClass))).as(jobClass).isTrue();
            assertThat(scheduler.getJobDetail(JobKey.jobKey(jobClass))).as(key).isNotNull();
        }
        assertThat(seeded).isGreaterThan(20);
    }

    @Test
    void aJobRunGoesThroughTheListenersToACompletedProcessWithItsOwnLogFile() throws Exception {
        signInAs(ADMIN);
        Process process = runNow(orbitProcess(PublishJob.class.getName(), "quartz-machinery", null));

        assertThat(process.getStatus()).isEqualTo("SUCCESS");
        assertThat(process.getPhase()).isEqualTo("COMPLETED");
        Path log = Path.of(process.getLogFilePath());
        assertThat(log.getFileName().toString()).isEqualTo(process.getId() + ".log");
        assertThat(Files.readString(log)).contains("jobToBeExecuted").contains("jobWasExecuted");
    }
}
