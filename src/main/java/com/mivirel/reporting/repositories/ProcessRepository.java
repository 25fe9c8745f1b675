/*
 * Spring Data JPA access to Process rows. Derived finders look up children of a parent process, or
 * rows by creator, creation date, soft-delete flag or trigger key. The JPQL queries match each
 * process to the User whose id equals its createdBy and build SchedulesDTO or OrbitProcessDetail
 * rows. Paged lists come in pairs with a count query that repeats the same filters without the
 * ordering, so a caller can run both to build a page and its total. If one query of a pair changes
 * its filters, the other must change too, or totals drift from the rows.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.dto.SchedulesDTO;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OrbitProcessDetail;
import com.mivirel.reporting.schedule.vo.ProcessSearchContext;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProcessRepository extends JpaRepository<Process, Long> {

    List<Process> findByParent(Process process);
    List<Process> findByParentAndOutputTypeIsNotNull(Process process);

    /**
     * Returns only the details column of the process with this id, and null when no process has
     * that id.
     */
    @Query("select p.details from Process p where p.id= ?1")
    OrbitProcess getOrbitProcess(Long id);

    List<Process> findByParentAndOutputFilePathIsNotNull(Process parent);

    /**
     * Only top-level processes (no parent) are included, and a null softDelete counts as not
     * deleted. Matching createdBy to a User id drops any process whose creator has no User row.
     * Rows come newest id first.
     */
    @Query("select new com.mivirel.reporting.dto.SchedulesDTO(p, u) from Process p,User u where p.createdBy = u.id " +
        "and p.parent is null " +
        "and (p.softDelete is null or p.softDelete = false) " +
        "and p.jobId= ?1 " +
        "and p.status=?2 " +
        "and p.phase=?3 " +
        "order by p.id desc")
    List<SchedulesDTO> findPreviousSchedulesByMetaobjectId(Long jobId, String status, String phase);

    List<Process> findByCreatedByIn(List<Long> createdBy);

    List<Process> findByCreatedDateLessThan(Date createdDate);

    Process findOneById(Long id);

    List<Process> findByCreatedDateBetween(Date from, Date to);
    List<Process> findBySoftDelete(Boolean softDelete);

    /**
     * Paired with findCountReportDownloadRecordsById, which repeats the same filters. The search
     * term goes to like as given, with no wildcards added, so the caller must supply them: "sales"
     * matches only a description equal to SALES ignoring case, while "%sales%" matches any
     * description containing it. A null term turns the filter off.
     */
    @Query("select new com.mivirel.reporting.schedule.vo.OrbitProcessDetail(p,u) from Process p,User u where p.createdBy = u.id and p.exportJob=1 " +
        "and (p.softDelete is null or p.softDelete = false) " +
        "and p.createdBy= ?1 " +
        "and p.status='SUCCESS' " +
        "and p.phase='COMPLETED' " +
        "and (?2 is null or upper(p.description) like upper(?2)) " +
        "order by p.id desc")
    List<OrbitProcessDetail> findExportProcesses(Long createdBy, String searchTerm, Pageable pageable);

    /**
     * Count half of findExportProcesses, with identical filters and no ordering.
     */
    @Query("select COUNT(p) from Process p,User u where p.createdBy = u.id and p.exportJob=1 " +
        "and (p.softDelete is null or p.softDelete = false) " +
        "and p.createdBy= ?1 " +
        "and p.status='SUCCESS' " +
        "and p.phase='COMPLETED' " +
        "and (?2 is null or upper(p.description) like upper(?2))")
    Long findCountReportDownloadRecordsById(Long userId, String searchTerm);

    /**
     * Derived query on triggerKey, returning a list because several processes can share one key.
     */
    List<Process> findByTriggerKey(String triggerKey);

    /**
     * Each clause is skipped when its context field is null, so an empty context returns every
     * non-deleted top-level process. Name and outputType are upper-cased through the SpEL
     * safe-navigation call and wrapped in %, so name "abc" becomes like %ABC%. A null value there
     * yields null, and the guard skips the clause. Time bounds are strict: startTimeRangeFrom
     * 10:00 excludes a process that started exactly at 10:00. getSearchCount must keep the same
     * clauses.
     */
    @Query("select new com.mivirel.reporting.schedule.vo.OrbitProcessDetail(p,u) from Process p, User u where p.createdBy = u.id " +
        "and p.parent is null " +
        "and (p.softDelete is null or p.softDelete = false)" +
        "and (:#{#searchContext.processId} is null or p.id = :#{#searchContext.processId}) " +
        "and (:#{#searchContext.name} is null or upper(p.description) like %:#{#searchContext.name?.toUpperCase()}%) " +
        "and (:#{#searchContext.jobId} is null or p.job.id = :#{#searchContext.jobId}) " +
        "and (:#{#searchContext.startTimeRangeFrom} is null or p.startTime > :#{#searchContext.startTimeRangeFrom}) " +
        "and (:#{#searchContext.startTimeRangeTo} is null or p.startTime < :#{#searchContext.startTimeRangeTo}) " +
        "and (:#{#searchContext.endTimeRangeFrom} is null or p.endTime > :#{#searchContext.endTimeRangeFrom}) " +
        "and (:#{#searchContext.endTimeRangeTo} is null or p.endTime < :#{#searchContext.endTimeRangeTo}) " +
        "and (:#{#searchContext.phase} is null or p.phase = :#{#searchContext.phase}) " +
        "and (:#{#searchContext.status} is null or p.status = :#{#searchContext.status}) " +
        "and (:#{#searchContext.createdBy} is null or p.createdBy= :#{#searchContext.createdBy}) " +
        "and (:#{#searchContext.notCreatedBy} is null or p.createdBy != :#{#searchContext.notCreatedBy}) " +
        "and (:#{#searchContext.scheduleId} is null or p.schedule.id = :#{#searchContext.scheduleId}) " +
        "and (:#{#searchContext.reportId} is null or p.reportId = :#{#searchContext.reportId}) " +
        "and (:#{#searchContext.metaObjectId} is null or p.jobId = :#{#searchContext.metaObjectId}) " +
        "and (:#{#searchContext.outputType} is null or upper(p.outputType) like %:#{#searchContext.outputType?.toUpperCase()}%) " +
        "and (:#{#searchContext.schedName} is null or p.schedName = :#{#searchContext.schedName}) " +
        "order by p.id desc")
    List<OrbitProcessDetail> search(@Param("searchContext") ProcessSearchContext searchContext, Pageable pageable);

    /**
     * Count half of search, with the same clauses and no ordering, giving the total for paging.
     */
    @Query("select COUNT(p) from Process p, User u where p.createdBy = u.id " +
        "and p.parent is null " +
        "and (p.softDelete is null or p.softDelete = false)" +
        "and (:#{#searchContext.processId} is null or p.id = :#{#searchContext.processId}) " +
        "and (:#{#searchContext.name} is null or upper(p.description) like %:#{#searchContext.name?.toUpperCase()}%) " +
        "and (:#{#searchContext.jobId} is null or p.job.id = :#{#searchContext.jobId}) " +
        "and (:#{#searchContext.startTimeRangeFrom} is null or p.startTime > :#{#searchContext.startTimeRangeFrom}) " +
        "and (:#{#searchContext.startTimeRangeTo} is null or p.startTime < :#{#searchContext.startTimeRangeTo}) " +
        "and (:#{#searchContext.endTimeRangeFrom} is null or p.endTime > :#{#searchContext.endTimeRangeFrom}) " +
        "and (:#{#searchContext.endTimeRangeTo} is null or p.endTime < :#{#searchContext.endTimeRangeTo}) " +
        "and (:#{#searchContext.phase} is null or p.phase = :#{#searchContext.phase}) " +
        "and (:#{#searchContext.status} is null or p.status = :#{#searchContext.status}) " +
        "and (:#{#searchContext.createdBy} is null or p.createdBy= :#{#searchContext.createdBy}) " +
        "and (:#{#searchContext.notCreatedBy} is null or p.createdBy != :#{#searchContext.notCreatedBy}) " +
        "and (:#{#searchContext.scheduleId} is null or p.schedule.id = :#{#searchContext.scheduleId}) " +
        "and (:#{#searchContext.reportId} is null or p.reportId = :#{#searchContext.reportId}) " +
        "and (:#{#searchContext.metaObjectId} is null or p.jobId = :#{#searchContext.metaObjectId}) " +
        "and (:#{#searchContext.outputType} is null or upper(p.outputType) like %:#{#searchContext.outputType?.toUpperCase()}%) " +
        "and (:#{#searchContext.schedName} is null or p.schedName = :#{#searchContext.schedName})")
    Long getSearchCount(@Param("searchContext") ProcessSearchContext searchContext);

    /**
     * Unlike search, this is not limited to top-level processes. It returns the given user's
     * non-deleted processes whose job id is in the list, newest first and bounded by the Pageable.
     */
    @Query("select new com.mivirel.reporting.schedule.vo.OrbitProcessDetail(p,u)" +
        "from Process p," +
        "User u where p.createdBy = u.id and (p.softDelete is null or p.softDelete = false) " +
        "and p.createdBy= ?1 " +
        "and p.job.id in ?2 order by p.id desc")
    List<OrbitProcessDetail> getUserProcessesfromIds(Long userId, List<Long> accessibleReportIds, Pageable pageable);

}
