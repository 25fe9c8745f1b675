/*
 * Stores schedule calendars in the database and registers them with the Quartz scheduler through
 * SchedulerProxy. Saving builds cron expressions from each schedule in the calendar detail,
 * registers the calendar with the scheduler, then persists it. Deleting goes the same way:
 * scheduler first, then repository. The all-calendar queries reuse the per-user repository queries
 * with a null user id.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.domain.ScheduleCalendar;
import com.mivirel.reporting.repositories.ScheduleCalendarRepository;
import com.mivirel.reporting.schedule.vo.AdvanceCronScheduler;
import com.mivirel.reporting.schedule.vo.CalendarDetail;
import com.mivirel.reporting.schedule.vo.ScheduleCalendarDTO;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.Calendar;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ScheduleCalendarService {

	private final Logger logger = LoggerFactory.getLogger(ScheduleCalendarService.class);
	@Autowired
	private CronExpressionGenerator cronExpressionGenerator;

	@Autowired
	private SchedulerProxy schedulerProxy;
	@Autowired
	private ScheduleCalendarRepository scheduleCalendarRepository;

	public List<ScheduleCalendarDTO> getAllScheduleCalendars(Pageable pageable) {
		return scheduleCalendarRepository.findScheduleCalendarsByUserId(null, pageable);
	}

	public Long getAllScheduleCalendarsCount() {
		return scheduleCalendarRepository.findScheduleCalendarsByUserIdCount(null);

	}

	public List<ScheduleCalendarDTO> getScheduleCalendarsByUserId(Long userId, Pageable pageable) {
		return scheduleCalendarRepository.findScheduleCalendarsByUserId(userId, pageable);
	}

	
	public Long getUserScheduleCalendarsCount(Long userId) {
		return scheduleCalendarRepository.findScheduleCalendarsByUserIdCount(userId);

	}

	
	@Transactional
	public ScheduleCalendarDTO saveCalendar(ScheduleCalendarDTO calendarDTO, String offset) throws SchedulerException,
			ParseException {

		CalendarDetail calendarDetail = calendarDTO.getCalendarDetail();
		ScheduleCalendar calendar = null;
		// Only a positive id loads an existing calendar; null, zero or negative ids create a new
		// one. The name is set only for new calendars, so a save never renames an existing one.
		if (calendarDTO.getId() != null && calendarDTO.getId() > 0){ 
			calendar = scheduleCalendarRepository.getOne(calendarDTO.getId());
		}else{
			// New calendar
			calendar = new ScheduleCalendar();
			calendar.setName(calendarDTO.getName());
		}
		calendar.setDescription(calendarDTO.getDescription());
		calendar.setCalendarDetail(calendarDetail);
		calendar.setTimeOffset(offset);
		// Cron expressions are regenerated on every save from the current schedule list and the
		// given offset.
		calendar.setCronExpression(getCronExpressions(offset, calendarDetail.getCalendarSchedule()));		
		// The DTO is built before the repository save, so its id is copied from the saved entity
		// afterwards. The scheduler registration comes first, and if it throws, the save is not
		// reached.
		ScheduleCalendarDTO scheduleCalendarDTO = new ScheduleCalendarDTO(calendar);
		schedulerProxy.addCalendar(scheduleCalendarDTO);
		// Save calendar in db
		calendar = scheduleCalendarRepository.save(calendar);	
		scheduleCalendarDTO.setId(calendar.getId());
		return scheduleCalendarDTO;
	}

	private List<String> getCronExpressions(String offset, List<AdvanceCronScheduler> calendarSchedule) {
		if (calendarSchedule != null) {				
			List<String> generatedExpressions = new ArrayList<String>();
			for (AdvanceCronScheduler advanceCronScheduler : calendarSchedule) {
				// Each schedule is cloned before preparation, so the start date and "all" flags
				// set on it do not alter the schedules kept in the calendar detail.
				AdvanceCronScheduler advScheduler = SerializationUtils.clone(advanceCronScheduler);				
				prepareScheduleInfoForCalendar(advScheduler);

				generatedExpressions.addAll(cronExpressionGenerator.generateExpression(advScheduler, offset));
				
			}	
			return generatedExpressions;			
		}
		// A null schedule list yields null, not an empty list.
		return null;
	}
	
	private void  prepareScheduleInfoForCalendar(AdvanceCronScheduler advanceCronScheduler){
		// The start date is set to the current time in milliseconds.
		advanceCronScheduler.setStartDate(new Date().getTime());

		// A null or empty seconds, minutes or hours array means every value of that field.
		if (advanceCronScheduler.getSeconds() == null || ArrayUtils.isEmpty(advanceCronScheduler.getSeconds())) {				
			advanceCronScheduler.setAllSeconds(true);				
		}
		if (advanceCronScheduler.getMinutes() == null || ArrayUtils.isEmpty(advanceCronScheduler.getMinutes())) {				
			advanceCronScheduler.setAllMinutes(true);				
		}	
		
		if (advanceCronScheduler.getHours() == null || ArrayUtils.isEmpty(advanceCronScheduler.getHours())) {				
			advanceCronScheduler.setAllHours(true);				
		}			
	}
	
	@Transactional
	public String deleteCalendar(Long calendarId) throws SchedulerException{
		ScheduleCalendar scheduleCalendar = getScheduleCalendar(calendarId);		
		// The calendar is removed from the scheduler by name before the database row is deleted,
		// so a SchedulerException leaves the row in place.
		schedulerProxy.deleteCalendar(scheduleCalendar.getName());
		scheduleCalendarRepository.delete(scheduleCalendar);
		return "success";		
	}

	
	public List<String> getCalendarCron(Long calendarId) {	
		ScheduleCalendar calendar = scheduleCalendarRepository.getOne(calendarId); 
		return calendar.getCronExpression();
	}

	
	public ScheduleCalendar getScheduleCalendar(Long calendarId) {
		return scheduleCalendarRepository.getOne(calendarId);
	}
	

	public ScheduleCalendar getScheduleCalendarByName(String calendarName) {
		return scheduleCalendarRepository.findOneByName(calendarName);
	}	
	
	public ScheduleCalendarDTO getScheduleCalendarDTOByName(String calendarName) {
		return new ScheduleCalendarDTO(getScheduleCalendarByName(calendarName));
	}
	
	public void deleteAllScheduleCalendars(){
		scheduleCalendarRepository.deleteAll();
	}

	public Calendar getCalendarDefnition(String calendarName){
		Calendar calendar = null;
		// Returns null for a null or empty name, and also when the scheduler throws; that error is
		// logged, not rethrown.
		if(StringUtils.isNotEmpty(calendarName)){
			try {
				 calendar = schedulerProxy.getCalendar(calendarName);
			} catch (SchedulerException e) {
				logger.error("Error getting calendar defnition", e);
			}
		}
		return calendar;
	}
}
