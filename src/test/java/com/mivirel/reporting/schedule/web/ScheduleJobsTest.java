/*
 * Exercises scheduling inside the running application. It covers creating, evaluating, listing,
 * pausing, resuming, updating and deleting schedules, as well as holiday calendars, custom jobs in
 * the job catalogue, putting the Quartz scheduler on standby, and the remote scheduler endpoints.
 * Schedules are built as OrbitProcess objects and sent with a UTC time-zone cookie to the process
 * controller. The results are checked through the controllers, ScheduleService and the Quartz
 * Scheduler bean. Tests that change shared scheduler state restore it in finally blocks, and names
 * carry a nanoTime suffix so repeated runs do not collide.
 */
package com.mivirel.reporting.schedule.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;

import com.fasterxml.jackson.databind.node.TextNode;
import com.mivirel.reporting.JobRunSupport;
import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.dto.CustomJobOrReportDTO;
import com.mivirel.reporting.job.PublishJob;
import com.mivirel.reporting.job.custom.UserRenameJob;
import com.mivirel.reporting.remote.services.NodeStatusType;
import com.mivirel.reporting.schedule.enums.DayOfMonthType;
import com.mivirel.reporting.schedule.enums.RecurenceType;
import com.mivirel.reporting.schedule.enums.RepeatType;
import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.schedule.service.ScheduleService;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.AdvanceCronScheduler;
import com.mivirel.reporting.schedule.vo.CalendarDate;
import com.mivirel.reporting.schedule.vo.CalendarDetail;
import com.mivirel.reporting.schedule.vo.NewScheduleDTO;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OrbitSchedulerMetaDataDTO;
import com.mivirel.reporting.schedule.vo.ScheduleCalendarDTO;
import com.mivirel.reporting.schedule.vo.SimpleCronScheduler;
import com.mivirel.reporting.web.controllers.MetaObjectController;
import com.mivirel.reporting.web.controllers.ReportController;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** Schedules (E1), calendars (E3), the job catalogue (E4), scheduler administration (E8) and the remote scheduler API (E9). */
class ScheduleJobsTest extends JobRunSupport {

    /**
     * One day in milliseconds, used to compare the gap between consecutive fire times.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Autowired
    private ScheduleController scheduleController;
    @Autowired
    private ScheduleService scheduleService;
    @Autowired
    private ScheduleCalendarController scheduleCalendarController;
    @Autowired
    private ReportController reportController;
    @Autowired
    private MetaObjectController metaObjectController;
    @Autowired
    private ConcurrentJobController concurrentJobController;
    @Autowired
    private ConcurrentJobService concurrentJobService;
    @Autowired
    private OrbitQuartzController orbitQuartzController;
    @Autowired
    private ProcessRestController processRestController;
    @Autowired
    private RemoteSchedulerRestController remoteSchedulerRestController;
    @Autowired
    private RequestMappingHandlerMapping requestMappingHandlerMapping;
    @Autowired
    private TestRestTemplate restTemplate;
    @Autowired
    private Scheduler scheduler;

    /**
     * Requests the first page of at most 100 records from the paged store reads.
     */
    private static ExtDirectStoreReadRequest storeRead() {
        ExtDirectStoreReadRequest request = new ExtDirectStoreReadRequest();
        request.setPage(1);
        request.setLimit(100);
        return request;
    }

    /**
     * Builds a request whose only content is a LOCAL_TIMEZONE cookie set to UTC. It is passed with
     * each scheduling call so the controllers get the same zone the tests compute in.
     */
    private static MockHttpServletRequest utcClient() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("LOCAL_TIMEZONE", "UTC"));
        return request;
    }

    /**
     * Builds a PublishJob process that repeats every given number of days. It starts one day from
     * now, so its first run is in the future, and the schedule is named after the job.
     */
    private static OrbitProcess everyDays(int days) {
        OrbitProcess process = orbitProcess(PublishJob.class.getName(), "schedule", null);
        SimpleCronScheduler cron = new SimpleCronScheduler();
        cron.setStartDate(System.currentTimeMillis() + DAY);
        cron.setRecurenceType(RecurenceType.REPEAT);
        cron.setRepeatType(RepeatType.DAYS);
        cron.setRepeatStartAt(1);
        cron.setRepeatValue(days);
        process.getScheduleInfo().setScheduleName(process.getJobName());
        process.getScheduleInfo().setSimpleScheduler(cron);
        return process;
    }

    @SuppressWarnings("unchecked")
    @Test
    void aUserSchedulesAJobSeesItsRunsPausesResumesEditsAndDeletesIt() throws Exception {
        signInAs(ADMIN);
        // For this daily schedule, evaluation returns five upcoming fire times.
        List<Long> evaluated = processController.evaluateSchedule(everyDays(1), utcClient()).get(0).getNextFire();
        assertThat(evaluated).hasSize(5);

        // executeJob returns one id per schedule created, and a simple daily schedule creates one.
        Long scheduleId = processController.executeJob(everyDays(1), utcClient()).get(0);
        List<NewScheduleDTO> mine = (List<NewScheduleDTO>) scheduleController.getUserSchedules(storeRead()).get("records");
        assertThat(mine).extracting(NewScheduleDTO::getId).contains(scheduleId);
        List<Long> next = scheduleController.getNextFireEvents(scheduleId, 3);
        assertThat(next).hasSize(3);
        // Consecutive runs of the daily schedule are exactly one DAY apart in UTC.
        assertThat(next.get(1) - next.get(0)).isEqualTo(DAY);

        // Resuming brings the schedule back to WAITING, the state a schedule has between runs.
        assertThat(scheduleController.pauseSchedule(scheduleId).getState()).isEqualTo(ScheduleState.PAUSED);
        assertThat(scheduleController.resumeSchedule(scheduleId).getState()).isEqualTo(ScheduleState.WAITING);

        // The update keeps the same schedule id while replacing the recurrence, so later runs are
        // two days apart.
        assertThat(scheduleController.updateSchedule(scheduleId, everyDays(2), utcClient())).containsExactly(scheduleId);
        next = scheduleController.getNextFireEvents(scheduleId, 2);
        assertThat(next.get(1) - next.get(0)).isEqualTo(2 * DAY);

        // The trigger key is read before deletion, because the trigger's absence is checked
        // through it afterwards.
        String triggerKey = scheduleService.getOne(scheduleId).getTriggerKey();
        assertThat(scheduleController.deleteSchedule(scheduleId)).isEqualTo("Success");
        // Deletion is soft, so the row can still be loaded and is only flagged. The Quartz trigger
        // itself is removed.
        Schedule deleted = scheduleService.getOne(scheduleId);
        assertThat(deleted.getSoftDelete()).isTrue();
        assertThat(scheduler.checkExists(SchedulerUtils.getTriggerKeyFromKey(triggerKey))).isFalse();
    }

    /** A daily schedule whose end date falls on one of its runs lists that last run too. */
    @Test
    void aDailyScheduleListsItsRunOnTheEndDate() throws Exception {
        signInAs(ADMIN);
        OrbitProcess process = everyDays(1);
        // Rounds now down to the minute, then adds a minute and a day. For example, 10:15:42
        // becomes 10:16:00 the next day, and the end two days later falls exactly on the third
        // run.
        long start = (System.currentTimeMillis() / 60000 + 1) * 60000 + DAY;
        process.getScheduleInfo().getSimpleScheduler().setStartDate(start);
        process.getScheduleInfo().getSimpleScheduler().setEndDate(start + 2 * DAY);
        // containsExactly shows that the run on the end date is included and that nothing comes
        // after it.
        assertThat(processController.evaluateSchedule(process, utcClient()).get(0).getNextFire())
                .containsExactly(start, start + DAY, start + 2 * DAY);
    }

    /** A schedule with an end date but no start date is refused as the other bad dates are. */
    @Test
    void aScheduleWithAnEndDateButNoStartDateIsRefused() throws Exception {
        signInAs(ADMIN);
        OrbitProcess process = everyDays(1);
        SimpleCronScheduler cron = process.getScheduleInfo().getSimpleScheduler();
        // The end date is taken from the start date before the start is cleared, so only the
        // missing start can cause the refusal.
        cron.setEndDate(cron.getStartDate() + DAY);
        cron.setStartDate(null);
        assertThatThrownBy(() -> processController.evaluateSchedule(process, utcClient()))
                .isInstanceOf(IllegalStateException.class).hasMessage("Start date is required with an end date");
    }

    /** Pausing or resuming a schedule that no longer exists answers with no schedule instead of failing. */
    @Test
    void pausingOrResumingAMissingScheduleAnswersWithNoSchedule() throws Exception {
        signInAs(ADMIN);
        // No schedule has the id -1, so both calls are expected to return null.
        assertThat(scheduleController.pauseSchedule(-1L)).isNull();
        assertThat(scheduleController.resumeSchedule(-1L)).isNull();
    }

    /** E1: searching schedules by a start time in the next 7 days lists a schedule that starts within the hour. */
    @SuppressWarnings("unchecked")
    @Test
    void theScheduleSearchForTheNextSevenDaysListsAScheduleThatStartsSoon() throws Exception {
        signInAs(ADMIN);
        OrbitProcess process = everyDays(1);
        // Starting one hour from now puts the start inside the Next7days window.
        process.getScheduleInfo().getSimpleScheduler().setStartDate(System.currentTimeMillis() + 3600 * 1000);
        Long scheduleId = processController.executeJob(process, utcClient()).get(0);

        ExtDirectStoreReadRequest request = storeRead();
        // The search criteria sit under schedulesSearchDTO. The id narrows the result to this
        // schedule, and the Next7days filter must still keep it.
        request.setParams(Map.of("schedulesSearchDTO", Map.of("id", scheduleId.intValue(), "startTime", "Next7days")));
        List<NewScheduleDTO> found = (List<NewScheduleDTO>) scheduleController.getSearchedSchedules(request).get("records");
        assertThat(found).extracting(NewScheduleDTO::getId).containsExactly(scheduleId);
        assertThat(scheduleController.deleteSchedule(scheduleId)).isEqualTo("Success");
    }

    @SuppressWarnings("unchecked")
    @Test
    void anAdministratorKeepsAHolidayCalendarThatTheSchedulerHonours() throws Exception {
        signInAs(ADMIN);
        // Three days ahead in UTC, so the holiday lies in the future on the same calendar day the
        // UTC cookie gives.
        LocalDate holiday = LocalDate.now(ZoneOffset.UTC).plusDays(3);
        CalendarDate date = new CalendarDate();
        date.setYear(holiday.getYear());
        date.setMonth(holiday.getMonthValue());
        date.setDay(holiday.getDayOfMonth());
        date.setHoliday(true);
        CalendarDetail detail = new CalendarDetail();
        detail.setCalendarDates(Arrays.asList(date));
        ScheduleCalendarDTO calendar = new ScheduleCalendarDTO();
        calendar.setName("holidays-" + System.nanoTime());
        calendar.setCalendarDetail(detail);

        // Saving registers the calendar with Quartz under its name, which the getCalendar call
        // below relies on.
        Long id = scheduleCalendarController.saveCalendar(calendar, utcClient()).getId();
        List<ScheduleCalendarDTO> mine = (List<ScheduleCalendarDTO>) scheduleCalendarController.getUserScheduleCalendars(storeRead()).get("records");
        assertThat(mine).extracting(ScheduleCalendarDTO::getName).contains(calendar.getName());
        assertThat(scheduleCalendarController.getAllCalendarTypes().getRecords()).anyMatch(t -> id.equals(t.getScheduleCalendarId()));
        // Noon on the holiday is excluded and noon a day later is included, so the exclusion
        // covers that day only.
        long noon = holiday.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        org.quartz.Calendar quartzCalendar = scheduler.getCalendar(calendar.getName());
        assertThat(quartzCalendar.isTimeIncluded(noon)).isFalse();
        assertThat(quartzCalendar.isTimeIncluded(noon + DAY)).isTrue();

        assertThat(scheduleCalendarController.deleteScheduleCalendar(id)).isEqualTo("success");
        // Deleting the calendar also removes it from Quartz.
        assertThat(scheduler.getCalendar(calendar.getName())).isNull();
    }

    @Test
    void aCustomJobIsDefinedPausedResumedAndDeletedInTheCatalogue() throws Exception {
        signInAs(ADMIN);
        CustomJobOrReportDTO dto = new CustomJobOrReportDTO();
        dto.setName("custom-job-" + System.nanoTime());
        dto.setJobClass(UserRenameJob.class.getName());
        Long jobId = reportController.saveCustomJob(dto).getId();
        assertThat(metaObjectController.getAllCustomJobs().getRecords()).extracting(CustomJobOrReportDTO::getId).contains(jobId);
        assertThat(concurrentJobController.getAllJobTypes().getRecords()).anyMatch(t -> jobId.equals(t.getJobId()));
        // Saving the custom job registers a Quartz job keyed by the job class name.
        assertThat(scheduler.checkExists(JobKey.jobKey(UserRenameJob.class.getName()))).isTrue();

        concurrentJobController.pauseJob(jobId);
        OrbitProcess run = orbitProcess(UserRenameJob.class.getName(), "paused", null);
        run.setJobId(jobId);
        run.getScheduleInfo().setRunImmediately(true);
        // While the job is paused, an immediate run of it is refused with this message.
        assertThatThrownBy(() -> processController.executeJob(run, utcClient()))
                .isInstanceOf(UnAuthorizedOrbitActionException.class).hasMessage("Job is paused.");
        assertThat(concurrentJobController.resumeJob(jobId)).isEqualTo("success");
        // Resuming clears the paused flag on the stored job.
        assertThat(concurrentJobService.findById(jobId).getIsPaused()).isFalse();

        concurrentJobController.deleteJob(jobId);
        // Deletion removes the job from the catalogue and its Quartz job from the scheduler.
        assertThat(concurrentJobController.getAllJobTypes().getRecords()).noneMatch(t -> jobId.equals(t.getJobId()));
        assertThat(scheduler.checkExists(JobKey.jobKey(UserRenameJob.class.getName()))).isFalse();
    }

    @Test
    void anAdministratorPutsTheSchedulerOnStandbyAndPausesAllSchedules() throws Exception {
        signInAs(ADMIN);
        Map<String, Object> details = orbitQuartzController.getSchedulerDetails();
        assertThat(details.get("state")).isEqualTo("STARTED");
        // The scheduler is expected to start in STARTED state under the name OrbitScheduler.
        assertThat(((OrbitSchedulerMetaDataDTO) details.get("schedulerMetaData")).getSchedulerName()).isEqualTo("OrbitScheduler");
        Long scheduleId = processController.executeJob(everyDays(1), utcClient()).get(0);
        try {
            // Standby and the group-wide pause are undone in the finally block in reverse order,
            // so a failed check does not leave a stopped scheduler for later tests.
            assertThat(orbitQuartzController.changeSchedulerState("STANDBY")).isTrue();
            assertThat(orbitQuartzController.getSchedulerDetails().get("state")).isEqualTo("STANDBY");
            // Pausing all pauses the default trigger group and also marks the stored schedule
            // PAUSED. The matching resume with false brings it back to WAITING.
            assertThat(orbitQuartzController.pauseAllOrResumeAllScheduler(true)).isTrue();
            assertThat(orbitQuartzController.getDefaultTriggerGroupPausedState()).isTrue();
            assertThat(scheduleService.getOne(scheduleId).getState()).isEqualTo(ScheduleState.PAUSED);
        } finally {
            orbitQuartzController.pauseAllOrResumeAllScheduler(false);
            orbitQuartzController.changeSchedulerState("STARTED");
        }
        assertThat(orbitQuartzController.getDefaultTriggerGroupPausedState()).isFalse();
        assertThat(scheduleService.getOne(scheduleId).getState()).isEqualTo(ScheduleState.WAITING);
        assertThat(orbitQuartzController.getSchedulerDetails().get("state")).isEqualTo("STARTED");
        assertThat(processRestController.getSchedulerState()).isNotNull();
        scheduleController.deleteSchedule(scheduleId);
    }

    @Test
    void theRemoteSchedulerApiAnswersOnTheCombinedNode() throws Exception {
        // Counts the URL patterns under the remote scheduler path across all handler methods, and
        // expects 32 of them.
        long endpoints = requestMappingHandlerMapping.getHandlerMethods().keySet().stream()
                .flatMap(info -> info.getPatternValues().stream())
                .filter(p -> p.startsWith("/web/secure/schedule/remote/")).count();
        assertThat(endpoints).isEqualTo(32);
        // A plain HTTP call with no sign-in gets a redirect instead of reaching the handler.
        ResponseEntity<String> overHttp = restTemplate.postForEntity("/web/secure/schedule/remote/get-status", null, String.class);
        assertThat(overHttp.getStatusCode().is3xxRedirection()).as("refused without a token").isTrue();

        signInAs(ADMIN);
        // After sign-in, the calls go straight to the controller bean rather than over HTTP.
        assertThat(remoteSchedulerRestController.getNodeStatus().getBody().getStatus()).isEqualTo(NodeStatusType.RUNNING);
        assertThat(remoteSchedulerRestController.getNodeStatus().getBody().getProperties()).containsEntry("scheduler_state", "STARTED");
        ScheduleCalendarDTO calendar = new ScheduleCalendarDTO();
        calendar.setName("remote-" + System.nanoTime());
        calendar.setTimeOffset("UTC");
        CalendarDetail detail = new CalendarDetail();
        detail.setCalendarDates(List.of());
        calendar.setCalendarDetail(detail);
        // A fresh binding result carries no errors, so the validation step in addCalendar passes.
        assertThat(remoteSchedulerRestController.addCalendar(calendar, new BeanPropertyBindingResult(calendar, "calendar")).getBody())
                .isEqualTo("Success");
        // deleteCalendar takes the calendar name as a JSON text node.
        TextNode name = new TextNode(calendar.getName());
        assertThat(remoteSchedulerRestController.getScheduleCalendarNames().getBody()).contains(calendar.getName());
        assertThat(remoteSchedulerRestController.deleteCalendar(name, new BeanPropertyBindingResult(name, "name")).getBody()).isTrue();
        assertThat(remoteSchedulerRestController.getQuartzSchedulerState().getBody()).isEqualTo("STARTED");
    }

    /** An advanced schedule on the 1st and on Mondays, no month chosen: each of its two triggers keeps its own expression. */
    @Test
    void anAdvancedScheduleOnDatesAndWeekdaysGetsOneTriggerPerExpression() throws Exception {
        signInAs(ADMIN);
        OrbitProcess process = orbitProcess(PublishJob.class.getName(), "advanced", null);
        AdvanceCronScheduler advanced = new AdvanceCronScheduler();
        advanced.setStartDate(System.currentTimeMillis() + DAY);
        // With both a date and a weekday set and no month chosen, executeJob returns two schedule
        // ids.
        advanced.setDates(new Integer[] { 1 });
        advanced.setDays(new Integer[] { 2 });
        advanced.setDayOfMonth(DayOfMonthType.EVERY);
        process.getScheduleInfo().setScheduleName(process.getJobName());
        process.getScheduleInfo().setAdvanceScheduler(advanced);

        List<Long> scheduleIds = processController.executeJob(process, utcClient());
        assertThat(scheduleIds).hasSize(2);
        for (Long scheduleId : scheduleIds) {
            CronTrigger trigger = (CronTrigger) scheduler.getTrigger(
                    SchedulerUtils.getTriggerKeyFromKey(scheduleService.getOne(scheduleId).getTriggerKey()));
            // Each trigger's job data carries its own OrbitProcess, whose cron expression must
            // equal that trigger's expression.
            assertThat(((OrbitProcess) trigger.getJobDataMap().get("orbitProcess")).getCronExp())
                    .isEqualTo(trigger.getCronExpression());
            scheduleController.deleteSchedule(scheduleId);
        }
    }
}
