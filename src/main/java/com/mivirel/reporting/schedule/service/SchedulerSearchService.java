/*
 * Turns schedule and process search forms into search contexts and hands them to the matching
 * repository, either for one page of results or for the total match count. Each public method
 * calls the private builder for its type. That builder copies the plain filter fields, parses the
 * date-range and owner filters through Util, and turns the owner sentinel into a not-created-by
 * filter for the logged-in user. Because search and count share one builder per type, a given DTO
 * yields a count over exactly the filters used for the paged rows. Parse failures from the filter
 * strings reach the caller as ParseException.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.repositories.ProcessRepository;
import com.mivirel.reporting.repositories.ScheduleRepository;
import com.mivirel.reporting.schedule.vo.NewScheduleDTO;
import com.mivirel.reporting.schedule.vo.OrbitProcessDetail;
import com.mivirel.reporting.schedule.vo.ProcessSearchContext;
import com.mivirel.reporting.schedule.vo.ProcessSearchDTO;
import com.mivirel.reporting.schedule.vo.ScheduleSearchContext;
import com.mivirel.reporting.schedule.vo.ScheduleSearchDTO;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.util.Util;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * For performing the search for schedule and process
 */

@Service
public class SchedulerSearchService {
	final private Logger logger = LoggerFactory.getLogger(SchedulerSearchService.class);

	/**
	 * Both repositories come from Spring field injection and are used only for the final search
	 * and count queries; the service keeps no other state between calls.
	 */
	@Autowired
	private ScheduleRepository scheduleRepository;

	@Autowired
	private ProcessRepository processRepository;

	/**
	 * @param scheduleSearchDTO
	 * @param pageable
	 * @return List<NewScheduleDTO>
	 * @throws ParseException
	 */
	public List<NewScheduleDTO> scheduleSearch(ScheduleSearchDTO scheduleSearchDTO, Pageable pageable)
			throws ParseException {
		logger.info("Started schedule search");
		// The context carries only the filters; pageable goes straight to the repository, so page
		// size and offset never affect how the filters are built.
		ScheduleSearchContext searchContext = buildScheduleSearchContextFromDTO(scheduleSearchDTO);
		logger.debug("Schedule search context was built {}", searchContext);
		return scheduleRepository.search(searchContext, pageable);
	}

	/**
	 * @param processSearchDTO
	 * @param pageable
	 * @return List<OrbitProcessDetail>
	 * @throws ParseException
	 */
	public List<OrbitProcessDetail> processSearch(ProcessSearchDTO processSearchDTO, Pageable pageable)
			throws ParseException {
		logger.info("Started process search");
		ProcessSearchContext searchContext = buildProcessSearchContextFromDTO(processSearchDTO);
		logger.debug("Process search context was built {}", searchContext);
		return processRepository.search(searchContext, pageable);
	}

	/**
	 * @param scheduleSearchDTO
	 * @return Long
	 * @throws ParseException
	 */
	public Long getCount(ScheduleSearchDTO scheduleSearchDTO) throws ParseException {
		// Built the same way as in scheduleSearch but with no pageable, so the count covers every
		// matching schedule and can serve as the total when paging those results.
		ScheduleSearchContext searchContext = buildScheduleSearchContextFromDTO(scheduleSearchDTO);
		logger.trace("Schedule search context for getting count(paging) was built {}", searchContext);
		return scheduleRepository.getSearchCount(searchContext);
	}

	/**
	 * @param processSearchDTO
	 * @return Long
	 * @throws ParseException
	 */
	public Long getCount(ProcessSearchDTO processSearchDTO) throws ParseException {
		// Same filters as processSearch and no paging, so this gives the total number of matching
		// processes.
		ProcessSearchContext searchContext = buildProcessSearchContextFromDTO(processSearchDTO);
		logger.trace("Process search context for getting count(paging) was built {}", searchContext);
		return processRepository.getSearchCount(searchContext);
	}

	/**
	 * Copies the schedule filters into a ScheduleSearchContext and adds the owner and date-range
	 * filters only when their parsed values are non-null, so empty form fields add no conditions.
	 */
	private ScheduleSearchContext buildScheduleSearchContextFromDTO(ScheduleSearchDTO scheduleSearchDTO)
			throws ParseException {
		logger.info("Building Schedule search context");
		logger.trace("ScheduleSearchDTO : {}", scheduleSearchDTO);
		// A null result leaves that range off the context; otherwise index 0 becomes the lower
		// bound and index 1 the upper, so a non-null array must hold at least two entries.
		Date startTimes[] = Util.getDatesfromUISearchFormat(scheduleSearchDTO.getStartTime());
		Date endTimes[] = Util.getDatesfromUISearchFormat(scheduleSearchDTO.getEndTime());
		Date nextFireTimes[] = Util.getDatesfromUISearchFormat(scheduleSearchDTO.getNextFireTime());
		// A null owner id means no owner filter at all: neither createdBy nor notCreatedBy is set.
		Long ownerId = Util.getOwnerIdfromUISearchFormat(scheduleSearchDTO.getOwner());

		ScheduleSearchContext.ScheduleSearchContextBuilder builder = new ScheduleSearchContext.ScheduleSearchContextBuilder()
				.setId(scheduleSearchDTO.getId()).setScheduleName(scheduleSearchDTO.getName())
				.setJobId(scheduleSearchDTO.getJobId()).setState(scheduleSearchDTO.getState())
				.setScheduleCalendarId(scheduleSearchDTO.getScheduleCalendarId())
				.setReportId(scheduleSearchDTO.getReportId()).setMetaObjectId(scheduleSearchDTO.getMetaObjectId())
				.setTimeZone(scheduleSearchDTO.getTimeZone()).setPriority(scheduleSearchDTO.getPriority())
				.setMissFirePolicyType(scheduleSearchDTO.getMissFirePolicyType())
				.setSchedName(scheduleSearchDTO.getSchedName());
		// -1000 selects everything not created by the logged-in user
		if (ownerId != null) {
			// Because -1000 is an int literal, ownerId is unboxed and compared by value; any other
			// id, such as 42, becomes a createdBy filter of 42.
			if (ownerId != -1000) {
				builder.setCreatedBy((ownerId).longValue());
			} else {
				// The result of loggedInUser() is dereferenced, so this branch needs it to return
				// a user.
				builder.setNotCreatedBy(SecurityUtils.loggedInUser().getId());
			}
		}
		if (startTimes != null) {
			builder.setStartTimeRangeFrom(startTimes[0]).setStartTimeRangeTo(startTimes[1]);
		}
		if (endTimes != null) {
			builder.setEndTimeRangeFrom(endTimes[0]).setEndTimeRangeTo(endTimes[1]);
		}
		if (nextFireTimes != null) {
			builder.setNextFireRangeFrom(nextFireTimes[0]).setNextFireRangeTo(nextFireTimes[1]);
		}
		return builder.build();
	}

	/**
	 * Follows the same steps as the schedule builder with the process filters; processes have only
	 * start and end ranges and no next-fire range.
	 */
	private ProcessSearchContext buildProcessSearchContextFromDTO(ProcessSearchDTO processSearchDTO)
			throws ParseException {
		logger.info("Building Process search context");
		logger.trace("ProcessSearchDTO : {}", processSearchDTO);
		Date startTimes[] = Util.getDatesfromUISearchFormat(processSearchDTO.getStartTime());
		Date endTimes[] = Util.getDatesfromUISearchFormat(processSearchDTO.getEndTime());
		Long ownerId = Util.getOwnerIdfromUISearchFormat(processSearchDTO.getOwner());

		ProcessSearchContext.ProcessSearchContextBuilder builder = new ProcessSearchContext.ProcessSearchContextBuilder()
				.setProcessId(processSearchDTO.getProcessId())
				.setName(processSearchDTO.getName())
				.setJobId(processSearchDTO.getJobId())
				.setPhase(processSearchDTO.getPhase())
				.setStatus(processSearchDTO.getStatus())
				.setScheduleId(processSearchDTO.getScheduleId())
				.setOutputType(processSearchDTO.getOutputType())
				.setReportId(processSearchDTO.getReportId())
				.setMetaObjectId(processSearchDTO.getMetaObjectId());

		// -1000 selects everything not created by the logged-in user
		if (ownerId != null) {
			// Handles the -1000 sentinel and compares by value, the same as the schedule builder.
			if (ownerId != -1000) {
				builder.setCreatedBy((ownerId).longValue());
			} else {
				builder.setNotCreatedBy(SecurityUtils.loggedInUser().getId());
			}
		}
		if (startTimes != null) {
			builder.setStartTimeRangeFrom(startTimes[0]).setStartTimeRangeTo(startTimes[1]);
		}
		if (endTimes != null) {
			builder.setEndTimeRangeFrom(endTimes[0]).setEndTimeRangeTo(endTimes[1]);
		}
		return builder.build();
	}
}
