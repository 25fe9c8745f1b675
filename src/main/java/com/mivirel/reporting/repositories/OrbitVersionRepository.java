/*
 * Repository of installed version and build records.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.common.OrbitVersion;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface OrbitVersionRepository extends JpaRepository<OrbitVersion, Long> {

    OrbitVersion findOneByOrbitVersionAndOrbitBuild(String version, String build);

    /**
     * Every row tied on the latest install date matches, so a tie makes this single-result query
     * fail.
     */
    @Query("select ov from OrbitVersion ov where ov.dateInstalled = (SELECT max(v.dateInstalled) FROM OrbitVersion v)")
    OrbitVersion getMaxBuild();

    /**
     * Takes only the first row, so ties do not fail.
     */
    OrbitVersion findFirstByOrderByDateInstalledDesc();


}
