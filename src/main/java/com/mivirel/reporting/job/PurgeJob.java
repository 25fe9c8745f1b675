/*
 * Deletes old data in one pass, driven by the purgeJobParams map inside the process details. Up to
 * three filters each add matching schedules, processes and, optionally, report statistics to a
 * union and narrow an intersection: created before an absolute tillDate, created by listed users,
 * and created before a date derived from a frequency count and type. The intersection flag picks
 * which of the two is deleted. Soft-deleted rows are always added. Completed processes other than
 * the running one, and finished or unscheduled schedules, are deleted. Job details, surplus recent
 * items, collaboration threads and unused query-based domains are then cleaned up, in that order.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.collaboration.dto.CollaborationPurgeContext;
import com.mivirel.reporting.collaboration.enums.CollaborationItemTypes;
import com.mivirel.reporting.collaboration.exception.CollaborationSupportException;
import com.mivirel.reporting.collaboration.service.ICollaborationSupportService;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.ReportStatistics;
import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.ProcessRepository;
import com.mivirel.reporting.repositories.RecentItemRepository;
import com.mivirel.reporting.repositories.ReportStatisticsRepository;
import com.mivirel.reporting.repositories.ScheduleRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessPhaseType;
import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.PurgeJobService;
import com.mivirel.reporting.services.util.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@DisallowConcurrentExecution
@Component
public class PurgeJob extends OrbitInterruptableQuartzJob {

    private final Logger logger = LoggerFactory.getLogger(PurgeJob.class);

    @Autowired
    private PurgeJobService purgeJobService;
    @Autowired
    private ProcessService processService;
    @Autowired
    private ProcessRepository processRepository;
    @Autowired
    private ScheduleRepository scheduleRepository;
    @Autowired
    private RecentItemRepository recentItemRepository;
    @Autowired
    private ReportStatisticsRepository reportStatisticsRepository;
    @Autowired
    private ICollaborationSupportService collaborationSupportService;
    @Autowired
    private UserRepository userRepository;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private MetaObjectService metaObjectService;

    @Override
    public void executeJob(JobExecutionContext context) throws JobExecutionException {
        logger.info("Purge Job is started. Job key is : {}", context.getJobDetail().getKey());

        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLongValue("processId");
        // Marks this purge's own process as running; its id is excluded from every deletion below,
        // so the job never removes itself.
        Process process = processService.setToRunningState(processId);
        // The creator of the purge process later becomes the owner set on the collaboration purge
        // context.
        User user = userRepository.getOne(process.getCreatedBy());
        logger.info("Job status is changed to RUNNING state");
        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
        Map<String, Object> jobParams = orbitProcess.getJobParams();

        // jobParams must hold a purgeJobParams map; without it the next line throws a
        // NullPointerException, and the job fails before anything is deleted.
        Map<String, Object> purgeJobParams = (Map) jobParams.get("purgeJobParams");
        String frequency = (String) purgeJobParams.get("oldProcessFrequency");
        String oldProcessFrequencyType = (String) purgeJobParams.get("oldProcessFrequencyType");
        Integer oldProcessFrequency = null;
        Date olderDate = null;
        // The age filter is set up only when both the count and its type are non-blank; a
        // non-numeric count is logged and passed on as null to Util.getOlderDateByFrequency.
        if (StringUtils.isNotBlank(oldProcessFrequencyType) && StringUtils.isNotBlank(frequency)) {
            try {
                oldProcessFrequency = Integer.parseInt(frequency);
            } catch (NumberFormatException e) {
                logger.error("Process frequency is not a number,process frequency {} is", frequency, e);
                logger.error("Process frequency {} is not a number", frequency);
            }

            olderDate = Util.getOlderDateByFrequency(oldProcessFrequency, oldProcessFrequencyType);

        }
        // tillDate is stored as epoch milliseconds in a Long.
        Long tillDatems = (Long) purgeJobParams.get("tillDate");
        Date tillDate = null;
        if (tillDatems != null) {
            tillDate = new Date(tillDatems);
        }
        Object usersObj = purgeJobParams.get("users");
        List<Long> userIds = null;
        // Only a list value enables the user filter; any other value leaves userIds null.
        if (usersObj instanceof List) {
            userIds = (List) purgeJobParams.get("users");
        }
        // Missing flags default to false.
        Boolean removeReportStats = (Boolean) purgeJobParams.get("reportStatistics");
        if (removeReportStats == null) {
            removeReportStats = false;
        }

        Boolean removeCollab = (Boolean) purgeJobParams.get("collaboration");
        if (removeCollab == null) {
            removeCollab = false;
        }

        Boolean intersection = (Boolean) purgeJobParams.get("intersection");
        if (intersection == null) {
            intersection = false;
        }
        logger.info("~~~~~~~Purge Job Params~~~~~~~");
        logger.info("frequency :{} ", frequency);
        logger.info("oldProcessFrequencyType :{} ", oldProcessFrequencyType);
        logger.info("oldProcessFrequency :{} ", oldProcessFrequency);
        logger.info("olderDate :{}", olderDate);
        logger.info("tillDatems :{} ", tillDatems);
        logger.info("tillDate :{} ", tillDate);
        logger.info("userIds :{} ", userIds);
        logger.info("removeReportStats :{} ", removeReportStats);
        logger.info("removeCollab :{} ", removeCollab);
        logger.info("intersection :{} ", intersection);
        logger.info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");

        // Each filter adds its matches to the plain sets, which form the union. For the
        // intersection sets, the first filter that runs seeds them and every later filter narrows
        // them with retainAll. For example, processes {1,2,3} from tillDate and {2,3,4} from the
        // users give a union of {1,2,3,4} and an intersection of {2,3}. Membership depends on the
        // entities' equals and hashCode.
        Set<Process> processes = new HashSet<>();
        Set<Process> intersectionProcesses = new HashSet<>();
        Set<Schedule> schedules = new HashSet<>();
        Set<Schedule> intersectionSchedules = new HashSet<>();
        Set<ReportStatistics> reportStatistics = new HashSet<>();
        Set<ReportStatistics> intersectionReportStatistics = new HashSet<>();
        // Shared by all three entity types and set only at the end of an active filter block, so a
        // list that comes back null in the seeding filter leaves that intersection set empty
        // through every later filter.
        boolean intersectionSeeded = false;

        if (tillDate != null) {
            List<Schedule> tillDateSchedules = scheduleRepository.findByCreatedDateLessThan(tillDate);
            if (tillDateSchedules != null) {
                schedules.addAll(tillDateSchedules);
                if (intersectionSeeded) {
                    intersectionSchedules.retainAll(tillDateSchedules);
                } else {
                    intersectionSchedules.addAll(tillDateSchedules);
                }
            }
            List<Process> tillDateProcesses = processRepository
                    .findByCreatedDateLessThan(tillDate);
            if (tillDateProcesses != null) {
                processes.addAll(tillDateProcesses);
                if (intersectionSeeded) {
                    intersectionProcesses.retainAll(tillDateProcesses);
                } else {
                    intersectionProcesses.addAll(tillDateProcesses);
                }
            }
            // Statistics are gathered only when reportStatistics is true, so with the flag off
            // both statistics sets stay empty.
            if (Boolean.TRUE.equals(removeReportStats)) {
                List<ReportStatistics> tillDateReportDtats = reportStatisticsRepository
                        .findByCreatedDateLessThan(tillDate);
                if (tillDateReportDtats != null) {
                    reportStatistics.addAll(tillDateReportDtats);
                    if (intersectionSeeded) {
                        intersectionReportStatistics.retainAll(tillDateReportDtats);
                    } else {
                        intersectionReportStatistics.addAll(tillDateReportDtats);
                    }
                }
            }
            intersectionSeeded = true;
        }

        if (userIds != null) {
            List<Schedule> userSchedules = scheduleRepository.findByCreatedByIn(userIds);
            if (userSchedules != null) {
                schedules.addAll(userSchedules);
                if (intersectionSeeded) {
                    intersectionSchedules.retainAll(userSchedules);
                } else {
                    intersectionSchedules.addAll(userSchedules);
                }
            }
            List<Process> userProcesses = processRepository.findByCreatedByIn(userIds);
            if (userProcesses != null) {
                processes.addAll(userProcesses);
                if (intersectionSeeded) {
                    intersectionProcesses.retainAll(userProcesses);
                } else {
                    intersectionProcesses.addAll(userProcesses);
                }
            }
            if (Boolean.TRUE.equals(removeReportStats)) {
                List<ReportStatistics> userReportStats = reportStatisticsRepository.findByCreatedByIn(userIds);
                if (userReportStats != null) {
                    reportStatistics.addAll(userReportStats);
                    if (intersectionSeeded) {
                        intersectionReportStatistics.retainAll(userReportStats);
                    } else {
                        intersectionReportStatistics.addAll(userReportStats);
                    }
                }
            }
            intersectionSeeded = true;
        }

        // Works like the tillDate filter. When both dates are set, the union holds rows older than
        // the later of the two dates and the intersection holds rows older than the earlier one.
        if (olderDate != null) {
            List<Schedule> olderDateSchedules = scheduleRepository.findByCreatedDateLessThan(olderDate);
            if (olderDateSchedules != null) {
                schedules.addAll(olderDateSchedules);
                if (intersectionSeeded) {
                    intersectionSchedules.retainAll(olderDateSchedules);
                } else {
                    intersectionSchedules.addAll(olderDateSchedules);
                }
            }
            List<Process> olderDateProcesses = processRepository.findByCreatedDateLessThan(olderDate);
            if (olderDateProcesses != null) {
                processes.addAll(olderDateProcesses);
                if (intersectionSeeded) {
                    intersectionProcesses.retainAll(olderDateProcesses);
                } else {
                    intersectionProcesses.addAll(olderDateProcesses);
                }
            }
            if (Boolean.TRUE.equals(removeReportStats)) {
                List<ReportStatistics> olderDateReportStats = reportStatisticsRepository
                        .findByCreatedDateLessThan(olderDate);
                if (olderDateReportStats != null) {
                    reportStatistics.addAll(olderDateReportStats);
                    if (intersectionSeeded) {
                        intersectionReportStatistics.retainAll(olderDateReportStats);
                    } else {
                        intersectionReportStatistics.addAll(olderDateReportStats);
                    }
                }
            }
            intersectionSeeded = true;
        }

        // In intersection mode the statistics deleted are those matched by every active filter,
        // even when that set is empty while the union is not.
        if (Boolean.TRUE.equals(removeReportStats) && !reportStatistics.isEmpty()) {
            if (Boolean.TRUE.equals(intersection)) {
                reportStatisticsRepository.deleteAll(intersectionReportStatistics);
            } else {
                reportStatisticsRepository.deleteAll(reportStatistics);
            }
        }

        // Statistics tied to the chosen completed processes, other than this run's own, are removed
        // whatever removeReportStats says.
        // There is one query per process, and this runs before any process is deleted.
        Set<ReportStatistics> reportStatByProcess = new HashSet<>();
        // Processes are picked by the same test as the process deletion below: not this run's
        // process, and phase COMPLETED. Soft-deleted processes join the sets only afterwards, so
        // their statistics are not collected here.
        if (Boolean.TRUE.equals(intersection)) {
            if (!intersectionProcesses.isEmpty()) {
                for (Process intersectionProcess : intersectionProcesses) {
                    if (!intersectionProcess.getId().equals(processId)
                            && OrbitProcessPhaseType.COMPLETED.getValue().equals(intersectionProcess.getPhase())) {
                        reportStatByProcess
                                .addAll(reportStatisticsRepository.findAllStatsByProcess(Arrays.asList(intersectionProcess)));
                    }
                }
            }
        } else {
            if (!processes.isEmpty()) {
                for (Process proc : processes) {
                    if (!proc.getId().equals(processId)
                            && OrbitProcessPhaseType.COMPLETED.getValue().equals(proc.getPhase())) {
                        reportStatByProcess.addAll(reportStatisticsRepository.findAllStatsByProcess(Arrays.asList(proc)));
                    }
                }
            }
        }

        if (!reportStatByProcess.isEmpty()) {
            reportStatisticsRepository.deleteAll(reportStatByProcess);
        }

        // Soft-deleted schedules and processes go into both sets unconditionally, so they stay
        // candidates in intersection mode; with no filter set, both sets hold only these rows.
        List<Schedule> softDeletedSchedules = scheduleRepository.findBySoftDelete(Boolean.TRUE);
        if (softDeletedSchedules != null) {
            schedules.addAll(softDeletedSchedules);
            intersectionSchedules.addAll(softDeletedSchedules);
        }
        List<Process> softDeletedProcesses = processRepository.findBySoftDelete(Boolean.TRUE);
        if (softDeletedProcesses != null) {
            processes.addAll(softDeletedProcesses);
            intersectionProcesses.addAll(softDeletedProcesses);
        }

        Set<Process> delProcesses;
        if (Boolean.TRUE.equals(intersection)) {
            delProcesses = intersectionProcesses;
        } else {
            delProcesses = processes;
        }

        // A matched process is deleted only when it is COMPLETED and is not this purge's own
        // process; all others are left untouched.
        for (Process deleteProcess : delProcesses) {
            Long deleteProcessId = deleteProcess.getId();
            String phaseType = deleteProcess.getPhase();
            if (!deleteProcessId.equals(processId) && OrbitProcessPhaseType.COMPLETED.getValue().equals(phaseType)) {
                logger.info("Deleting process : id {} ", deleteProcessId);
                purgeJobService.deleteProcess(deleteProcess);
                logger.info("Process : id {} is deleted ", deleteProcessId);
            }
        }

        Set<Schedule> delSchedules;
        if (Boolean.TRUE.equals(intersection)) {
            delSchedules = intersectionSchedules;
        } else {
            delSchedules = schedules;
        }

        // Schedules in any state other than FINISHED or UNSCHEDULED are kept, even when matched.
        for (Schedule delSchedule : delSchedules) {

            Long deleteScheduleId = delSchedule.getId();

            ScheduleState state = delSchedule.getState();
            if ((ScheduleState.FINISHED.equals(state) || ScheduleState.UNSCHEDULED.equals(state))) {
                logger.info("Deleting schedule : id {} ", deleteScheduleId);
                purgeJobService.deleteSchedule(delSchedule);
                logger.info("schedule : id {} is deleted ", deleteScheduleId);
            }

        }

        logger.info("Cleaning job details");
        // Runs after all process and schedule deletions and before the per-user cleanups.
        purgeJobService.clearJobDetails();

        // Recent items are trimmed only for the listed users, keeping each user's top 20 as
        // returned in the first page of getTopNRecentItemsByUser. For example, a user with 25
        // items has the 20 top ids removed from the full list, and the other 5 are deleted one by
        // one; a user with 20 or fewer items is skipped.
        if (userIds != null) {
            int topN = 20;
            Pageable pageable = PageRequest.of(0, topN);
            for (Iterator<Long> iterator = userIds.iterator(); iterator.hasNext(); ) {
                String tempUserId = "" + iterator.next();
                long userId = Long.parseLong(tempUserId);
                List<Long> purgeRecentItems = recentItemRepository.getAllRecentItemsByUser(userId);
                if (purgeRecentItems != null && purgeRecentItems.size() > topN) {
                    List<Long> topRecentItems = recentItemRepository.getTopNRecentItemsByUser(userId, pageable);
                    // removeAll reports whether anything was removed; if none of the top ids
                    // appear in the full list, nothing is deleted for that user.
                    if (purgeRecentItems.removeAll(topRecentItems)) {
                        for (Iterator<Long> iterator2 = purgeRecentItems.iterator(); iterator2.hasNext(); ) {
                            Long recentItemId = iterator2.next();
                            logger.info("Deleting recentItem : id {} ", recentItemId);
                            recentItemRepository.deleteById(recentItemId);
                            logger.info("RecentItem : id {} is deleted ", recentItemId);
                        }
                    }
                }
            }
        }

        // we will check parameter for delete collaboration
        if (Boolean.TRUE.equals(removeCollab)) {
            // Only threads are purged, limited by tillDate, which may be null, and by the listed
            // users when they are given.
            CollaborationPurgeContext collabPurgeContext = new CollaborationPurgeContext();
            collabPurgeContext.setCollaborationItemTypes(CollaborationItemTypes.THREAD);
            collabPurgeContext.setDate(tillDate);

            if (userIds != null) {
                collabPurgeContext.setUserIds(new HashSet<>(userIds));
            }
            collabPurgeContext.setOwner(user.getLogin());
            try {
                collaborationSupportService.purgeCollaborationThreads(collabPurgeContext);
            } catch (CollaborationSupportException e) {
                // A collaboration failure fails the whole job here, after processes, schedules and
                // recent items are already deleted, and the domain cleanup below does not run.
                throw new JobExecutionException(e);
            }
        }

        logger.info("Removing unused domains of the query based reports");
        logger.info("--------------------------------------------------");

        // Runs on every purge, whatever the parameters; each domain is deleted on its own, and a
        // failure is logged without stopping the loop.
        List<Long> unUsedDomainIds = metaObjectRepository.getUnusedQueryBasedDomains();

        if (CollectionUtils.isNotEmpty(unUsedDomainIds)) {
            for (Long domainId : unUsedDomainIds) {
                try {
                    logger.info("Removing domain=>{}", domainId);
                    metaObjectService.deleteDomain(domainId, true);
                } catch (Exception e) {
                    logger.info("Error when removing domain=>{}", domainId);
                    logger.error("Error when removing unused domain of the query based report. DomainId=>{}", domainId);
                }
            }
        } else {
            logger.info("No unused domains found of the query based reports");
        }

        logger.info("Purge Job is successfully completed");

    }

}
