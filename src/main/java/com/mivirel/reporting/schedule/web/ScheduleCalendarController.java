/*
 * Serves the scheduler calendar screens through Ext Direct, with every call going through
 * ScheduleCalendarService. The store-read methods page through all calendars or only the logged-in
 * user's, or list every calendar as id/name pairs for selection lists. The other methods delete
 * one calendar by ID or save one, passing along a timezone ID resolved from the request. Each
 * method carries a permission check through @PreAuthorize. Paged reads turn the client's 1-based
 * page number into the 0-based index that Spring Data expects.
 */
package com.mivirel.reporting.schedule.web;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.schedule.service.ScheduleCalendarService;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.CalendarTypesDTO;
import com.mivirel.reporting.schedule.vo.ScheduleCalendarDTO;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.OrbitCustomException;
import com.mivirel.reporting.web.controllers.AbstractController;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionSystemException;

@Controller("ScheduleCalendarController")
public class ScheduleCalendarController extends AbstractController {
	private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleCalendarController.class);

	/**
	 * The only collaborator; every read, count, delete and save in this controller goes through
	 * it.
	 */
	@Autowired
	private ScheduleCalendarService scheduleCalendarService;

	


	/**
	 * Returns one page plus the overall count under the keys totalCount and records; page 3 with
	 * limit 25 becomes PageRequest.of(2, 25), covering rows 50 to 74, and a page below 1 or a
	 * limit below 1 makes PageRequest.of throw.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
	public Map<String, Object> getAllScheduleCalendars(ExtDirectStoreReadRequest storeReadRequest) {
		Map<String, Object> allScheduleCalendarsMap = new HashMap<>();
		LOGGER.info("Getting all Schedule calendars");
		int limit = storeReadRequest.getLimit();
		Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
		List<ScheduleCalendarDTO> allScheduleCalendars = scheduleCalendarService.getAllScheduleCalendars(pageable);
		// Counted over all calendars, not just the page, so the client can work out how many pages
		// exist.
		Long totalCount = scheduleCalendarService.getAllScheduleCalendarsCount();
		allScheduleCalendarsMap.put("totalCount", totalCount);
		allScheduleCalendarsMap.put("records", allScheduleCalendars);

		return allScheduleCalendarsMap;
	}
	/**
	 * Guarded by SCHEDULING_OPTIONS rather than MAINTENANCE_SCHEDULER, and calls the service with
	 * a null Pageable instead of a page request.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SCHEDULING_OPTIONS)")
	public ExtDirectStoreResult<CalendarTypesDTO> getAllCalendarTypes() {
		LOGGER.info("Getting all calendar names");
		 List<CalendarTypesDTO> calTypes  = new ArrayList<CalendarTypesDTO>();
		 List<ScheduleCalendarDTO> allScheduleCalendars = scheduleCalendarService.getAllScheduleCalendars(null);
		 
		 // A null or empty list from the service gives an empty store result rather than an error.
		 if(CollectionUtils.isNotEmpty(allScheduleCalendars)) {
			 allScheduleCalendars.forEach(montrCalJtypes ->{
				 CalendarTypesDTO dto = new CalendarTypesDTO();
				 dto.setScheduleCalendarId(montrCalJtypes.getId());
				 dto.setScheduleCalendarName(montrCalJtypes.getName());
				 calTypes.add(dto);
			 } );
		 }
		return new ExtDirectStoreResult<>(calTypes);
	} 

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
	public Map<String, Object> getUserScheduleCalendars(ExtDirectStoreReadRequest storeReadRequest) {
		Map<String, Object> allScheduleCalendarsMap = new HashMap<>();
		LOGGER.info("Getting User Schedules");
		int limit = storeReadRequest.getLimit();
		Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
		// The page and the count are both limited to the logged-in user's ID, so totalCount
		// matches the records this user can page through.
		Long userId = SecurityUtils.loggedInUser().getId();
		List<ScheduleCalendarDTO> allScheduleCalendars = scheduleCalendarService
				.getScheduleCalendarsByUserId(userId, pageable);
		Long totalCount = scheduleCalendarService.getUserScheduleCalendarsCount(userId);
		allScheduleCalendarsMap.put("totalCount", totalCount);
		allScheduleCalendarsMap.put("records", allScheduleCalendars);

		return allScheduleCalendarsMap;
	}

	/**
	 * A null ID returns "failed" without calling the service.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
	public String deleteScheduleCalendar(Long scheduleCalendarId) throws SchedulerException, OrbitCustomException {
		LOGGER.info("Deleting Calender {}", scheduleCalendarId);
		if (scheduleCalendarId == null) {
			LOGGER.error("Delete ScheduleCalendar Action Failed");
			return "failed";
		}
		try {
			scheduleCalendarService.deleteCalendar(scheduleCalendarId);
		}catch(TransactionSystemException e) {
			throw new OrbitCustomException("Calender cannot be removed if it referenced by a Schedule!",e);
		}
		return "success";
	}

	/**
	 * A null DTO returns null without saving.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
	public ScheduleCalendarDTO saveCalendar(ScheduleCalendarDTO calendarDTO, HttpServletRequest request) throws SchedulerException, ParseException {
		LOGGER.info("Saving Calender");
		ScheduleCalendarDTO scheduleCalendarDTO = null;
		if (calendarDTO == null) {
			LOGGER.error("Save ScheduleCalendar Action Failed");
			return null;
		}
		// The request's timezone is converted through SchedulerUtils to a TimeZone and back to its
		// ID before it is passed to the service.
		scheduleCalendarDTO = scheduleCalendarService.saveCalendar(calendarDTO,SchedulerUtils.getTimeZoneFromTimezoneId(getTimezone(request)).getID());
				
		return scheduleCalendarDTO;
	}

}
