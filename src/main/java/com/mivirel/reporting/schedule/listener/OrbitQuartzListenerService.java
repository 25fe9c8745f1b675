/*
 * Runs the bookkeeping around Quartz report jobs before and after they execute. Before a run,
 * checkToVeto can skip the run when a validation query returns no rows; a skipped run marks its
 * process SKIPPED and sets its schedule to WAITING or FINISHED. For each fire, a Process record is
 * ensured and linked to the previous and next processes of its schedule, and the process status is
 * then moved to running and later to completed or partial. After a run, notifications are sent,
 * and an owner email can be queued as a separate SendEmailJob trigger. Date report parameters can
 * be shifted forward from the previous run's values. All of these methods share state through the
 * merged JobDataMap keys "orbitProcess" and "processId", so those that read processId expect
 * updateJobDataMapWithProcessId to have stored it for this fire.
 */
package com.mivirel.reporting.schedule.listener;

import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.job.OrbitMainJob;
import com.mivirel.reporting.job.SendEmailJob;
import com.mivirel.reporting.job.util.JobUtils;
import com.mivirel.reporting.metadata.util.OrbitDateUtils;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessPhaseType;
import com.mivirel.reporting.schedule.enums.OrbitProcessStatusType;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.enums.RepeatType;
import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.ScheduleService;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.DateParamIncrementInfo;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.SecurityContextProvider;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class OrbitQuartzListenerService {

    private final Logger logger = LoggerFactory.getLogger(OrbitQuartzListenerService.class);

    /**
     * Sends the schedule's configured notifications, both for skipped runs and for completed runs.
     */
    @Autowired
    private JobUtils jobUtils;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private QueryResultService queryResultService;

    /**
     * Builds the security context of the process owner, which the veto check needs before it runs
     * the validation query as that user.
     */
    @Autowired
    private SecurityContextProvider securityContextProvider;

    /**
     * Returns true when this fire must be skipped. The validation query is only evaluated when the
     * process's validateCondition is TRUE; otherwise skip stays false and nothing else happens.
     * The Spring security context is thread-local, so it is cleared both on entry and on exit,
     * which stops one job's user from carrying over into another run on the same pooled Quartz
     * thread.
     */
    @Transactional
    protected boolean checkToVeto(JobExecutionContext context) {
        SecurityContextHolder.clearContext();
        JobDataMap mergedDataMap = context.getMergedJobDataMap();
        OrbitProcess orbitProcess = (OrbitProcess) mergedDataMap.get("orbitProcess");
        boolean skip = false;
        // Comparing with equals(Boolean.TRUE) treats a null flag the same as false.
        if (orbitProcess != null && orbitProcess.getValidateCondition() != null && orbitProcess.getValidateCondition().equals(Boolean.TRUE)) {
            // The owner's context has to exist before the query runs. The login goes into the MDC
            // so that the log lines of this check carry the user name.
            String userName = initializeUserSecurity(context);
            MDC.put("username", userName);
            logger.info("Validating trigger condition of schedule for further execution.");
            skip = skipTriggerForJobExecution(orbitProcess);
        }
        logger.info("skip condition evaluated to {}", skip);
        if (skip) {
            Long processId = null;
            // Even a skipped fire needs a Process row to be marked SKIPPED, so one is created here
            // (together with its schedule, if needed) when the map has none yet.
            if (!mergedDataMap.containsKey("processId")) {
                processId = updateJobDataMapWithProcessId(context);
            } else {
                logger.info("Returning processId from map=>{}", mergedDataMap.get("processId"));
                processId = mergedDataMap.getLongValue("processId");
            }
            com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
            // Plain concatenation with no separator added, e.g. a log location of "/logs/" and
            // processId 42 give "/logs/42.log".
            String logFilePath = reportingProperties.getOrbLogLocation() + processId.toString() + ".log";
            process.setLogFilePath(logFilePath);

            logger.info("Updating process status to skipped {}", process.getId());
            // A skip counts as a finished run: the status becomes SKIPPED and the phase becomes
            // COMPLETED.
            processService.changeStateAndPhase(process, OrbitProcessStatusType.SKIPPED, OrbitProcessPhaseType.COMPLETED);
            // update schedule
            updateSkippedSchedule(context);
            try {
                // The notification carries an empty error and the status "SKIPPED". A
                // SchedulerException here is only logged, and the veto is still returned.
                jobUtils.sendNotification(context, "", "SKIPPED",
                    processService, orbitProcess);
            } catch (SchedulerException e) {
                logger.error("Error", e);
            }
        }
        MDC.remove("username");
        SecurityContextHolder.clearContext();
        return skip;
    }

    /**
     * Looks up the schedule by the trigger key's string form. A trigger with no schedule row
     * leaves nothing to update.
     */
    private void updateSkippedSchedule(JobExecutionContext context) {
        // Schedules with a further fire time go back to waiting, the others are finished
        Trigger trigger = context.getTrigger();
        Schedule schedule = scheduleService.getScheduleByTrigger(trigger.getKey().toString());
        if (schedule != null) {
            logger.info("Updating schedule status for skipped job {}", schedule.getId());
            Date currTime = new Date();
            // The next fire time is computed from now and honours the job's Quartz calendar, so
            // excluded days count as no further fire.
            Date nextFireAt = SchedulerUtils.getNextFireTime(trigger, currTime, context.getCalendar());
            if (nextFireAt != null) {
                logger.debug("nextrun was not null, schedule was updated to waiting");
                scheduleService.updateScheduleStatus(schedule, ScheduleState.WAITING);
            } else {
                logger.debug("nextrun was null, schedule was updated to finished");
                scheduleService.updateScheduleStatus(schedule, ScheduleState.FINISHED);
            }
        }

    }

    /**
     * Returns true (skip) when the validation query yields zero rows or fails with any exception.
     * It returns false when there is no validation query model, when the query service is absent,
     * or when at least one row comes back.
     */
    private boolean skipTriggerForJobExecution(OrbitProcess orbitProcess) {
        OrbitQueryResult queryResult = null;
        if (orbitProcess.getValidateClientQueryModel() != null) {
            // Only the existence of a row matters, so the query is capped at one row. This mutates
            // the query settings held on the process object itself.
            orbitProcess.getValidateClientQueryModel().getQuerySettings().setMaxRows(1);
            try {
                if (queryResultService == null) {
                    return false;
                }
                queryResult = queryResultService.getQueryResult(orbitProcess.getValidateClientQueryModel());
                if (queryResult.getRowCount() == 0) {
                    logger.info("Schedule query condtion has returned no rows. Schedule run is skipping");
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                // A failed validation is treated as "condition not met", so the run is skipped
                // rather than executed.
                logger.error("Error when validating schedule condition, so skipping the job ", e);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the post-run notifications for a finished job. The error text comes from the job
     * exception, and the status comes from the stored Process.
     */
    protected void processNotifications(JobExecutionContext context, JobExecutionException jobException) {
        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLong("processId");
        logger.info("Processing job completion notifications, process Id => {}", processId);
        String error = "";
        // For example, a job description "Sales" with processId 42 gives "Sales(42)".
        String jobName = context.getJobDetail().getDescription() + "(" + processId + ")";
        String emailBody = "";
        if (jobException != null) {
            // Only an exception with a non-blank message produces error text. Otherwise error
            // stays "", just as when the job succeeded.
            if (StringUtils.isNotBlank(jobException.getMessage())) {
                logger.info("Job : Exception thrown by: {} Exception: {}", jobName, jobException.getMessage());
                logger.error("Error=>", jobException);
                error = jobException.toString();
            }
        }

        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");

        // The owner email job built below sets NO_NOTIFICATION to TRUE, so its own completion does
        // not start another round of notifications. SendEmailJob and OrbitMainJob instances are
        // excluded outright.
        if (dataMap.getBoolean("NO_NOTIFICATION") != Boolean.TRUE.booleanValue() &&
            orbitProcess != null &&
            !(context.getJobInstance() instanceof SendEmailJob) &&
            !(context.getJobInstance() instanceof OrbitMainJob)) {
            com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
            List<Long> createdProcesses = new ArrayList<Long>();
            // Only top-level processes notify. A child process (one with a parent) sends nothing
            // of its own.
            if (process != null && process.getParent() == null) {
                String status = process.getStatus();
                try {
                    // sendNotification returns the ids of the notification processes it created.
                    // If it fails, the list stays empty and the owner email below can still be
                    // sent.
                    createdProcesses = jobUtils.sendNotification(context, error, status,
                        processService, orbitProcess);
                } catch (Exception e) {
                    logger.error("Error when submiting notification email job.", e);
                }

                // The owner's completion email is opt-in through the schedule info flag.
                if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
                    try {
                        // The EMAIL_NOTIFICATION process is created as a child of this process
                        // first, so that its id can go into the tokens and into the email job's
                        // data map.
                        Long emailProcessId = processService.createOrbitProcess(processId, OrbitProcessType.EMAIL_NOTIFICATION, null, null);
                        createdProcesses.add(emailProcessId);
                        Long userId = orbitProcess.getUserId();
                        // A user without an email address only gets a log line, but the
                        // EMAIL_NOTIFICATION process created above stays in place.
                        User user = userRepository.getOne(userId);
                        if (StringUtils.isNotBlank(user.getEmail())) {
                            logger.info("Sending notification email to =>{}", user.getEmail());
                            // These tokens fill the HTML template named below. emailBody is always
                            // the empty string on this path.
                            Map<String, String> tokens = new HashMap<String, String>();
                            tokens.put("title", "Process Complete Notification");
                            tokens.put("name", user.getLogin());
                            tokens.put("jobName", jobName);
                            tokens.put("status", status);
                            tokens.put("error", error);
                            tokens.put("emailBody", emailBody);
                            tokens.put("notes", orbitProcess.getScheduleInfo().getNotes());
                            tokens.put("processId", "" + processId);
                            tokens.put("message", "Process Complete: " + status);
                            tokens.put("toEmail", user.getEmail());
                            tokens.put("emailJobId", "" + emailProcessId);

                            // NO_SECURITY and NO_NOTIFICATION are both TRUE for the email job.
                            // parentProcessId links it back to the finished process.
                            JobDataMap notificationMap = new JobDataMap();
                            notificationMap.put("tokens", tokens);
                            notificationMap.put("emailTemplate", "email_templates/process_status_notification.html");
                            notificationMap.put("toEmail", user.getEmail());
                            notificationMap.put("processId", emailProcessId);
                            notificationMap.put("parentProcessId", processId);
                            notificationMap.put("inline", Boolean.FALSE);
                            notificationMap.put("orbitProcess", orbitProcess);
                            notificationMap.put("NO_SECURITY", Boolean.TRUE);
                            notificationMap.put("NO_NOTIFICATION", Boolean.TRUE);

                            // Targets the stored job named after the SendEmailJob class in the
                            // default group and fires it immediately. The description combines the
                            // process id and trigger name, e.g. "42_nightly", and the priority
                            // matches the finishing trigger.
                            Trigger trigger = TriggerBuilder.newTrigger()
                                .forJob(SendEmailJob.class.getName())
                                .usingJobData(notificationMap)
                                .startNow()
                                .withDescription(processId + "_" + context.getTrigger().getKey().getName())
                                .withPriority(context.getTrigger().getPriority())
                                .build();

                            context.getScheduler().scheduleJob(trigger);

                            // Records on the email process who owns it and what it runs. The
                            // trigger key is also stored, so the process can be matched to its
                            // Quartz trigger later.
                            OrbitProcess emailOrbitProcess = new OrbitProcess();
                            Long tenantId = user.getTenant().getId();
                            emailOrbitProcess.setUserId(user.getId());
                            emailOrbitProcess.setTenantId(tenantId);
                            emailOrbitProcess.setJobName("Owner Notification Job");
                            emailOrbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");
                            emailOrbitProcess.setDataMap(notificationMap);
                            processService.updateDetails(emailProcessId, emailOrbitProcess);
                            processService.updateTriggerKey(emailProcessId, trigger.getKey().toString());
                            logger.info("Notification email job submitted successfully.");
                        } else {
                            logger.info("Notification mail not sent. No email attached to the user=>{}", user.getLogin());
                        }
                    } catch (Exception e) {
                        logger.error("Error when submiting notification email job.", e);
                    }
                }
            }
            logger.info("Created notification processes => {}", createdProcesses);
        }
    }

    /**
     * Returns true as soon as any parameter map in jobParams' "reportParams" list has isDateIncr
     * set to TRUE. A missing jobParams, an empty list or no such flag gives false.
     */
    private boolean isDateIncrementEnabled(OrbitProcess orbitProcess) {
        //hanlding datefilters
        Boolean isDateIncr = Boolean.FALSE;
        if (orbitProcess.getJobParams() != null) {
            List<HashMap<String, Object>> reportParams = (List<HashMap<String, Object>>) orbitProcess.getJobParams().get("reportParams");
            if (CollectionUtils.isNotEmpty(reportParams)) {
                for (HashMap<String, Object> hashMap : reportParams) {
                    Iterator<Map.Entry<String, Object>> it = hashMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Object> param = it.next();
                        if ("isDateIncr".equals(param.getKey())) {
                            logger.debug("Increment date =>{}", isDateIncr);
                            // A null flag value counts as false, and scanning continues with the
                            // next entries.
                            isDateIncr = param.getValue() != null ? ((Boolean) param.getValue()).booleanValue() : Boolean.FALSE;
                            if (isDateIncr.equals(Boolean.TRUE)) {
                                return isDateIncr;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * This dereferences jobParams without a null check. Its only caller runs it after
     * isDateIncrementEnabled has returned true, which already requires jobParams and a non-empty
     * reportParams.
     */
    private void incrementDate(OrbitProcess orbitProcess, DateTime prevFireDateVal) {
        //hanlding datefilters
        List<HashMap<String, Object>> reportParams = (List<HashMap<String, Object>>) orbitProcess.getJobParams().get("reportParams");
        if (CollectionUtils.isNotEmpty(reportParams)) {
            for (HashMap<String, Object> hashMap : reportParams) {
                processParameters(orbitProcess, prevFireDateVal, reportParams, hashMap);
            }
        }
    }

    /**
     * Collects one parameter's current value, or its list of values, its increment flag and its
     * increment rules from the map entries, then rewrites the date values in place. If both keys
     * of a pair are present ("value"/"value1" or "values"/"values1"), whichever one the HashMap
     * iterates last wins.
     */
    private void processParameters(OrbitProcess orbitProcess, DateTime prevFireDateVal, List<HashMap<String, Object>> reportParams, HashMap<String, Object> hashMap) {
        Iterator<Map.Entry<String, Object>> it = hashMap.entrySet().iterator();
        Object value = null;
        List<Object> values = null;
        Boolean isDateIncr = Boolean.FALSE;
        List<DateParamIncrementInfo> incrementInfo = new ArrayList<>();

        while (it.hasNext()) {

            Map.Entry<String, Object> param = it.next();
            if ("values1".equals(param.getKey())) {
                if (param.getValue() != null) {
                    if (!((List<Object>) param.getValue()).isEmpty()) {
                        values = (List<Object>) param.getValue();
                    }
                }
            } else if ("values".equals(param.getKey())) {
                if (param.getValue() != null) {
                    if (!((List<Object>) param.getValue()).isEmpty()) {
                        values = (List<Object>) param.getValue();
                    }
                }
            } else if ("value1".equals(param.getKey())) {

                // "value1" is taken as is, even when null, so it can clear a value read earlier
                // from "value". "value" is only taken when it is non-null.
                value = param.getValue();
                logger.info("{} = {}", param.getKey(), param.getValue());

            } else if ("value".equals(param.getKey())) {
                if (param.getValue() != null) {
                    value = param.getValue();
                }

            } else if ("isDateIncr".equals(param.getKey())) {
                isDateIncr = param.getValue() != null ? ((Boolean) param.getValue()).booleanValue() : Boolean.FALSE;
                logger.debug("Increment date =>{}", isDateIncr);
            } else if ("datesDifference".equals(param.getKey())) {
                if (param.getValue() != null) {
                    // A positive datesDifference becomes a DAYS increment, e.g. 3 gives (DAYS, 3).
                    // Zero or negative values are ignored.
                    Integer dateDiff = (Integer) param.getValue();
                    if (dateDiff > 0) {
                        incrementInfo.add(new DateParamIncrementInfo(RepeatType.DAYS, dateDiff));
                        logger.debug("datesDifference =>{}", dateDiff);
                    }
                }
            } else if ("DATE_PARAM_INCR_INFO".equals(param.getKey())) {
                if (param.getValue() != null) {
                    // Explicit increment rules are appended after any datesDifference rule. All of
                    // them are summed per unit later.
                    incrementInfo.addAll((List<DateParamIncrementInfo>) param.getValue());
                }
            }
            logger.info("Key= {}, Value={}", param.getKey(), param.getValue());
        }
        // Nothing changes unless the flag is set and a previous fire time exists. A single value
        // takes precedence over a list of values.
        if (isDateIncr.equals(Boolean.TRUE) && prevFireDateVal != null) {
            logger.info("isDateIncr is true, incrementing date");
            logger.info("incrementDate : prevFireDateVal  => {}", prevFireDateVal);
            logger.info("incrementDate : current Date  => {}", new DateTime(DateTime.now()));
            if (value != null) {
                logger.debug("incrementDate : single value date parameter");
                processSingleValueDateParameter(prevFireDateVal, hashMap, value, incrementInfo);
            } else if (values != null && CollectionUtils.isNotEmpty(values)) {
                logger.debug("incrementDate : multi value date parameter");
                processMultiValueDateParameter(prevFireDateVal, hashMap, values, incrementInfo);
            }
            // The parameter maps were already modified in place inside this same list. Putting the
            // list back keeps the key present in jobParams.
            orbitProcess.getJobParams().put("reportParams", reportParams);
        }

    }

    /**
     * Writes the same computed string to displayValue, value and value1, so that all three stay in
     * step.
     */
    private void processSingleValueDateParameter(DateTime prevFireDateVal, HashMap<String, Object> hashMap, Object value, List<DateParamIncrementInfo> incrementInfo) {

        String calcValue = calculateDate(prevFireDateVal, value, incrementInfo);
        hashMap.put("displayValue", calcValue);
        hashMap.put("value", calcValue);
        hashMap.put("value1", calcValue);
        logger.info("incrementDate : After processing Value : {}", calcValue);
        logger.info("incrementDate : After processing displayValue : {}", calcValue);
    }

    /**
     * Only String elements are shifted and kept, so other element types are dropped from the
     * result. For example, two strings and one number give two entries. "values" and "values1" end
     * up sharing one list object.
     */
    private void processMultiValueDateParameter(DateTime prevFireDateVal, HashMap<String, Object> hashMap, List<Object> values, List<DateParamIncrementInfo> incrementInfo) {

        List<Object> modifiedValues = new ArrayList<>();
        List<Object> displayValues = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof String) {
                String calcValue = calculateDate(prevFireDateVal, value, incrementInfo);
                modifiedValues.add(calcValue);
                displayValues.add(calcValue);

            }

        }

        hashMap.put("values", modifiedValues);
        hashMap.put("values1", modifiedValues);
        hashMap.put("displayValues", displayValues);
        logger.info("incrementDate : After processing Values : {}", modifiedValues);
        logger.info("incrementDate : After processing displayValues : {}", displayValues);
    }

    /**
     * A value that getUTCToDate cannot turn into a date comes back unchanged, cast to String.
     */
    private String calculateDate(DateTime prevFireDateVal, Object value, List<DateParamIncrementInfo> incrementInfo) {
        String calValue = null;
        Date utcToDate = OrbitDateUtils.getUTCToDate(value);
        if (utcToDate != null) {
            DateTime currentReportDateVal = new DateTime(utcToDate);

            // Without explicit rules, the default is the day count between the previous fire and
            // now, and it is added to the caller's list. For a list of values, the first value
            // fills the list, so every later value reuses that same increment; e.g. if
            // getDaysDifference reports 7, each date moves by 7 days.
            if (incrementInfo.isEmpty()) {
                // days difference from last schedule
                logger.info("incrementDate : increment info is empty, calculating difference from previous run");
                int daysDifference = OrbitDateUtils.getDaysDifference(prevFireDateVal, new DateTime(DateTime.now()));
                incrementInfo.add(new DateParamIncrementInfo(RepeatType.DAYS, daysDifference));

                logger.debug("incrementDate : calculating days difference  => {} - {}" + " => {}", prevFireDateVal, new DateTime(DateTime.now()), incrementInfo);
            }
            calValue = incrementDateBasedOnIncrInfo(incrementInfo, currentReportDateVal);
            logger.debug("incrementDate : calculating new value  => {} + {} => {}", currentReportDateVal, incrementInfo, calValue);
            logger.info("incrementDate : incremented value  => {}", calValue);
        } else {
            return (String) value;
        }
        return calValue;
    }

    /**
     * Sums the increments per RepeatType, e.g. [DAYS 2, HOURS 3, DAYS 5] becomes {DAYS 7, HOURS
     * 3}. The EnumMap is iterated in enum declaration order, so that order fixes which unit is
     * added first (for instance months before days or the reverse). The result is the Joda
     * DateTime's string form.
     */
    private String incrementDateBasedOnIncrInfo(List<DateParamIncrementInfo> incrementInfo, DateTime currentReportDateVal) {
        logger.debug("incrementDate : currentReportDateVal  => {}", currentReportDateVal);
        logger.debug("incrementDate : days difference  => {}", incrementInfo);

        Map<RepeatType, Integer> cumulatedIncrements = new EnumMap<RepeatType, Integer>(RepeatType.class);
        for (DateParamIncrementInfo dateParamIncrementInfo : incrementInfo) {
            if (cumulatedIncrements.containsKey(dateParamIncrementInfo.getIncrementType())) {
                Integer incrValue = cumulatedIncrements.get(dateParamIncrementInfo.getIncrementType());
                int cumulatedValue = incrValue + dateParamIncrementInfo.getIncrementValue();
                cumulatedIncrements.put(dateParamIncrementInfo.getIncrementType(), cumulatedValue);
            } else {


                cumulatedIncrements.put(dateParamIncrementInfo.getIncrementType(), dateParamIncrementInfo.getIncrementValue());
            }
        }
        // apply the summed increments, one unit at a time
        DateTime calValue = currentReportDateVal;
        for (Map.Entry<RepeatType, Integer> dateParamIncrementInfo : cumulatedIncrements.entrySet()) {
            String prevValue = calValue.toString();
            switch (dateParamIncrementInfo.getKey()) {
                case DAYS:
                    calValue = OrbitDateUtils.getAddedDays(calValue, dateParamIncrementInfo.getValue());
                    break;

                case HOURS:
                    calValue = OrbitDateUtils.getAddedHours(calValue, dateParamIncrementInfo.getValue());
                    break;

                case MINUTES:
                    calValue = OrbitDateUtils.getAddedMinutes(calValue, dateParamIncrementInfo.getValue());
                    break;

                case MONTHS:
                    calValue = OrbitDateUtils.getAddedMonths(calValue, dateParamIncrementInfo.getValue());
                    break;

                case WEEKS:
                    calValue = OrbitDateUtils.getAddedWeeks(calValue, dateParamIncrementInfo.getValue());
                    break;

                case YEARS:
                    calValue = OrbitDateUtils.getAddedYears(calValue, dateParamIncrementInfo.getValue());
                    break;
                // Any RepeatType without a case here leaves the date unchanged.
                default:
                    break;
            }
            logger.debug("incrementDate : {} + {} => {}", prevValue, dateParamIncrementInfo, calValue);
        }

        return calValue.toString();
    }

    /**
     * Needs an OrbitProcess in the map. It sets up the owner's user and tenant context, then reads
     * the login back from that context.
     */
    protected String initializeUserSecurity(JobExecutionContext context) {
        JobDataMap mergedDataMap = context.getMergedJobDataMap();
        OrbitProcess orbitProcess = (OrbitProcess) mergedDataMap.get("orbitProcess");
        Long userId = orbitProcess.getUserId();
        Long tenantId = orbitProcess.getTenantId();
        securityContextProvider.initializeOrbitUserSecurity(userId, tenantId);
        return SecurityUtils.loggedInUser().getLogin();
    }

    /**
     * Sets the log file path before switching the process to running, so the running process
     * already points at its log.
     */
    protected void updateProcessToRunningStatus(JobExecutionContext context) {
        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLong("processId");

        logger.info("Updating process status to Running state ,process Id => {}", processId);
        com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
        logger.debug("processId: {} ~~~~ Job Class: {} ~~~~ job status: {}", processId,
            context.getJobDetail().getJobClass(), process.getStatus());
        processService.setLogFilePath(process);
        processService.setToRunningState(process);
    }

    /**
     * A process is completed when its job is OrbitMainJob or when its status is STARTED, SCHEDULED
     * or PARTIAL. Any other status, such as one already set, is left alone. A job exception's
     * message is passed along as the completion message.
     */
    protected void updateProcessStatus(JobExecutionContext context, JobExecutionException jobException) {
        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLong("processId");

        logger.info("Started Updating job completion status. {}", processId);
        com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
        logger.debug("processId: {} ~~~~ Job Class: {} ~~~~ job status: {}", processId,
            context.getJobDetail().getJobClass(), process.getStatus());

        if (context.getJobDetail().getJobClass().equals(OrbitMainJob.class) ||
            Objects.equals(process.getStatus(), OrbitProcessStatusType.STARTED.getValue()) ||
            Objects.equals(process.getStatus(), OrbitProcessStatusType.SCHEDULED.getValue()) ||
            Objects.equals(process.getStatus(), OrbitProcessStatusType.PARTIAL.getValue())) {

            processService.setToCompletedState(process,
                (jobException != null ? jobException.getMessage() : null));
        }
        // A failing child marks its parent PARTIAL, carrying the exception message.
        if (process.getParent() != null && jobException != null) {
            processService.setToPartialState(process.getParent(), (jobException.getMessage()));
        }
    }

    /**
     * Makes sure the map's processId belongs to this fire and returns it. A schedule row is
     * created only when none exists, the trigger is a cron trigger with a further fire time, and
     * the job is not recovering.
     */
    @Transactional
    protected Long updateJobDataMapWithProcessId(JobExecutionContext context) {
        String key = context.getTrigger().getKey().toString();
        logger.info("Checking if process was already created for this execution else about to create a new process...{}", key);
        Schedule schedule = scheduleService.getScheduleByTrigger(key);
        JobDataMap dataMap = context.getMergedJobDataMap();
        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
        Date currTime = new Date();
        Trigger trigger = context.getTrigger();
        Date nextFireAt = SchedulerUtils.getNextFireTime(trigger, currTime, context.getCalendar());
        if (schedule == null && nextFireAt != null && trigger instanceof CronTrigger &&
            !context.isRecovering()) {
            logger.info("schedule is null for current trigger, and next fire is not null. creating new schedule");
            schedule = scheduleService.createSchedule(SchedulerUtils.getTriggerDetail(trigger), context.getMergedJobDataMap(), orbitProcess);
        }
        // The first fire of a trigger has no processId in its map, so a new process is created and
        // stored.
        if (!dataMap.containsKey("processId")) {
            logger.info("No existing process for trigger {}, creating new process", context.getTrigger().getKey());
            Long processId = createNewProcess(context, schedule);
            dataMap.put("processId", processId);
        } else {
            // Outside recovery, a stored process that has left the PENDING phase belongs to an
            // earlier fire, so a fresh process is created. During recovery the stored process is
            // reused.
            if (!context.isRecovering()) {
                long processId = dataMap.getLong("processId");
                com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
                if (!process.getPhase().equals(OrbitProcessPhaseType.PENDING.toString())) {
                    logger.info("Trigger attached to already {} process {}, creating new process!", process.getPhase(), process.getId());
                    Long newProcessId = createNewProcess(context, schedule);
                    dataMap.put("processId", newProcessId);
                }
            }
        }

        // Stores this fire's instance id and scheduler identity on whichever process the map now
        // points to.
        updateProcessWithInstanceDetails(context, dataMap);
        return dataMap.getLong("processId");
    }

    private void updateProcessWithInstanceDetails(JobExecutionContext context, JobDataMap dataMap) {
        String schedulerName = null;
        String schedulerInstanceId = null;
        try {
            // If the scheduler lookup fails, the names stay null, but the fire instance id is
            // still recorded.
            schedulerName = context.getScheduler().getSchedulerName();
            schedulerInstanceId = context.getScheduler().getSchedulerInstanceId();
        } catch (SchedulerException e) {
            logger.error("Error occurred while getting scheduler name", e);
        }
        processService.setInstanceDetails(dataMap.getLong("processId"), context.getFireInstanceId(),
            schedulerName, schedulerInstanceId);
    }

    /**
     * Creates a BEGIN process for this fire and chains it into its schedule's run history.
     */
    @Transactional
    private Long createNewProcess(JobExecutionContext context, Schedule schedule) {
        JobDataMap dataMap = context.getMergedJobDataMap();
        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
        Date currTime = new Date();
        Trigger trigger = context.getTrigger();
        Date nextFireAt = SchedulerUtils.getNextFireTime(trigger, currTime, context.getCalendar());
        if (nextFireAt != null) {
            // The next run is stored as epoch milliseconds in string form. If there is no further
            // fire, the old value is left as it was.
            orbitProcess.setNextRun(String.valueOf(nextFireAt.getTime()));
        }
        Long prevProcessId = null;
        if (schedule != null) {
            // The schedule's nextProcessId points at the most recently created run, which becomes
            // this run's previous process.
            prevProcessId = schedule.getNextProcessId();
        }
        Long currentProcessId = processService.createOrbitProcess(null, OrbitProcessType.BEGIN,
            nextFireAt, orbitProcess, trigger.getKey().toString(), prevProcessId);
        com.mivirel.reporting.domain.Process process = processService.findProcess(currentProcessId);
        // For example, with a schedule pointer of 10 and a new process 11: process 10's next
        // becomes 11, and process 11 was created with previous 10.
        if (prevProcessId != null) {
            processService.setNextProcessId(prevProcessId, currentProcessId);
        }
        // Attaches the new process to the schedule and moves the schedule's pointer to it, so the
        // next fire chains after this one.
        if (schedule != null) {
            scheduleService.addChild(schedule, process);
            scheduleService.setNextProcessId(schedule, currentProcessId);
        }
        return currentProcessId;
    }

    /**
     * The parameters come from the previous process's details, not the current one's. Each run
     * therefore shifts the dates the last run actually used, measured from that run's start time.
     */
    public void incrementDateParams(JobExecutionContext context) {
        JobDataMap dataMap = context.getMergedJobDataMap();
        long processId = dataMap.getLong("processId");

        com.mivirel.reporting.domain.Process currentProcess = processService.findProcess(processId);

        if (currentProcess.getPreviousProcessId() != null) {
            com.mivirel.reporting.domain.Process prevProcess = processService.findProcess(currentProcess.getPreviousProcessId());
            if (prevProcess != null) {
                OrbitProcess orbitProcess = prevProcess.getDetails();
                if (orbitProcess != null && isDateIncrementEnabled(orbitProcess)) {
                    logger.info("Date increment is enabled, trying to increment date parameter.... {}", processId);
                    incrementDate(orbitProcess, new DateTime(prevProcess.getStartTime()));
                    // The shifted parameters go into the data map, so the job about to run reads
                    // them. They are also saved on the current process, which makes them the base
                    // for the next run.
                    dataMap.put("orbitProcess", orbitProcess);
                    currentProcess.setDetails(orbitProcess);
                    processService.saveOrbitProcess(currentProcess);
                }
            } else {
                // The current run keeps its own parameters unshifted when its recorded previous
                // process cannot be found.
                logger.warn("Previous process id is present and previous process cannot be obtained!");
            }
        }
    }


}
