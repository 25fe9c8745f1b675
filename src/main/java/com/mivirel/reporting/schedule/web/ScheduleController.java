/*
 * Serves schedule data and actions to an Ext Direct client. It runs paged searches through
 * SchedulerSearchService, pauses, resumes, deletes and unschedules schedules, counts a schedule's
 * processes, builds a ScheduleDTO, lists time zones, updates schedules and lists fire events. The
 * paged store-read methods return a map holding totalCount and records. In each of them the search
 * and the count use the same search DTO, so the total matches the filter behind the page. Methods
 * acting on one loaded schedule pass it to scheduleService.checkAuthorization before going
 * further, on top of the @PreAuthorize permission checks on most methods.
 */
package com.mivirel.reporting.schedule.web;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.schedule.service.OrbitSchedulerService;
import com.mivirel.reporting.schedule.service.ScheduleService;
import com.mivirel.reporting.schedule.service.SchedulerSearchService;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.NewScheduleDTO;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ProcessSearchDTO;
import com.mivirel.reporting.schedule.vo.ScheduleDTO;
import com.mivirel.reporting.schedule.vo.ScheduleEvent;
import com.mivirel.reporting.schedule.vo.ScheduleSearchDTO;
import com.mivirel.reporting.schedule.vo.TimeZoneDTO;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.OrbitCustomException;
import com.mivirel.reporting.web.controllers.AbstractController;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;

/**
 * The Class ScheduleController.
 */
@Controller("ScheduleController")
public class ScheduleController extends AbstractController {

	/**
	 * Store-read parameter key for the meta object filter; its value is cast to Integer when read.
	 */
	private static final String META_OBJECT_ID = "metaObjectId";

	/**
	 * Store-read parameter key for the report filter; its value is cast to String and parsed as a
	 * long.
	 */
	private static final String REPORT_ID = "reportId";

	/**
	 * Response key for the list of rows in the maps returned by the store-read methods.
	 */
	private static final String RECORDS = "records";

	/**
	 * Response key for the total number of matches across all pages, not just the rows in records.
	 */
	private static final String TOTAL_COUNT = "totalCount";

	private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleController.class);

	@Autowired
	private ScheduleService scheduleService;

	@Autowired
	private ConcurrentJobService concurrentJobService;

	@Autowired
	private OrbitSchedulerService orbitSchedulerService;

	@Autowired
	private SchedulerSearchService schedulerSearchService;

	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * Gets the schedules of all users.
	 * 
	 * @param storeReadRequest
	 *            the store read request
	 * @return all users schedules
	 * @throws ParseException
	 *             the parse exception
	 */
	@ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)"
			+ " AND hasAuthority(T(OrbitMenuPermissionConstants).ALLPROCESSESACCESS_PROCESSES)")
	public Map<String, Object> getAllSchedules(ExtDirectStoreReadRequest storeReadRequest) throws ParseException {
		Map<String, Object> allSchedulesMap = new HashMap<>();
		LOGGER.info("Getting all Schedules");
		int limit = storeReadRequest.getLimit();
		// Ext Direct pages start at 1 while PageRequest.of is zero-based, so page 1 with limit 25
		// becomes page index 0 covering rows 0 to 24. Spring rejects a negative page index or a
		// size below 1 with IllegalArgumentException, so page 0 or limit 0 fails here.
		Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
		// An empty ScheduleSearchDTO sets no filter, so every schedule is eligible. The count
		// below uses a second empty DTO, so totalCount covers all schedules and not just this
		// page.
		List<NewScheduleDTO> allSchedules = schedulerSearchService.scheduleSearch(new ScheduleSearchDTO(), pageable);
		Long totalCount = schedulerSearchService.getCount(new ScheduleSearchDTO());
		allSchedulesMap.put(TOTAL_COUNT, totalCount);
		allSchedulesMap.put(RECORDS, allSchedules);
		return allSchedulesMap;
	}

	/**
	 * Gets the schedules of user.
	 * 
	 * @param storeReadRequest
	 *            the store read request
	 * @return all user schedules
	 * @throws ParseException
	 *             the parse exception
	 */
	@ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
	public Map<String, Object> getUserSchedules(ExtDirectStoreReadRequest storeReadRequest) throws ParseException {
		Map<String, Object> userSchedulesMap = new HashMap<>();
		LOGGER.info("Getting User Schedules");
		int limit = storeReadRequest.getLimit();
		Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
		ScheduleSearchDTO scheduleSearchDTO = new ScheduleSearchDTO();
		// Setting the owner to the caller's id as a string limits both the page and the count to
		// the caller's own schedules.
		scheduleSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
		List<NewScheduleDTO> userSchedules = schedulerSearchService.scheduleSearch(scheduleSearchDTO, pageable);
		Long totalCount = schedulerSearchService.getCount(scheduleSearchDTO);
		userSchedulesMap.put(TOTAL_COUNT, totalCount);
		userSchedulesMap.put(RECORDS, userSchedules);
		return userSchedulesMap;
	}

	/**
	 * Search schedules.
	 * 
	 * @param storeReadRequest
	 *            the store read request
	 * @return the searched schedules
	 * @throws ParseException
	 *             the parse exception
	 */
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	@ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
	public Map<String, Object> getSearchedSchedules(ExtDirectStoreReadRequest storeReadRequest) throws ParseException {
		LOGGER.info("Schedule search started...");
		Map<String, Object> searchedSchedulesMap = new HashMap<>();
		ScheduleSearchDTO scheduleSearchDTO = null;
		// When the client sends no schedulesSearchDTO parameter, the method returns an empty map
		// with neither totalCount nor records.
		if (storeReadRequest.getParams().get("schedulesSearchDTO") != null) {
			scheduleSearchDTO = objectMapper.convertValue(storeReadRequest.getParams().get("schedulesSearchDTO"),
					ScheduleSearchDTO.class);
			int limit = storeReadRequest.getLimit();
			Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
			// If the permission map holds FALSE for ALLPROCESSESACCESS_PROCESSES, the owner from
			// the client's search DTO is replaced with the caller's id before the search and the
			// count run.
			if (Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("ALLPROCESSESACCESS_PROCESSES"))) {
				LOGGER.debug("User dosenot have all process permission defaulting owner to logged in user");
				scheduleSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
			}
			List<NewScheduleDTO> scheduleList = schedulerSearchService.scheduleSearch(scheduleSearchDTO, pageable);
			Long totalCount = schedulerSearchService.getCount(scheduleSearchDTO);
			searchedSchedulesMap.put(TOTAL_COUNT, totalCount);
			searchedSchedulesMap.put(RECORDS, scheduleList);
		}
		return searchedSchedulesMap;
	}

	/**
	 * Gets the report schedules of user.
	 * 
	 * @param storeReadRequest
	 *            the store read request
	 * @return the report schedules of user
	 * @throws ParseException
	 *             the parse exception
	 */
	@ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
	public Map<String, Object> getMetaObjectSchedulesOfUser(ExtDirectStoreReadRequest storeReadRequest)
			throws ParseException {
		Map<String, Object> userSchedulesMap = new HashMap<>();
		int limit = storeReadRequest.getLimit();
		Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
		LOGGER.info("Getting Report Schedules of user");
		ScheduleSearchDTO scheduleSearchDTO = new ScheduleSearchDTO();
		// The owner filter always applies here; the report and meta object filters below only
		// narrow it further when their parameters are present and non-null.
		scheduleSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
		if (storeReadRequest.getParams().containsKey(REPORT_ID)
				&& storeReadRequest.getParams().get(REPORT_ID) != null) {
			// The report id must arrive as a String, for example "42" becomes 42L. A value of any
			// other type throws ClassCastException, and a non-numeric string throws
			// NumberFormatException.
			Long reportId = Long.parseLong((String) storeReadRequest.getParams().get(REPORT_ID));
			LOGGER.info("Getting Report based schedules of current user {}", reportId);
			scheduleSearchDTO.setReportId(reportId);
		}
		if (storeReadRequest.getParams().containsKey(META_OBJECT_ID)
				&& storeReadRequest.getParams().get(META_OBJECT_ID) != null) {
			// The meta object id must arrive as an Integer, which is widened to Long. A value of
			// any other type throws ClassCastException.
			Long metaObjectId = Long.valueOf((Integer) storeReadRequest.getParams().get(META_OBJECT_ID));
			LOGGER.info("Getting Object based schedules of current user {}", metaObjectId);
			scheduleSearchDTO.setMetaObjectId(metaObjectId);
		}
		List<NewScheduleDTO> userSchedules = schedulerSearchService.scheduleSearch(scheduleSearchDTO, pageable);
		Long totalCount = schedulerSearchService.getCount(scheduleSearchDTO);
		userSchedulesMap.put(TOTAL_COUNT, totalCount);
		userSchedulesMap.put(RECORDS, userSchedules);
		return userSchedulesMap;
	}

	/**
	 * Pause schedule.
	 * 
	 * @param scheduleId
	 *            the schedule id
	 * @return the paused schedule
	 * @throws UnAuthorizedOrbitActionException
	 *             the un authorized orbit action exception
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public NewScheduleDTO pauseSchedule(Long scheduleId) throws UnAuthorizedOrbitActionException {
		LOGGER.info("Pausing a schedule {}", scheduleId);
		// The service reports the outcome as a string. Any result other than exactly "Success"
		// sends null to the client. On success the schedule is reloaded, so the returned DTO shows
		// its state after the pause.
		if (!"Success".equals(scheduleService.pauseSchedule(scheduleId))) {
			return null;
		}
		return new NewScheduleDTO(scheduleService.getOne(scheduleId));
	}

	/**
	 * Resume a paused schedule .
	 * 
	 * @param scheduleId
	 *            the schedule id to resume
	 * @return the resumed schedule
	 * @throws UnAuthorizedOrbitActionException
	 *             the un authorized orbit action exception
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public NewScheduleDTO resumeSchedule(Long scheduleId) throws UnAuthorizedOrbitActionException {
		LOGGER.info("Resuming a schedule {}", scheduleId);
		// As with pausing, only a "Success" result leads to reloading the schedule and returning
		// its current state; anything else returns null.
		if (!"Success".equals(scheduleService.resumeSchedule(scheduleId))) {
			return null;
		}
		return new NewScheduleDTO(scheduleService.getOne(scheduleId));
	}

	/**
	 * Delete schedule.
	 * 
	 * @param scheduleId
	 *            the schedule id
	 * @return the string
	 * @throws UnAuthorizedOrbitActionException
	 *             the un authorized orbit action exception
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public String deleteSchedule(Long scheduleId) throws UnAuthorizedOrbitActionException {
		LOGGER.info("Deleting a schedule {}", scheduleId);
		// A null id returns "failed" without calling the service. Otherwise the service's own
		// result string is passed back unchanged.
		if (scheduleId == null) {
			LOGGER.error("Delete Schedule Action Failed");
			return "failed";
		}
		return scheduleService.deleteSchedule(scheduleId);
	}

	/**
	 * Un schedule.
	 * 
	 * @param scheduleId
	 *            the schedule id
	 * @return the string
	 * @throws UnAuthorizedOrbitActionException
	 *             the un authorized orbit action exception
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public String unSchedule(Long scheduleId) throws UnAuthorizedOrbitActionException {
		LOGGER.info("Unscheduling a schedule {}", scheduleId);
		// A null id returns "failed" without reaching the service. Otherwise the string from
		// scheduleService.unSchedule is returned as is.
		if (scheduleId == null) {
			LOGGER.error("UnSchedule Action Failed");
			return "failed";
		}
		return scheduleService.unSchedule(scheduleId);
	}

	/**
	 * Gets the schedule process count.
	 * 
	 * @param scheduleId
	 *            the schedule id
	 * @return the process count
	 * @throws UnAuthorizedOrbitActionException
	 *             the un authorized orbit action exception
	 * @throws ParseException
	 *             the parse exception
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public Long getProcessCount(Long scheduleId) throws UnAuthorizedOrbitActionException, ParseException {
		LOGGER.info("Getting Process count, for schedule {}", scheduleId);
		// The schedule is loaded and authorized first, so the count runs only for a schedule the
		// caller passed the check for.
		Schedule schedule = scheduleService.getOne(scheduleId);
		scheduleService.checkAuthorization(schedule);
		ProcessSearchDTO processSearchDTO = new ProcessSearchDTO();
		processSearchDTO.setScheduleId(scheduleId);
		// The count goes through the ProcessSearchDTO overload of getCount, filtered only by this
		// schedule id.
		return schedulerSearchService.getCount(processSearchDTO);
	}

	/**
	 * Gets the Schedule Dto object.
	 * 
	 * @param scheduleId
	 *            the schedule id
	 * @return ScheduleDto Object
	 * @throws UnAuthorizedOrbitActionException
	 *             the un authorized orbit action exception
	 */
	@ExtDirectMethod
	public ScheduleDTO getScheduleDTO(Long scheduleId) throws UnAuthorizedOrbitActionException {
		LOGGER.info("Getting Schedule DTO, for schedule {}", scheduleId);
		Schedule schedule = scheduleService.getOne(scheduleId);
		scheduleService.checkAuthorization(schedule);
		// The process definition is read from the schedule's job data map under the key
		// "orbitProcess" and cast to OrbitProcess.
		OrbitProcess orbitProcess = (OrbitProcess) schedule.getJobDataMap().get("orbitProcess");
		ScheduleDTO scheduleDTO = new ScheduleDTO();
		scheduleDTO.setProcess(orbitProcess);
		// The job linked to the schedule takes precedence. Without one, the job is looked up from
		// the process's job class. If that lookup also finds nothing, the DTO's job x-type and job
		// type stay unset.
		if (schedule.getJob() != null) {
			scheduleDTO.setJobXType(schedule.getJob().getJobXtype());
			scheduleDTO.setJobtype(schedule.getJob().getJobType());
		} else {
			ConcurrentJob job = concurrentJobService.getJobFromJobClass(orbitProcess.getJobClass());
			if (job != null) {
				scheduleDTO.setJobXType(job.getJobXtype());
				scheduleDTO.setJobtype(job.getJobType());
			}
		}
		return scheduleDTO;
	}

	/**
	 * Gets the time zones.
	 * 
	 * @param storeReadRequest
	 *            the store read request
	 * @return all time zones
	 */
	@ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SCHEDULING_OPTIONS)")
	public Map<String, Object> getTimeZones(ExtDirectStoreReadRequest storeReadRequest) {
		Map<String, Object> timeZonesMap = new HashMap<>();
		boolean sortByRegion = true;
		// LinkedHashMap keeps insertion order, so the order produced by the sorted stream carries
		// through to the TimeZoneDTO list.
		Map<String, String> sortedMap = new LinkedHashMap<>();
		Map<String, String> allZoneIdsAndItsOffSet = getAllZoneIdsAndItsOffSet();
		List<TimeZoneDTO> timeZones = new ArrayList<>();
		if (sortByRegion) {
			LOGGER.info("Getting all timezones in sorted by region order");
			// Sorting by key orders entries by zone id string, for example "Africa/Abidjan" before
			// "America/New_York" before "Europe/Paris".
			allZoneIdsAndItsOffSet.entrySet().stream().sorted(Map.Entry.comparingByKey())
					.forEachOrdered(e -> sortedMap.put(e.getKey(), e.getValue()));
		} else {
			LOGGER.info("Getting all timezones in sorted by offset order");
			allZoneIdsAndItsOffSet.entrySet().stream().sorted(Map.Entry.<String, String>comparingByValue().reversed())
					.forEachOrdered(e -> sortedMap.put(e.getKey(), e.getValue()));
		}
		// Each entry becomes one DTO: the zone id goes in timeZoneId and the label with its offset
		// goes in timeZoneName.
		sortedMap.forEach((id, value) -> {
			TimeZoneDTO timeZone = new TimeZoneDTO();
			timeZone.setTimeZoneId(id);
			timeZone.setTimeZoneName(value);
			timeZones.add(timeZone);
		});
		// Every available zone is returned in one response, and the request's page and limit are
		// not applied, so totalCount equals the size of the list.
		Long totalCount = (long) timeZones.size();
		timeZonesMap.put(TOTAL_COUNT, totalCount);
		timeZonesMap.put(RECORDS, timeZones);
		return timeZonesMap;
	}

	/**
	 * Builds a map from each zone id known to the JVM to a display label of the form "id
	 * (UTC+hh:mm)". Each call builds the map again, so the offsets reflect the moment of the call.
	 */
	private static Map<String, String> getAllZoneIdsAndItsOffSet() {
		LOGGER.debug("Generating all timezones");
		Map<String, String> result = new HashMap<>();
		// A single current local date-time is used for every zone, so each zone shows its offset
		// at that moment. A zone with daylight saving therefore shows its summer or winter offset
		// depending on when this runs, for example Europe/London shows +01:00 in summer and +00:00
		// in winter.
		LocalDateTime localDateTime = LocalDateTime.now();
		for (String zoneId : ZoneId.getAvailableZoneIds()) {
			ZoneId id = ZoneId.of(zoneId);
			// LocalDateTime -> ZonedDateTime for the ZoneId
			ZonedDateTime zonedDateTime = localDateTime.atZone(id);
			ZoneOffset zoneOffset = zonedDateTime.getOffset();
			// ZoneOffset uses the id "Z" for a zero offset. Replacing it gives labels such as
			// "Etc/UTC (UTC+00:00)", which match the "+hh:mm" form of other zones like
			// "Asia/Kolkata (UTC+05:30)".
			String offset = zoneOffset.getId().replace("Z", "+00:00");
			result.put(id.toString(), id.toString() + " (UTC" + offset + ")");
		}
		return result;
	}

	/**
	 * Update schedule.
	 * 
	 * @param scheduleId
	 *            the schedule id
	 * @param orbitProcess
	 *            the process definition
	 * @param request
	 *            the request
	 * @return next fire time list
	 * @throws OrbitCustomException
	 *             the orbit custom exception
	 * @throws UnAuthorizedOrbitActionException
	 *             the un authorized orbit action exception
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public List<Long> updateSchedule(Long scheduleId, OrbitProcess orbitProcess, HttpServletRequest request)
			throws OrbitCustomException, UnAuthorizedOrbitActionException {
		LOGGER.info("Updating schedule for id : {}", scheduleId);
		Schedule schedule = scheduleService.getOne(scheduleId);
		// When no schedule is found for the id, control falls through to the IllegalStateException
		// at the end instead of updating anything.
		if (schedule != null) {
			scheduleService.checkAuthorization(schedule);
			Long userId = SecurityUtils.loggedInUser().getId();
			Long tenantId = SecurityUtils.loggedInUser().getTenant().getId();
			// The user and tenant ids always come from the logged-in user, which overwrites any
			// values the client placed in the process.
			orbitProcess.setUserId(userId);
			orbitProcess.setTenantId(tenantId);
			// Without an explicit offset, the request's timezone is resolved through getTimezone
			// and SchedulerUtils, and the resulting TimeZone's id is stored as the offset.
			if (orbitProcess.getOffset() == null) {
				String timeZone = SchedulerUtils.getTimeZoneFromTimezoneId(getTimezone(request)).getID();
				LOGGER.debug("Offset was empty, taking user timezone to update schedule, user timezone {}", timeZone);
				orbitProcess.setOffset(timeZone);
			}
			ConcurrentJob job = null;
			// Without a job id, the job is looked up by job class, and its id is written back into
			// the process when one is found. With a job id, the job is loaded by that id instead.
			if (orbitProcess.getJobId() == null) {
				job = concurrentJobService.getJobFromJobClass(orbitProcess.getJobClass());
				if (job != null) {
					orbitProcess.setJobId(job.getId());
				}
			} else {
				job = concurrentJobService.findById(orbitProcess.getJobId());
			}
			if (job != null) {
				// A paused job stops the update with OrbitCustomException before the scheduler
				// service is called. A null job, or one whose pause flag is not TRUE, lets the
				// update go ahead.
				if (Boolean.TRUE.equals(job.getIsPaused())) {
					throw new OrbitCustomException("Job is paused.");
				}
			}
			// The list returned by orbitSchedulerService.updateSchedule is handed straight back to
			// the client.
			return orbitSchedulerService.updateSchedule(schedule, orbitProcess);
		}
		throw new IllegalStateException("Could not find schedule to update!");
	}

	/**
	 * Gets the next fire events.
	 * 
	 * @param scheduleId
	 *            the schedule id
	 * @param noOfEvents
	 *            the no of events
	 * @return next fire events
	 * @throws SchedulerException
	 *             the scheduler exception
	 * @throws UnAuthorizedOrbitActionException
	 *             the un authorized orbit action exception
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public List<Long> getNextFireEvents(Long scheduleId, int noOfEvents)
			throws SchedulerException, UnAuthorizedOrbitActionException {
		LOGGER.info("Getting next {} fire events for schedule id : {}", noOfEvents, scheduleId);
		// Both the schedule id and the requested number of events are passed unchanged to the
		// schedule service, which builds the list.
		return scheduleService.getFireEvents(scheduleId, noOfEvents);
	}

	/**
	 * Gets the all upcoming events for date range.
	 * 
	 * @param storeReadRequest
	 *            the store read request
	 * @return all up coming events
	 * @throws ParseException
	 *             the parse exception
	 * @throws SchedulerException
	 *             the scheduler exception
	 */
	@ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)"
			+ " AND hasAuthority(T(OrbitMenuPermissionConstants).ALLPROCESSESACCESS_PROCESSES)")
	public Map<String, Object> getUpComingAllEvents(ExtDirectStoreReadRequest storeReadRequest)
			throws ParseException, SchedulerException {
		LOGGER.info("Getting All users upcoming scheudles");
		Map<String, Object> allFireTimeEvents = new HashMap<>();
		// noOfEvents must arrive as an Integer, and startDate and endDate as Long epoch
		// milliseconds. A missing date fails when it is unboxed for the Date constructor.
		Integer noOfEvents = (Integer) storeReadRequest.getParams().get("noOfEvents");
		Date startDate = new Date((Long) storeReadRequest.getParams().get("startDate"));
		Date endDate = new Date((Long) storeReadRequest.getParams().get("endDate"));
		LOGGER.info("noOfEvents : {}", noOfEvents);
		LOGGER.info("startDate : {}", startDate);
		LOGGER.info("endDate : {}", endDate);
		List<ScheduleEvent> allEvents = scheduleService.getUpComingAllEvents(noOfEvents, startDate, endDate);
		// The response holds only the records entry, with no totalCount, since the event list is
		// not paged here.
		allFireTimeEvents.put("records", allEvents);
		return allFireTimeEvents;
	}

	/**
	 * Gets the upcoming events for logged in user.
	 * 
	 * @param storeReadRequest
	 *            the store read request
	 * @return current users all up coming events
	 * @throws ParseException
	 *             the parse exception
	 * @throws SchedulerException
	 *             the scheduler exception
	 */
	@ExtDirectMethod(value = ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public Map<String, Object> getUpComingUserEvents(ExtDirectStoreReadRequest storeReadRequest)
			throws ParseException, SchedulerException {
		LOGGER.info("Getting users upcoming scheudles");
		Map<String, Object> allUserFireTimeEvents = new HashMap<>();
		// The parameters are read the same way as for all users: an Integer event count and Long
		// millisecond dates, turned into Date values.
		Integer noOfEvents = (Integer) storeReadRequest.getParams().get("noOfEvents");
		Date startDate = new Date((Long) storeReadRequest.getParams().get("startDate"));
		Date endDate = new Date((Long) storeReadRequest.getParams().get("endDate"));
		LOGGER.info("noOfEvents : {}", noOfEvents);
		LOGGER.info("startDate : {}", startDate);
		LOGGER.info("endDate : {}", endDate);
		// The only difference from the all-users variant is the service method called; no owner
		// filter is set in this controller.
		List<ScheduleEvent> allUserEvents = scheduleService.getUpComingUserEvents(noOfEvents, startDate, endDate);
		allUserFireTimeEvents.put(RECORDS, allUserEvents);
		return allUserFireTimeEvents;
	}
}
