package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.JdbcDriverInfo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for JDBC driver descriptions, listed in ascending order of database name.
 */
public interface JdbcDriverInfoRepository extends JpaRepository<JdbcDriverInfo, Long> {

    List<JdbcDriverInfo> findAllByOrderByDatabaseAsc();

}
