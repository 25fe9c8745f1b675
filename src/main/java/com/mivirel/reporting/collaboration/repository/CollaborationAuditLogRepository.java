/*
 * Spring Data repository for audit log entries keyed by Long, adding nothing beyond the inherited
 * CRUD, paging and Specification methods.
 */
package com.mivirel.reporting.collaboration.repository;

import com.mivirel.reporting.collaboration.entity.CollaborationAuditLog;

import org.springframework.stereotype.Component;

@Component
public interface CollaborationAuditLogRepository extends GenericCollaborationRepository<CollaborationAuditLog, Long> {

}
