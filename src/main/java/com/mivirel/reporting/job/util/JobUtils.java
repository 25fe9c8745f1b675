/*
 * Turns the notification settings of a finished process into scheduled SendEmailJob runs. For each
 * notification whose condition type matches the given status and that has at least one recipient,
 * it first creates an EMAIL_NOTIFICATION process record. It then builds template tokens and a job
 * data map around that record's id and fires a one-off trigger for SendEmailJob. Last, it stores
 * the data map and the trigger key on the new record. It returns the ids of the created email
 * processes, which is empty when orbitProcess is null, when the running job is itself a
 * SendEmailJob, or when nothing matches.
 */
package com.mivirel.reporting.job.util;

import com.mivirel.reporting.job.SendEmailJob;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.Notification;
import com.mivirel.reporting.schedule.vo.OrbitProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JobUtils {

    private final Logger logger = LoggerFactory.getLogger(JobUtils.class);

    public List<Long> sendNotification(JobExecutionContext context, String error, String status, ProcessService processService, OrbitProcess orbitProcess) throws SchedulerException {
        logger.info("Initiating notification email");
        // This is the id of the process being reported on. It is reused in the job name, the
        // processId token and the parentProcessId of each email job.
        Long processId = context.getMergedJobDataMap().getLong("processId");
        // For example, description "Daily Sales" with processId 42 gives "Daily Sales(42)".
        final String jobName = context.getJobDetail().getDescription() + "(" + processId + ")";
        List<Long> createdProcesses = new ArrayList<>();
        // Skipping SendEmailJob contexts means an email job's own completion never schedules
        // further emails from here.
        if (orbitProcess != null && !(context.getJobInstance() instanceof SendEmailJob)) {
            // The same orbitProcess instance, with this flag now false, is later placed into each
            // email job's data map.
            orbitProcess.setValidateCondition(false);
            List<Notification> notificationsList = orbitProcess.getNotifications();
            if (notificationsList != null && !notificationsList.isEmpty()) {
                for (Notification notification : notificationsList) {
                    // The enum constant's name is compared with status ignoring case, so one
                    // status can match several notifications.
                    if (notification.getConditionType().name().equalsIgnoreCase(status)) {
                        // Needs at least one non-blank recipient list among to, cc and bcc.
                        // Otherwise only the message logged below is written.
                        if (StringUtils.isNotBlank(notification.getToUsers()) || StringUtils.isNotBlank(notification.getCcUsers()) || StringUtils.isNotBlank(notification.getBccUsers())) {
                            logger.info("Sending notification email's to =>{}", notification.getToUsers());
                            Map<String, String> tokens = new HashMap<String, String>();
                            if (notification.getEmailSubject() != null && !notification.getEmailSubject().isEmpty()) {
                                tokens.put("title", notification.getEmailSubject());
                            } else {
                                tokens.put("title", "Process Complete Notification");
                            }
                            tokens.put("name", "Recipient");
                            tokens.put("jobName", jobName);
                            tokens.put("status", status);
                            tokens.put("error", error);
                            // A SKIPPED status gets a fixed note, and the schedule info's notes
                            // are not read in that case.
                            if (status.equalsIgnoreCase("SKIPPED")) {
                                tokens.put("notes", "Due to conditional validation, this message got skipped!!");
                            } else {
                                tokens.put("notes", orbitProcess.getScheduleInfo().getNotes());
                            }
                            tokens.put("processId", "" + processId);
                            tokens.put("message", notification.getMessage());
                            tokens.put("emailBody", notification.getEmailBody());
                            tokens.put("toEmail", notification.getToUsers());
                            // The cc and bcc tokens are added only when non-null, while the data
                            // map below stores them even when null.
                            if (notification.getCcUsers() != null) {
                                tokens.put("ccEmail", notification.getCcUsers());
                            }
                            if (notification.getBccUsers() != null) {
                                tokens.put("bccEmail", notification.getBccUsers());
                            }
                            // The email process record is created before scheduling so that its id
                            // can go into the emailJobId token and the job's processId entry.
                            Long emailProcessId = processService.createOrbitProcess(processId, OrbitProcessType.EMAIL_NOTIFICATION, null ,null );
                            createdProcesses.add(emailProcessId);
                            tokens.put("emailJobId", emailProcessId+"");
                            JobDataMap notificationMap = new JobDataMap();
                            notificationMap.put("tokens", tokens);
                            notificationMap.put("emailTemplate", "email_templates/process_status_notification.html");
                            notificationMap.put("toEmail", notification.getToUsers());
                            notificationMap.put("ccEmail", notification.getCcUsers());
                            notificationMap.put("bccEmail", notification.getBccUsers());
                            // The email job runs under its own process id, and parentProcessId
                            // links it back to the reported process.
                            notificationMap.put("processId", emailProcessId);
                            notificationMap.put("parentProcessId", processId);
                            notificationMap.put("inline", Boolean.FALSE);
                            notificationMap.put("orbitProcess", orbitProcess);
                            notificationMap.put("NO_SECURITY", Boolean.TRUE);
                            notificationMap.put("NO_NOTIFICATION", Boolean.TRUE);
                            // forJob refers to the job stored under SendEmailJob's class name, and
                            // Quartz rejects the trigger if no such job exists. For example,
                            // processId 42 and a current trigger named "t1" give the description
                            // "42_t1". The priority is copied from the current trigger.
                            Trigger trigger = TriggerBuilder.newTrigger().forJob(SendEmailJob.class.getName()).usingJobData(notificationMap).startNow().withDescription
                                    (processId + "_" + context.getTrigger().getKey().getName()).withPriority(context.getTrigger().getPriority()).build();
                            context.getScheduler().scheduleJob(trigger);
                            OrbitProcess emailOrbitProcess = new OrbitProcess();
                            emailOrbitProcess.setUserId(orbitProcess.getUserId());
                            emailOrbitProcess.setTenantId(orbitProcess.getTenantId());
                            emailOrbitProcess.setJobName("Notification Job");
                            emailOrbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");
                            emailOrbitProcess.setDataMap(notificationMap);
                            // The stored data map is the same object the trigger was built from.
                            processService.updateDetails(emailProcessId, emailOrbitProcess);
                            // The trigger key is stored in its string form.
                            processService.updateTriggerKey(emailProcessId, trigger.getKey().toString());
                            logger.info("Notification email job submitted successfully.");
                        } else {
                            logger.info("Notification mail not sent. No email attached");
                        }
                    }
                }
            }
        }
        return createdProcesses;
    }

}
