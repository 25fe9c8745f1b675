/*
 * Persists a schedule calendar as a JPA entity in table orb_schedule_calendar, with the audit
 * fields of AbstractAuditingEntity. The class only holds state. Each getter returns its field and
 * each setter replaces it without checks, so the only limits on the values come from the column
 * mappings.
 */
package com.mivirel.reporting.domain;

import com.mivirel.reporting.schedule.vo.CalendarDetail;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A holiday or business calendar that schedules can use. The Quartz calendar of the same name is
 * built from the excluded dates of calendarDetail and from cronExpression, the expressions
 * generated from its schedules for the calendar's time offset.
 */
@Entity
@Table(name = "orb_schedule_calendar")
public class ScheduleCalendar extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is null until the entity is persisted. The AUTO strategy leaves the choice of
	 * generator to the JPA provider.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "name", length = 100, nullable = false)
	private String name;

	@Column(name = "description", length = 2000)
	private String description;

	@Column(name = "calendar_detail")
	private CalendarDetail calendarDetail;

	@Column(name = "time_offset", length = 50)
	private String timeOffset;

	/**
	 * This is also a single column, not a collection table. The setter keeps the passed list
	 * itself, so later changes to that list show through the entity.
	 */
	@Column(name = "cron_expression")
	private List<String> cronExpression;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CalendarDetail getCalendarDetail() {
		return calendarDetail;
	}

	public void setCalendarDetail(CalendarDetail calendarDetail) {
		this.calendarDetail = calendarDetail;
	}

	public String getTimeOffset() {
		return timeOffset;
	}

	public void setTimeOffset(String timeOffset) {
		this.timeOffset = timeOffset;
	}

	public List<String> getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(List<String> cronExpression) {
		this.cronExpression = cronExpression;
	}
}
