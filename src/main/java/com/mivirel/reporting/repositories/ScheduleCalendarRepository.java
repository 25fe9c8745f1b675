/*
 * Reads ScheduleCalendar rows by name or by creator. The creator lookup returns a paged DTO list
 * carrying the creator's login, plus a matching count.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.ScheduleCalendar;
import com.mivirel.reporting.schedule.vo.ScheduleCalendarDTO;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ScheduleCalendarRepository extends JpaRepository<ScheduleCalendar, Long>{

    ScheduleCalendar findOneByName(String name);

    /**
     * A null userId turns off the creator filter and lists every calendar, newest first.
     * findScheduleCalendarsByUserIdCount repeats the filter for the total.
     */
    @Query("select new com.mivirel.reporting.schedule.vo.ScheduleCalendarDTO(s, u.login) from ScheduleCalendar s,User u where s.createdBy = u.id and (?1 is null or s.createdBy= ?1) order by s.id desc")
    List<ScheduleCalendarDTO> findScheduleCalendarsByUserId(Long userId, Pageable pageable);

    @Query("select COUNT(s) from ScheduleCalendar s,User u where s.createdBy = u.id and (?1 is null or s.createdBy= ?1)")
    Long findScheduleCalendarsByUserIdCount(Long userId);
}
