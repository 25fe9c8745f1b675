/*
 * Repository of applied patch records, looked up by patch number together with class name.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.common.OrbitPatch;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrbitPatchRepository extends JpaRepository<OrbitPatch, Long> {

    OrbitPatch findOneByPatchNumberAndClassName(Long patchNumber, String className);

}
