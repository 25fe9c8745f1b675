package com.mivirel.reporting.event.audit.handler.implementation.jpa;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Stores the audit rows of the JPA audit handler; the archive job reads and removes the old ones.
 */
public interface AuditRepository extends JpaRepository<Audit, Long> {

    List<Audit> findByDateTimeBefore(Date dateTime);
}
