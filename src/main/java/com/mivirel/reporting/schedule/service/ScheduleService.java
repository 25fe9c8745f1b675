/*
 * Keeps stored Schedule rows in step with the scheduler triggers reached through schedulerProxy,
 * copying fields both ways between Schedule and TriggerDetail with two private mapping methods.
 * Creation builds a new Schedule from a TriggerDetail. The state updates read the live trigger
 * back and copy it onto the stored row. The id-based pause, resume, cancel, delete and fire-time
 * methods load the schedule, run checkAuthorization, act on the scheduler, then save and register
 * an audit event. The upcoming-event queries search schedules, ask the proxy for each trigger's
 * next fire times, then sort and trim the merged list.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.domain.ScheduleCalendar;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ScheduleAuditTranslator;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.repositories.ScheduleRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessStatusType;
import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.vo.NewScheduleDTO;
import com.mivirel.reporting.schedule.vo.NextSchedule;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleEvent;
import com.mivirel.reporting.schedule.vo.ScheduleSearchDTO;
import com.mivirel.reporting.schedule.vo.TriggerDetail;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleService {

    /**
     * Log templates shared by the pause and resume overloads; SUCCESS is the status string most
     * operations return, while "Failure" is written inline where a schedule id is not found.
     */
    private static final String PAUSING_SCHEDULE = "Pausing schedule... {}";
    private static final String RESUMING_SCHEDULE = "Resuming schedule... {}";
    private static final String SUCCESS = "Success";

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleService.class);

    @Autowired
    private ScheduleRepository scheduleRepository;

    /**
     * Gateway to the scheduler: every trigger read, pause, resume, unschedule and fire-time
     * calculation in this class goes through it with a TriggerDetail or trigger key.
     */
    @Autowired
    private SchedulerProxy schedulerProxy;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ScheduleCalendarService scheduleCalendarService;

    @Autowired
    private ConcurrentJobService concurrentJobService;

    /**
     * Receives the audit builders created for schedule create, delete, cancel, pause and resume.
     */
    @Autowired
    private EventRegister<AuditEvent> auditEventRegister;
    @Autowired
    private SchedulerSearchService schedulerSearchService;

    @Autowired
    private OrbitSchedulerService orbitSchedulerService;


    /**
     * Returns whatever the repository finds for the key; callers treat a null result as having no
     * stored schedule and skip their update.
     */
    public Schedule getScheduleByTrigger(String triggerKey) {
        return scheduleRepository.findByTriggerKey(triggerKey);
    }

    /**
     * Returns null rather than throwing for an unknown id, so the id-based operations below can
     * answer "Failure" or an empty list.
     */
    public Schedule getOne(Long scheduleId) {
        return scheduleRepository.findById(scheduleId).orElse(null);
    }

    /**
     * Copies the trigger fields onto a new Schedule, then hands it to saveSchedule to add job,
     * report and job-data links and persist it.
     */
    @Transactional
    public Schedule createSchedule(TriggerDetail detail, Map<String, Object> jobDataMap, OrbitProcess orbitProcess) {
        LOGGER.info("Saving Schedule...");
        Schedule schedule = getScheduleFromTriggerDetail(detail);
        return saveSchedule(jobDataMap, orbitProcess, schedule);
    }

    /**
     * The job is attached only when the id resolves; otherwise the schedule keeps no job. The
     * audit event is built from the OrbitProcess and registered before the repository save, and
     * the saved entity is returned.
     */
    private Schedule saveSchedule(Map<String, Object> jobDataMap, OrbitProcess orbitProcess, Schedule schedule) {
        ConcurrentJob job = concurrentJobService.findById(orbitProcess.getJobId());
        if (job != null) {
            schedule.setJob(job);
        }
        schedule.setReportId(orbitProcess.getReportId());
        schedule.setMetaObjectId(orbitProcess.getMetaobjectId());
        schedule.setJobDataMap(jobDataMap);


        EventContext eventContext = new ScheduleAuditTranslator(AuditActionType.SCHEDULE,
                "Schedule created", AuditChangeType.CREATE, orbitProcess).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(eventContext);
        auditEventRegister.register(builder);
        return scheduleRepository.save(schedule);
    }

    /**
     * REQUIRES_NEW runs this save in its own transaction, suspending any caller transaction, and
     * marks the schedule EDITED with the edited job data.
     */
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public void updateScheduleforEdit(JobInfo jobInfo, Schedule schedule) {
        schedule.setJobDataMap(jobInfo.getJobDataMap());
        schedule.setState(ScheduleState.EDITED);
        save(schedule);
    }

    /**
     * Rereads the live trigger so next and previous fire times are current, then stamps the
     * requested state on it. If the scheduler throws (for example, the trigger cannot be read),
     * only the state is saved. Returns null when no schedule matches the key.
     */
    public Schedule updateScheduleStateAndTriggerDetail(String triggerKey, ScheduleState state) throws SchedulerException {
        LOGGER.info("updateSchedule, triggerKey => {}, state => {}", triggerKey, state);
        Schedule schedule = getScheduleByTrigger(triggerKey);
        if (schedule != null) {
            try {
                TriggerDetail triggerDetail = schedulerProxy.getTriggerDetail(triggerKey);
                triggerDetail.setState(state);
                return updateScheduleTriggerDetail(schedule, triggerDetail);
            } catch (SchedulerException e) {
                return updateScheduleStatus(schedule, state);
            }
        }
        return null;
    }

    /**
     * Uses the caller's TriggerDetail as is, without rereading it from the scheduler.
     */
    public Schedule updateScheduleStateAndTriggerDetail(TriggerDetail triggerDetail, ScheduleState state) {
        LOGGER.info("updateSchedule, triggerKey => {}, state => {}", triggerDetail.getTriggerKey(), state);
        Schedule schedule = getScheduleByTrigger(triggerDetail.getTriggerKey());
        return updateScheduleStateAndTriggerDetail(triggerDetail, state, schedule);
    }

    /**
     * The detail's own state is overwritten with the requested one before copying, so the saved
     * state is always the argument.
     */
    public Schedule updateScheduleStateAndTriggerDetail(TriggerDetail triggerDetail, ScheduleState state, Schedule schedule) {
        if (schedule != null) {
            triggerDetail.setState(state);
            return updateScheduleTriggerDetail(schedule, triggerDetail);
        }
        return null;
    }

    /**
     * For each default-group trigger that has a stored schedule, the detail is reread
     * individually, so each row gets fresh fire times. A failed reread still saves the new state.
     */
    public void updateScheduleStateForDefaultGroup(ScheduleState state) throws SchedulerException {
        LOGGER.info("updateSchedule for default group, state => {}", state);
        List<TriggerDetail> defaultGroupTriggerDetails = schedulerProxy.getDefaultGroupTriggerDetails();
        for (TriggerDetail triggerDetail : defaultGroupTriggerDetails) {
            String triggerKey = triggerDetail.getTriggerKey();
            Schedule schedule = getScheduleByTrigger(triggerKey);
            if (schedule != null) {
                try {
                    triggerDetail = schedulerProxy.getTriggerDetail(triggerKey);
                    triggerDetail.setState(state);
                    updateScheduleTriggerDetail(schedule, triggerDetail);
                } catch (SchedulerException e) {
                    updateScheduleStatus(schedule,state);
                }
            }
        }
    }
    /**
     * Same per-trigger refresh as the default-group variant, but only over the triggers attached
     * to the given job.
     */
    public void updateScheduleStateForJob(JobInfo jobInfo, ScheduleState state) throws SchedulerException {
        LOGGER.info("updateSchedule for default group, state => {}", state);
        List<TriggerDetail> jobTriggerDetails = schedulerProxy.getJobTriggerDetails(jobInfo);
        for (TriggerDetail triggerDetail : jobTriggerDetails) {
            String triggerKey = triggerDetail.getTriggerKey();
            Schedule schedule = getScheduleByTrigger(triggerKey);
            if (schedule != null) {
                try {
                    triggerDetail = schedulerProxy.getTriggerDetail(triggerKey);
                    triggerDetail.setState(state);
                    updateScheduleTriggerDetail(schedule, triggerDetail);
                } catch (SchedulerException e) {
                    updateScheduleStatus(schedule,state);
                }
            }
        }
    }

    /**
     * Changes only the state column; no scheduler call is made, so the trigger itself is
     * unaffected.
     */
    public Schedule updateScheduleStatus(Schedule schedule, ScheduleState state) {
        schedule.setState(state);
        return scheduleRepository.save(schedule);
    }

    /**
     * getScheduleFromTriggerDetail mutates and returns the same instance, so the returned schedule
     * already carries the copied trigger fields. A null schedule is returned unchanged without
     * saving.
     */
    @Transactional
    private Schedule updateScheduleTriggerDetail(Schedule schedule, TriggerDetail triggerDetail) {
        if (schedule != null) {
            LOGGER.info("Updating schedule id =>{}", schedule.getId());
            Schedule scheduleFromTriggerDetail = getScheduleFromTriggerDetail(schedule, triggerDetail);
            save(scheduleFromTriggerDetail);
        }
        return schedule;
    }

    /**
     * Soft-deletes by id and returns "Success" or "Failure" from the private overload.
     */
    @Transactional
    public String deleteSchedule(Long scheduleId) throws UnAuthorizedOrbitActionException {
        LOGGER.debug("Deleting Schedule...");
        Schedule schedule = getOne(scheduleId);
        return deleteSchedule(schedule);
    }

    /**
     * Authorization runs before the null check, and checkAuthorization ignores null, so an unknown
     * id reaches "Failure" rather than an exception. The trigger is removed and saved as
     * UNSCHEDULED, each child process is deleted, then the row is saved again with the soft-delete
     * flag.
     */
    @Transactional
    private String deleteSchedule(Schedule schedule) throws UnAuthorizedOrbitActionException {

        checkAuthorization(schedule);

        if (schedule != null) {
            unScheduleTrigger(schedule);
            schedule.setSoftDelete(true);
            List<com.mivirel.reporting.domain.Process> processes = schedule.getChildren();
            for (com.mivirel.reporting.domain.Process process : processes) {
                processService.delete(process);
            }

            save(schedule);
            AuditEventBuilder builder = new AuditEventBuilder(AuditActionType.SCHEDULE,AuditChangeType.DELETE,"Schedule deleted");
            builder.setObjectId(schedule.getId());
            builder.setObjectInfo(schedule.getName());

            auditEventRegister.register(builder);

            return SUCCESS;
        }
        return "Failure";
    }

    /**
     * Hard-deletes the row only; no trigger is removed and no audit is written, unlike
     * deleteSchedule.
     */
    public void deleteById(Long scheduleId) {
        scheduleRepository.deleteById(scheduleId);
    }

    /**
     * Pending processes for the trigger are marked CANCELLED before the trigger is removed. The
     * returned string is unScheduleTrigger's result, which is always SUCCESS.
     */
    public String unSchedule(Long scheduleId) throws UnAuthorizedOrbitActionException {
        Schedule schedule = getOne(scheduleId);

        checkAuthorization(schedule);

        if (schedule != null) {
            processService.updateStateForPendingProcess(schedule.getTriggerKey(), OrbitProcessStatusType.CANCELLED);

            String unScheduleTrigger = unScheduleTrigger(schedule);

            AuditEventBuilder builder = new AuditEventBuilder(AuditActionType.SCHEDULE,AuditChangeType.CANCEL,"Schedule cancelled");
            builder.setObjectId(scheduleId);
            builder.setObjectInfo(schedule.getName());

            auditEventRegister.register(builder);

            return unScheduleTrigger;
        }
        return "Failure";
    }

    /**
     * Reports SUCCESS even when no schedule matches the key. Here the trigger is removed before
     * pending processes are cancelled, and no authorization check or audit happens.
     */
    public String unSchedule(String triggerKey) {
        LOGGER.debug("UnScheduling Schedule...");
        Schedule schedule = getScheduleByTrigger(triggerKey);
        if (schedule != null) {
            unScheduleTrigger(schedule);
            processService.updateStateForPendingProcess(triggerKey, OrbitProcessStatusType.CANCELLED);
        }
        return SUCCESS;
    }
    
    /**
     * Leaves the trigger in place and only marks its pending processes MODIFIED, so a following
     * reschedule can reuse the same trigger key.
     */
    public String unScheduleForUpdate(String triggerKey) {
        LOGGER.debug("Updating existing schedule...");
        Schedule schedule = getScheduleByTrigger(triggerKey);
        if (schedule != null) {
            processService.updateStateForPendingProcess(triggerKey, OrbitProcessStatusType.MODIFIED);
        }
        return SUCCESS;
    }

    /**
     * The proxy works on TriggerDetail, so one is rebuilt from the stored row. Next fire time is
     * cleared so the stored schedule shows no upcoming run, and the row is saved as UNSCHEDULED.
     */
    private String unScheduleTrigger(Schedule schedule) {
        LOGGER.info("Unscheduling trigger... {}", schedule.getTriggerKey());
        TriggerDetail triggerDetail = getTriggerDetailFromSchedule(schedule);
        schedulerProxy.unScheduleTrigger(triggerDetail);
        schedule.setNextFireTime(null);
        updateScheduleStatus(schedule, ScheduleState.UNSCHEDULED);

        return SUCCESS;
    }

    /**
     * Loads both sides by id and links them; neither lookup result is checked for null.
     */
    public void addChild(Long scheduleId, Long processId) {
        Schedule schedule = getOne(scheduleId);
        com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
        addChild(schedule, process);
    }

    /**
     * Sets both ends of the parent-child link and saves the process before the schedule, so each
     * side is persisted with a reference to the other.
     */
    public void addChild(Schedule schedule, com.mivirel.reporting.domain.Process process) {
        LOGGER.info("Adding child to schedule {} , process {}", schedule.getId(), process.getId());
        schedule.addChild(process);
        process.setSchedule(schedule);
        processService.saveOrbitProcess(process);
        save(schedule);
    }

    /**
     * Copies every trigger field onto the given schedule, with one exception: state is only
     * replaced when the detail carries one, so a detail with null state keeps the stored state.
     * The calendar entity is looked up by name on every copy.
     */
    private Schedule getScheduleFromTriggerDetail(Schedule schedule,TriggerDetail detail){
        LOGGER.info("Building Schedule from TriggerDetail...");

        schedule.setName(detail.getDescription());
        schedule.setTriggerKey(detail.getTriggerKey());
        schedule.setJobKey(detail.getJobKey());
        schedule.setNextFireTime(detail.getNextFireTime());
        schedule.setPrevFireTime(detail.getPrevFireTime());
        schedule.setFinalFireTime(detail.getFinalFireTime());
        schedule.setStartTime(detail.getStartTime());
        schedule.setEndTime(detail.getEndTime());
        schedule.setCronExpression(detail.getCronExpression());
        schedule.setTimeZone(detail.getTimeZone());
        schedule.setPriority(detail.getPriority());
        if(detail.getState()!=null)
        schedule.setState(detail.getState());
        schedule.setCalendar(scheduleCalendarService.getScheduleCalendarByName(detail.getCalendarName()));
        schedule.setMissFirePolicyType(detail.getMissFirePolicyType());
        schedule.setTriggerType(detail.getTriggerType());
        schedule.setDates(detail.getDates());
        schedule.setRepeatInterval(detail.getRepeatInterval());
        schedule.setRepeatCount(detail.getRepeatCount());
        schedule.setIntervalUnit(detail.getIntervalUnit());
        schedule.setSchedName(detail.getSchedName());
        return schedule;
    }


    /**
     * Trigger type falls back to CRON when the stored schedule has none, and calendar name is null
     * when no calendar is linked. Name and description are not copied into the detail.
     */
    private TriggerDetail getTriggerDetailFromSchedule(Schedule schedule) {
        TriggerType triggerType = schedule.getTriggerType();
        TriggerDetail detail = new TriggerDetail(triggerType != null ? triggerType : TriggerType.CRON);
        LOGGER.info("Building TriggerDetail from Schedule...");

        detail.setTriggerKey(schedule.getTriggerKey());
        detail.setJobKey(schedule.getJobKey());
        detail.setNextFireTime(schedule.getNextFireTime());
        detail.setPrevFireTime(schedule.getPrevFireTime());
        detail.setFinalFireTime(schedule.getFinalFireTime());
        detail.setStartTime(schedule.getStartTime());
        detail.setEndTime(schedule.getEndTime());
        detail.setCronExpression(schedule.getCronExpression());
        detail.setTimeZone(schedule.getTimeZone());
        detail.setPriority(schedule.getPriority());
        detail.setState(schedule.getState());
        detail.setCalendarName((schedule.getCalendar()!=null)?schedule.getCalendar().getName():null);
        detail.setMissFirePolicyType(schedule.getMissFirePolicyType());
        detail.setDates(schedule.getDates());
        detail.setRepeatInterval(schedule.getRepeatInterval());
        detail.setRepeatCount(schedule.getRepeatCount());
        detail.setIntervalUnit(schedule.getIntervalUnit());
        detail.setSchedName(schedule.getSchedName());

        return detail;
    }

    /**
     * Public entry for mapping a detail into a new, unsaved Schedule.
     */
    public Schedule getScheduleFromTriggerDetail(TriggerDetail detail) {
        return getScheduleFromTriggerDetail(new Schedule(),detail);
    }

    /**
     * Pauses without an authorization check or audit event; the id-based overload adds both.
     */
    public String pauseSchedule(Schedule schedule){
        LOGGER.info(PAUSING_SCHEDULE, schedule.getTriggerKey());
        TriggerDetail triggerDetail = getTriggerDetailFromSchedule(schedule);
        return pauseSchedule(triggerDetail);
    }

    private String pauseSchedule(TriggerDetail triggerDetail){
        LOGGER.info(PAUSING_SCHEDULE, triggerDetail.getTriggerKey());
        schedulerProxy.pauseTrigger(triggerDetail);
        return SUCCESS;
    }

    /**
     * A missing id returns "Failure" before authorization. The audit event is registered before
     * the trigger is paused, so it is recorded even if the pause call throws.
     */
    public String pauseSchedule(Long scheduleId) throws UnAuthorizedOrbitActionException {
        LOGGER.info(PAUSING_SCHEDULE, scheduleId);
        Schedule schedule = getOne(scheduleId);
        if (schedule == null) {
            return "Failure";
        }

        checkAuthorization(schedule);

        AuditEventBuilder builder = new AuditEventBuilder(AuditActionType.SCHEDULE,AuditChangeType.PAUSE,"Schedule paused");
        builder.setObjectId(scheduleId);
        builder.setObjectInfo(schedule.getName());

        auditEventRegister.register(builder);
        return pauseSchedule(schedule);
    }

    /**
     * Rebuilds the TriggerDetail from the stored row, as the proxy expects one.
     */
    private String resumeSchedule(Schedule schedule) {
        LOGGER.info(RESUMING_SCHEDULE, schedule.getTriggerKey());
        TriggerDetail triggerDetail = getTriggerDetailFromSchedule(schedule);
        return resumeSchedule(triggerDetail);
    }

    private String resumeSchedule(TriggerDetail triggerDetail) {
        schedulerProxy.resumeTrigger(triggerDetail);
        return SUCCESS;
    }

    /**
     * Unlike pause, the trigger is resumed before the audit event is registered. The result of
     * resumeSchedule is ignored and SUCCESS is returned.
     */
    public String resumeSchedule(Long scheduleId) throws UnAuthorizedOrbitActionException {
        LOGGER.info(RESUMING_SCHEDULE, scheduleId);
        Schedule schedule = getOne(scheduleId);
        if (schedule == null) {
            return "Failure";
        }

        checkAuthorization(schedule);

        resumeSchedule(schedule);

        AuditEventBuilder builder = new AuditEventBuilder(AuditActionType.SCHEDULE,AuditChangeType.RESUME,"Schedule resumed");
        builder.setObjectId(scheduleId);
        builder.setObjectInfo(schedule.getName());

        auditEventRegister.register(builder);

        return SUCCESS;

    }

    /**
     * Records which process the schedule will run next and saves immediately.
     */
    public void setNextProcessId(Schedule schedule, Long nextRunProcessId) {
        LOGGER.info("setting next process id {} for scheudle {} ", nextRunProcessId, schedule.getTriggerKey());
        schedule.setNextProcessId(nextRunProcessId);
        save(schedule);
    }

    /**
     * Replaces the linked calendar entity and saves; the scheduler's trigger is not updated here.
     */
    @Transactional
    public void updateScheduleCalendar(Schedule schedule,ScheduleCalendar calendar)
    {
        LOGGER.info("setting calendar for schedule id {} with calendar {} ", schedule.getName(), calendar.getName());
        schedule.setCalendar(calendar);
        save(schedule);

    }

    /**
     * Single persistence path used by most updates; the saved entity returned by the repository is
     * discarded, so callers keep using their own instance.
     */
    public void save(Schedule schedule) {
        LOGGER.debug("saving schedule");
        scheduleRepository.save(schedule);
    }

    /**
     * Removes every row through the repository; scheduler triggers are not touched.
     */
    public void deleteAllSchedules() {
        LOGGER.debug("deleting all schedules");
        scheduleRepository.deleteAll();
    }
    
    /**
     * Limits the search to schedules whose owner is the logged-in user's id as text, then
     * collapses the events to one entry per schedule.
     */
    public List<NextSchedule> getUpComingUserSchedules(int noOfEvents, Date startDate, Date endDate) throws ParseException, SchedulerException{
        LOGGER.info("getting upcomming user schedules, noOfEvent: {}, startDate {}, endDate {}", noOfEvents, startDate, endDate);

        ScheduleSearchDTO scheduleSearchDTO = new ScheduleSearchDTO();
        scheduleSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());

        List<ScheduleEvent> scheduleEvents = getScheduleEvents(noOfEvents, startDate, endDate, scheduleSearchDTO);
        return getNestScheduleDetails(scheduleEvents);
    }
    

    /**
     * The search DTO is left with no owner set, unlike the user variant.
     */
    public List<NextSchedule> getUpComingAllSchedules(int noOfEvents, Date startDate, Date endDate) throws ParseException, SchedulerException{
        LOGGER.info("getting upcomming all schedules, noOfEvent: {}, startDate {}, endDate {}", noOfEvents, startDate, endDate);
        
        List<ScheduleEvent> scheduleEvents = getScheduleEvents(noOfEvents, startDate, endDate, new ScheduleSearchDTO());
        return getNestScheduleDetails(scheduleEvents);
    }


	/**
	 * Keeps the first event seen for each schedule id. Since the input is already sorted and
	 * trimmed, the output follows that order. For example, events A, B, A give [A, B]. The map is
	 * used only for its keys.
	 */
	private List<NextSchedule> getNestScheduleDetails(List<ScheduleEvent> scheduleEvents) {
		List<NextSchedule> nextSchedules = new ArrayList<>();
        Map<Long, ScheduleEvent> schedulesMap = new HashMap<>();
        for(ScheduleEvent scheduleEvent:scheduleEvents) {
        	if(!schedulesMap.containsKey(scheduleEvent.getSchedule().getId())) {
        		nextSchedules.add(new NextSchedule(scheduleEvent.getSchedule().getId(), scheduleEvent.getSchedule().getName()));
        		schedulesMap.put(scheduleEvent.getSchedule().getId(), scheduleEvent);
        	}
        }
		return nextSchedules;
	}
	
	/**
	 * Returns the raw, trimmed event list for the logged-in user's schedules without collapsing
	 * per schedule.
	 */
	public List<ScheduleEvent> getUpComingUserEvents(int noOfEvents, Date startDate, Date endDate) throws ParseException, SchedulerException {
		LOGGER.info("getting upcomming user events, noOfEvent: {}, startDate {}, endDate {}", noOfEvents, startDate, endDate);
		ScheduleSearchDTO scheduleSearchDTO = new ScheduleSearchDTO();
		scheduleSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
		return getScheduleEvents(noOfEvents, startDate, endDate, scheduleSearchDTO);
	}
	
	public List<ScheduleEvent> getUpComingAllEvents(int noOfEvents, Date startDate, Date endDate) throws ParseException, SchedulerException {
		LOGGER.info("getting upcomming all events, noOfEvent: {}, startDate {}, endDate {}", noOfEvents, startDate, endDate);
		return getScheduleEvents(noOfEvents, startDate, endDate, new ScheduleSearchDTO());
	}
    
    /**
     * Each matching schedule is asked for up to noOfEvents fire times, all are merged, sorted by
     * ScheduleEvent's natural ordering, and only the first noOfEvents are kept. For example, three
     * schedules and noOfEvents 5 collect up to 15 events and return 5.
     */
    private List<ScheduleEvent> getScheduleEvents(int noOfEvents, Date startDate, Date endDate, ScheduleSearchDTO scheduleSearchDTO)
			throws ParseException, SchedulerException {
		List<NewScheduleDTO> schedules = schedulerSearchService.scheduleSearch(scheduleSearchDTO,null);
        List<ScheduleEvent> scheduleEvents = new ArrayList<>();
        for(NewScheduleDTO schedule:schedules) {
        	List<Long> fireEvents = getFireEvents(noOfEvents, startDate, endDate, schedule.getTriggerKey(), schedule.getSchedName());
        	for(Long eventTime: fireEvents) {
        		ScheduleEvent event = new ScheduleEvent(eventTime, schedule);
        		scheduleEvents.add(event);
        	}
        }
        Collections.sort(scheduleEvents);
        return scheduleEvents.stream().limit(noOfEvents).collect(Collectors.toList());
	}

    /**
     * Authorization runs before the null check, so an unknown id yields an empty list. A start
     * time in the past is replaced by now, so only future fires are listed. After computing, the
     * stored row is refreshed from the live trigger.
     */
    public List<Long> getFireEvents(Long scheduleId, int noOfEvents) throws SchedulerException, UnAuthorizedOrbitActionException {
        LOGGER.info("getting upcomming schedule events, scheduleId {}, noOfEvent: {}", scheduleId, noOfEvents);
        Schedule schedule  = getOne(scheduleId);

        checkAuthorization(schedule);

        List<Long> fireEvents = new ArrayList<>();
		if(schedule!=null) {
			Date startTime = schedule.getStartTime();
		  	if(startTime.getTime() < new Date().getTime()) {
		  		LOGGER.debug("start time is older than current time, so using current time as start time for getting next fires of schedule");
		  		startTime = new Date();
		  	}
			fireEvents =  getFireEvents(noOfEvents, startTime, schedule.getEndTime(), schedule.getTriggerKey(), schedule.getSchedName());
			//update later trigger detail with next fire after computing events
			updateScheduleTriggerDetail(schedule, schedulerProxy.getTriggerDetail(schedule.getTriggerKey()));
		}
		return fireEvents;
    }

	/**
	 * The schedule's schedName is passed as the scheduler instance to query.
	 */
	private List<Long> getFireEvents(int noOfEvents, Date startDate, Date endDate, String triggerKey, String instanceName) throws SchedulerException {
		return schedulerProxy.getNextFireEvents(noOfEvents, startDate, endDate, triggerKey, instanceName);
	}
	
	
	/**
	 * For each trigger of the old instance that has a stored schedule, the OrbitProcess kept under
	 * "orbitProcess" in the job data is pointed at the new instance name and rescheduled under the
	 * same trigger key, collecting the returned ids. The old instance's scheduler objects are only
	 * migrated and cleared after every trigger has been rescheduled.
	 */
	@Transactional
	public List<Long> migrateAllSchedules(String oldInstanceName, String newInstanceName) {
			LOGGER.info("Entered into migrateAllSchedules() {}", oldInstanceName);
			List<Long> scheduleIds = new ArrayList<>();
			List<String> triggersOfInstance = schedulerProxy.getTriggersOfInstance(oldInstanceName);
			for(String triggerkey:triggersOfInstance) {
				Schedule schedule = getScheduleByTrigger(triggerkey);
				if(schedule != null) {
					OrbitProcess orbitProcess = (OrbitProcess) schedule.getJobDataMap().get("orbitProcess");
	                orbitProcess.getScheduleInfo().setScheduleName(newInstanceName);
	                scheduleIds.addAll(orbitSchedulerService.scheduleJob(orbitProcess, schedule.getTriggerKey()));
				}
			}
			
			schedulerProxy.migrateAndClearQuartzObjects(oldInstanceName, newInstanceName);
			
			return scheduleIds;

		
	}
	
    /**
     * Changes only the stored instance name; the trigger is not moved.
     */
    public void updateSchedulerInstanceName(Schedule schedule,String schedName)
    {
    	LOGGER.info("setting schedName for schedule {} with schedName {} ", schedule.getName(), schedName);
    	schedule.setSchedName(schedName);
        save(schedule);

    }


    /**
     * Throws only when the permission map holds an explicit FALSE for
     * ALLPROCESSESACCESS_PROCESSES, the schedule exists, and its creator differs from the
     * logged-in user. A missing or TRUE permission, or a null schedule, passes. The ids are
     * compared with longValue, so equal Long values match even when they are different objects.
     */
    public void checkAuthorization(Schedule schedule) throws UnAuthorizedOrbitActionException {
        if(Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("ALLPROCESSESACCESS_PROCESSES"))
                && schedule != null
                && (schedule.getCreatedBy().longValue() != SecurityUtils.loggedInUser().getId().longValue())){
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED:ALLPROCESSESACCESS_PROCESSES");
        }
    }
}
