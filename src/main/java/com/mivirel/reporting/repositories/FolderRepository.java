package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.report.Folder;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Plain CRUD repository for Folder entities with no custom queries.
 */
public interface FolderRepository extends JpaRepository<Folder, Long> {
}
