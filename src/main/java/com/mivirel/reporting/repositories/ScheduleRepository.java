/*
 * Spring Data JPA access to Schedule rows. Derived finders select by creation date, creator,
 * soft-delete flag or trigger key, and a pair of JPQL queries searches non-deleted schedules with
 * a ScheduleSearchContext. search returns a page of NewScheduleDTO, each carrying the creator's
 * login from the matching User, and getSearchCount returns the total for the same filters. The two
 * must keep identical clauses, or page counts disagree with the rows.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.schedule.vo.NewScheduleDTO;
import com.mivirel.reporting.schedule.vo.ScheduleSearchContext;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ScheduleRepository extends JpaRepository<Schedule, Long> {

    /**
     * Returns schedules created strictly before the given date.
     */
    List<Schedule> findByCreatedDateLessThan(Date createdDate);

    List<Schedule> findByCreatedByIn(List<Long> createdBy);

    List<Schedule> findByCreatedDateBetween(Date from, Date to);

    /**
     * Matches the flag exactly, so passing false skips rows whose softDelete is null, unlike the
     * search queries, which treat null as not deleted.
     */
    List<Schedule> findBySoftDelete(Boolean softDelete);

    /**
     * Single-result lookup: Spring Data returns null when no schedule has the key and throws when
     * more than one has it.
     */
    Schedule findByTriggerKey(String key);

    /**
     * Each clause is skipped when its context field is null. An empty context therefore lists all
     * non-deleted schedules whose creator has a User row, newest id first. scheduleName is
     * upper-cased and wrapped in %, so "daily" matches a schedule named "My Daily Run". A null
     * name yields null through the safe-navigation call, and the clause drops out. All range
     * bounds are strict: nextFireRangeFrom 08:00 excludes a schedule due exactly at 08:00.
     */
    @Query("select new com.mivirel.reporting.schedule.vo.NewScheduleDTO(s, u.login) from Schedule s,User u where s.createdBy = u.id " +
        "and (s.softDelete is null or s.softDelete = false)" +
        "and (:#{#searchContext.id} is null or s.id = :#{#searchContext.id}) " +
        "and (:#{#searchContext.scheduleName} is null or upper(s.name) like %:#{#searchContext.scheduleName?.toUpperCase()}%) " +
        "and (:#{#searchContext.jobId} is null or s.job.id = :#{#searchContext.jobId}) " +
        "and (:#{#searchContext.state} is null or s.state = :#{#searchContext.state}) " +
        "and (:#{#searchContext.startTimeRangeFrom} is null or s.startTime > :#{#searchContext.startTimeRangeFrom}) " +
        "and (:#{#searchContext.startTimeRangeTo} is null or s.startTime < :#{#searchContext.startTimeRangeTo}) " +
        "and (:#{#searchContext.endTimeRangeFrom} is null or s.endTime > :#{#searchContext.endTimeRangeFrom}) " +
        "and (:#{#searchContext.endTimeRangeTo} is null or s.endTime < :#{#searchContext.endTimeRangeTo}) " +
        "and (:#{#searchContext.createdBy} is null or s.createdBy= :#{#searchContext.createdBy}) " +
        "and (:#{#searchContext.notCreatedBy} is null or s.createdBy != :#{#searchContext.notCreatedBy}) " +
        "and (:#{#searchContext.nextFireRangeFrom} is null or s.nextFireTime > :#{#searchContext.nextFireRangeFrom}) " +
        "and (:#{#searchContext.nextFireRangeTo} is null or s.nextFireTime < :#{#searchContext.nextFireRangeTo}) " +
        "and (:#{#searchContext.scheduleCalendarId} is null or s.calendar.id = :#{#searchContext.scheduleCalendarId}) " +
        "and (:#{#searchContext.reportId} is null or s.reportId = :#{#searchContext.reportId}) " +
        "and (:#{#searchContext.metaObjectId} is null or s.metaObjectId = :#{#searchContext.metaObjectId}) " +
        "and (:#{#searchContext.timeZone} is null or s.timeZone = :#{#searchContext.timeZone}) " +
        "and (:#{#searchContext.priority} is null or s.priority = :#{#searchContext.priority}) " +
        "and (:#{#searchContext.missFirePolicyType} is null or s.missFirePolicyType = :#{#searchContext.missFirePolicyType}) " +
        "and (:#{#searchContext.schedName} is null or s.schedName = :#{#searchContext.schedName}) " +
        "order by s.id desc")
    List<NewScheduleDTO> search(@Param("searchContext") ScheduleSearchContext searchContext, Pageable pageable);

    /**
     * Count half of search, with the same clauses and no ordering.
     */
    @Query("select COUNT(s) from Schedule s,User u where s.createdBy = u.id " +
        "and (s.softDelete is null or s.softDelete = false)" +
        "and (:#{#searchContext.id} is null or s.id = :#{#searchContext.id}) " +
        "and (:#{#searchContext.scheduleName} is null or upper(s.name) like %:#{#searchContext.scheduleName?.toUpperCase()}%) " +
        "and (:#{#searchContext.jobId} is null or s.job.id = :#{#searchContext.jobId}) " +
        "and (:#{#searchContext.state} is null or s.state = :#{#searchContext.state}) " +
        "and (:#{#searchContext.startTimeRangeFrom} is null or s.startTime > :#{#searchContext.startTimeRangeFrom}) " +
        "and (:#{#searchContext.startTimeRangeTo} is null or s.startTime < :#{#searchContext.startTimeRangeTo}) " +
        "and (:#{#searchContext.endTimeRangeFrom} is null or s.endTime > :#{#searchContext.endTimeRangeFrom}) " +
        "and (:#{#searchContext.endTimeRangeTo} is null or s.endTime < :#{#searchContext.endTimeRangeTo}) " +
        "and (:#{#searchContext.createdBy} is null or s.createdBy= :#{#searchContext.createdBy}) " +
        "and (:#{#searchContext.notCreatedBy} is null or s.createdBy != :#{#searchContext.notCreatedBy}) " +
        "and (:#{#searchContext.nextFireRangeFrom} is null or s.nextFireTime > :#{#searchContext.nextFireRangeFrom}) " +
        "and (:#{#searchContext.nextFireRangeTo} is null or s.nextFireTime < :#{#searchContext.nextFireRangeTo}) " +
        "and (:#{#searchContext.scheduleCalendarId} is null or s.calendar.id = :#{#searchContext.scheduleCalendarId}) " +
        "and (:#{#searchContext.reportId} is null or s.reportId = :#{#searchContext.reportId}) " +
        "and (:#{#searchContext.metaObjectId} is null or s.metaObjectId = :#{#searchContext.metaObjectId}) " +
        "and (:#{#searchContext.timeZone} is null or s.timeZone = :#{#searchContext.timeZone}) " +
        "and (:#{#searchContext.priority} is null or s.priority = :#{#searchContext.priority}) " +
        "and (:#{#searchContext.missFirePolicyType} is null or s.missFirePolicyType = :#{#searchContext.missFirePolicyType}) " +
        "and (:#{#searchContext.schedName} is null or s.schedName = :#{#searchContext.schedName}) ")
    Long getSearchCount(@Param("searchContext") ScheduleSearchContext searchContext);
}
