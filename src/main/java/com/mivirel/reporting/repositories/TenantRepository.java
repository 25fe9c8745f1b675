/*
 * Adds a lookup of a Tenant by its short name to the standard JPA repository operations.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.security.Tenant;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TenantRepository extends JpaRepository<Tenant, Long> {

    Tenant findByShortName(String shortName);

}
