/*
 * Spring Data JPA repository for finance cube batches. It has a derived lookup of entities by cube
 * and two JPQL queries that project batches into CubeBatchDto together with the creator's login.
 * Both projections join User on createdBy, so a batch whose creator has no User row is left out.
 */
package com.mivirel.reporting.cpm.repository;

import com.mivirel.reporting.cpm.dto.CubeBatchDto;
import com.mivirel.reporting.cpm.entity.FinanceCubeBatch;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface FinanceCubeBatchRepository extends JpaRepository<FinanceCubeBatch, Long> {

	public List<FinanceCubeBatch> findByFinanceCubeId(Long financeCubeId);

	/**
	 * Returns the newest batch first, and this constructor also receives the cube id.
	 */
	@Query("select  new com.mivirel.reporting.cpm.dto.CubeBatchDto(b.id, b.processId, b.status, u.login, b.lastModifiedDate,b.properties, b.financeCube.id) from FinanceCubeBatch b JOIN User u where b.createdBy=u.id and b.financeCube.id = ?1 order by b.id desc")
	public List<CubeBatchDto> findAllByFinanceCubeId(Long financeCubeId);

	/**
	 * ?1 is the cube id and ?2 is the status, and results come oldest first.
	 */
	@Query("select  new com.mivirel.reporting.cpm.dto.CubeBatchDto(b.id, b.processId, b.status, u.login, b.lastModifiedDate,b.properties) from FinanceCubeBatch b JOIN User u where b.createdBy=u.id and b.financeCube.id = ?1 and b.status =?2 order by b.id")
	public List<CubeBatchDto> findAllByStatusAndFinanceCubeId(Long financeCubeId, String status);

}
