/*
 * Plugs a tenant-aware repository into Spring Data JPA: the bean builds an anonymous
 * JpaRepositoryFactory whose two overrides agree on MultiTenantSimpleJpaRepository, one
 * constructing it with the injected tenant resolver and one reporting it as the base class.
 */
package com.mivirel.reporting.multitenant;

import java.io.Serializable;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean;
import org.springframework.data.jpa.repository.support.JpaRepositoryImplementation;
import org.springframework.data.repository.core.RepositoryInformation;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;

/**
 * Makes MultiTenantSimpleJpaRepository the base class of every repository, handing it the current
 * tenant resolver that its constructor takes besides the entity information and entity manager.
 */
public class MultiTenantJpaRepositoryFactoryBean<R extends JpaRepository<T, I>, T, I extends Serializable>
		extends JpaRepositoryFactoryBean<R, T, I> {

	/**
	 * Read by the anonymous factory each time it builds a repository, so it has to be injected
	 * before any repository is created.
	 */
	@Autowired
	private CurrentTenantResolver<Long> currentTenantResolver;

	public MultiTenantJpaRepositoryFactoryBean(Class<? extends R> repositoryInterface) {
		super(repositoryInterface);
	}

	@Override
	protected RepositoryFactorySupport createRepositoryFactory(EntityManager entityManager) {
		return new JpaRepositoryFactory(entityManager) {

			@Override
			protected JpaRepositoryImplementation<?, ?> getTargetRepository(RepositoryInformation information,
					EntityManager em) {
				JpaEntityInformation<?, Serializable> entityInformation = getEntityInformation(information.getDomainType());
				// The constructor takes three arguments: the entity information for the
				// repository's domain type, the entity manager given for this repository, and the
				// resolver shared by all repositories.
				return new MultiTenantSimpleJpaRepository<>(entityInformation, em, currentTenantResolver);
			}

			@Override
			protected Class<?> getRepositoryBaseClass(RepositoryMetadata metadata) {
				// Names the same class that getTargetRepository builds, because Spring Data uses
				// the base class to decide which interface methods the base implementation serves.
				return MultiTenantSimpleJpaRepository.class;
			}
		};
	}
}
