/*
 * Checks that a calendar trigger built from an explicit list of run dates skips the dates a Quartz
 * holiday calendar excludes. The calendar is built by SchedulerUtils from a schedule calendar DTO
 * and reaches the CalendarTriggerBuilder through a mocked ScheduleCalendarService set into a
 * private field. The same fire times are checked twice: once through the builder's own listing and
 * once through Quartz's computation on the built trigger.
 */
package com.mivirel.reporting.schedule.trigger;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.service.ScheduleCalendarService;
import com.mivirel.reporting.schedule.trigger.builder.CalendarTriggerBuilder;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.CalendarDate;
import com.mivirel.reporting.schedule.vo.CalendarDetail;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleCalendarDTO;

import java.time.Month;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.quartz.Calendar;
import org.quartz.TriggerUtils;
import org.quartz.spi.OperableTrigger;
import org.springframework.test.util.ReflectionTestUtils;

class OrbitCalendarTriggerTest {

	/**
	 * Epoch milliseconds for 09:30 UTC on a day of March 2099, matching the run dates. The distant
	 * year keeps every date after the start date, which is set to now.
	 */
	private static long at(int day) {
		return ZonedDateTime.of(2099, 3, day, 9, 30, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	@Test
	void firesOnTheCalendarDatesAndSkipsTheHolidays() throws Exception {
		// Four run dates in a schedule; the schedule calendar makes 2 March a holiday.
		List<OrbitCalendarDate> dates = new ArrayList<>();
		// The days go in out of order while the expected times come out ascending, so the list
		// order does not decide the fire order.
		for (int day : new int[] { 4, 1, 3, 2 }) {
			dates.add(new OrbitCalendarDate(2099, Month.MARCH, day, 9, 30, 0));
		}
		CalendarDate holiday = new CalendarDate();
		holiday.setYear(2099);
		holiday.setMonth(3);
		holiday.setDay(2);
		holiday.setHoliday(true);
		CalendarDetail detail = new CalendarDetail();
		detail.setCalendarDates(Arrays.asList(holiday));
		ScheduleCalendarDTO holidays = new ScheduleCalendarDTO();
		holidays.setName("holidays");
		// The UTC offset matches the process offset, so the holiday covers the same day as the
		// 09:30 UTC run on 2 March.
		holidays.setTimeOffset("UTC");
		holidays.setCalendarDetail(detail);
		Calendar calendar = SchedulerUtils.buildCalendar(holidays);

		OrbitProcess process = new OrbitProcess();
		process.setOffset("UTC");
		CronExpressionDefinition definition = new CronExpressionDefinition();
		definition.setDates(dates);
		definition.setStartDate(new Date().getTime());
		JobInfo jobInfo = new JobInfo(null, "job", "job", process, "com.mivirel.reporting.job.ReportRunJob");
		jobInfo.setCronExpDef(definition);
		jobInfo.setCalendarName("holidays");

		CalendarTriggerBuilder builder = new CalendarTriggerBuilder();
		ScheduleCalendarService calendarService = mock(ScheduleCalendarService.class);
		when(calendarService.getCalendarDefnition("holidays")).thenReturn(calendar);
		// The builder takes the calendar from this service, which is set by reflection into its
		// private field.
		ReflectionTestUtils.setField(builder, "scheduleCalendarService", calendarService);

		// Asking for up to 10 times gives only three, 1, 3 and 4 March, because 2 March is
		// excluded.
		assertThat(builder.getExecutionTimes(jobInfo, 10)).containsExactly(at(1), at(3), at(4));

		// The same through Quartz's own fire-time computation of the trigger.
		OperableTrigger trigger = (OperableTrigger) builder.buildTrigger(jobInfo);
		List<Long> quartzTimes = TriggerUtils.computeFireTimes(trigger, calendar, 10).stream().map(Date::getTime)
				.collect(Collectors.toList());
		assertThat(quartzTimes).containsExactly(at(1), at(3), at(4));
		// After 3 March the next fire is 4 March, which is also the final fire, since no later
		// date exists.
		assertThat(trigger.getFireTimeAfter(new Date(at(3)))).isEqualTo(new Date(at(4)));
		assertThat(trigger.getFinalFireTime()).isEqualTo(new Date(at(4)));
	}
}
