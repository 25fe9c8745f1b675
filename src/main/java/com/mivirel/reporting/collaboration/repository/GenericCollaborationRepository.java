package com.mivirel.reporting.collaboration.repository;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * The Interface GenericCollaborationRepository.
 *
 * @param <T>  the generic type
 * @param <ID> the generic type
 */
@NoRepositoryBean
public interface GenericCollaborationRepository<T, ID extends Serializable>
		extends JpaRepository<T, ID>, JpaSpecificationExecutor<T> {

}
