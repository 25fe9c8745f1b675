/*
 * Creates, updates and deletes one JDBC driver definition through JdbcDriverInfoController as the
 * administrator, and checks each step through getAll. The same createOrUpdate call both inserts
 * the new driver and saves the changed URL.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.JdbcDriverInfo;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * B12: a JDBC driver definition is added to the seeded list, changed and deleted.
 */
class JdbcDriverInfoJobsTest extends OrbitApplicationTest {

    @Autowired
    private JdbcDriverInfoController jdbcDriverInfoController;

    @Test
    void addsUpdatesAndDeletesADriver() {
        signInAs(ADMIN);
        // The list must already hold seeded drivers before anything is added.
        assertThat(jdbcDriverInfoController.getAll().getRecords()).isNotEmpty();

        JdbcDriverInfo driver = new JdbcDriverInfo();
        // A random UUID in the database name keeps this row apart from the seeded ones and from
        // rows left by earlier runs.
        driver.setDatabase("B12 " + UUID.randomUUID());
        driver.setDriverClassName("org.h2.Driver");
        driver.setJdbcUrl("jdbc:h2:mem:<db>");
        // The saved record is taken from the result so that its generated id is reused for the
        // update and the delete.
        driver = jdbcDriverInfoController.createOrUpdate(List.of(driver)).getRecords().iterator().next();
        assertThat(driver.getId()).isNotNull();

        driver.setJdbcUrl("jdbc:h2:file:<path>");
        jdbcDriverInfoController.createOrUpdate(List.of(driver));
        Long id = driver.getId();
        // filteredOn by id singles this row out among the seeded ones before its URL is compared.
        assertThat(jdbcDriverInfoController.getAll().getRecords()).filteredOn(d -> id.equals(d.getId()))
                .extracting(JdbcDriverInfo::getJdbcUrl).containsExactly("jdbc:h2:file:<path>");

        jdbcDriverInfoController.delete(List.of(driver));
        assertThat(jdbcDriverInfoController.getAll().getRecords()).noneMatch(d -> id.equals(d.getId()));
    }
}
