/*
 * Repository for preferences whose findAll is overridden to return rows in ascending sequence
 * order.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.report.Preference;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PreferenceRepository extends JpaRepository<Preference, Long> {

    /**
     * The override replaces the inherited unordered findAll for every caller.
     */
    @Query("SELECT p FROM Preference p ORDER BY p.sequence ASC")
    @Override
    List<Preference> findAll();

}
