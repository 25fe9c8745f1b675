package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.security.Group;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for security groups with a single lookup by group name.
 */
public interface GroupRepository extends JpaRepository<Group, Long> {

    Group findByName(String name);
}
