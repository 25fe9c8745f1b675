/*
 * Repository for dataset refresh history entries, read back by producing process or summarised per
 * domain.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.DatasetRefreshHistory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DatasetRefreshHistoryRepository extends JpaRepository<DatasetRefreshHistory, Long> {

    /**
     * Entries for one process, in id order.
     */
    @Query("select h from DatasetRefreshHistory h where h.process.id= ?1 order by h.id")
    List<DatasetRefreshHistory> findByProcess(Long processId);

    /**
     * Highest process id recorded for the domain, or null when the domain has no history.
     */
    @Query("select max(b.process.id) from DatasetRefreshHistory b where b.domain.id=?1")
    Long getLastBuildProcessId(Long domainId);

}
