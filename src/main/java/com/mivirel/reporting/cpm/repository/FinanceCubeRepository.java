/*
 * Looks up finance cubes by creator id, either as entities or as FinanceCubeDto projections that
 * carry the creator's login.
 */
package com.mivirel.reporting.cpm.repository;

import com.mivirel.reporting.cpm.dto.FinanceCubeDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Spring Data JPA repository for the FinanceCube entity.
 */
public interface FinanceCubeRepository extends JpaRepository<FinanceCube, Long> {

	List<FinanceCube> findByCreatedBy(Long createdBy);

	/**
	 * The LEFT JOIN keeps cubes that have no source data connection, and for those d.id is passed
	 * as null.
	 */
	@Query("select new com.mivirel.reporting.cpm.dto.FinanceCubeDto(c.id, c.properties, u.login,c.lastModifiedDate, c.dataSource.id, c.dataSource.properties, d.id) from FinanceCube c LEFT JOIN c.sourceDataConnection d JOIN User u where c.createdBy=u.id and c.createdBy = ?1")
	List<FinanceCubeDto> findByLoginUser(Long createdBy);
}
