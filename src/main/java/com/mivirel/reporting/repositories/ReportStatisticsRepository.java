/*
 * Stores and reads ReportStatistics rows. JPQL queries join each row to the User who ran it and
 * map the result into ReportStatisticsDTO, with count queries for paging, and bulk deletes remove
 * rows by process or by runner.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.ReportStatistics;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.dto.ReportStatisticsDTO;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ReportStatisticsRepository extends JpaRepository<ReportStatistics, Long> {

    /**
     * Paged list of every statistic, newest run first. findCountReportStatisticsRecords gives the
     * matching total, and both leave out rows whose runBy has no User row.
     */
    @Query("select new com.mivirel.reporting.dto.ReportStatisticsDTO(r.id, r.report, r.process, r.executionTime, r.rowsRetrieved, r.errorMessage, u.id, " +
        "u.login, r.runDate, r.outputType, r.reportType, r.component, r.rowsRestricted) " +
            "from ReportStatistics r join User u WHERE r.runBy.id = u.id ORDER BY r.runDate DESC")
    List<ReportStatisticsDTO> findAllStats(Pageable pageable);

    /**
     * Not paged, so it loads every statistic of that user at once.
     * findCountReportStatisticsRecordsById counts the same set.
     */
    @Query("select new com.mivirel.reporting.dto.ReportStatisticsDTO(r.id, r.report, r.process, r.executionTime, r.rowsRetrieved, r.errorMessage, u.id, " +
        "u.login, r.runDate, r.outputType, r.reportType, r.component, r.rowsRestricted) " +
        "from ReportStatistics r join User u WHERE r.runBy.id = u.id AND u.id =?1  ORDER BY r.runDate DESC")
    List<ReportStatisticsDTO> findAllByUser(Long id);

    @Query("SELECT COUNT(r) from ReportStatistics r join User u WHERE r.runBy.id = u.id AND u.id =?1")
    Long findCountReportStatisticsRecordsById(Long userId);

    @Query("SELECT COUNT(r) from ReportStatistics r join User u WHERE r.runBy.id = u.id")
    Long findCountReportStatisticsRecords();

    /**
     * Bulk JPQL delete that runs in the database without loading entities. ReportStatistics
     * already held in the persistence context are therefore left stale, and the call needs an
     * active transaction.
     */
    @Modifying
    @Query("Delete from ReportStatistics r where r.process.id = ?1")
    void deleteByProcessId(Long id);

    /**
     * Removes every statistic tied to any process, keeping only rows with a null process.
     */
    @Modifying
    @Query("Delete from ReportStatistics r where r.process.id IS NOT NULL")
    void deleteByProcessIdNotNull();

    @Modifying
    @Query("Delete from ReportStatistics r where r.runBy.id = ?1")
    void deleteByUserId(Long id);

    List<ReportStatistics> findByCreatedByIn(List<Long> userIds);

    List<ReportStatistics> findByCreatedDateLessThan(Date createdDate);

    List<ReportStatistics> findByCreatedDateBetween(Date from, Date to);

    List<ReportStatistics> findByReport(Report report);

    /**
     * Returns the statistics whose process is one of the given list.
     */
    @Query("select s from ReportStatistics s where s.process in ?1")
    List<ReportStatistics> findAllStatsByProcess(List<Process> processList);
}
