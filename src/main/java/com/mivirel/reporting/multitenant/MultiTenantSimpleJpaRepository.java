/*
 * Wraps Spring Data's JPA repository so that before each overridden query, count, save, delete,
 * flush or helper call runs, the EntityManager gets the resolver's tenant id under EclipseLink's
 * default multitenant property. Every override keeps the same order: set the property first, then
 * delegate to the parent, so the queries the parent builds and runs see that tenant. The
 * EntityManager is shared state here: the property stays on it after the call and is overwritten
 * by the next one.
 */
package com.mivirel.reporting.multitenant;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.CrudMethodMetadata;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

public class MultiTenantSimpleJpaRepository<T, ID extends Serializable>
		extends
			SimpleJpaRepository<T, ID> {

	/**
	 * Kept as a raw type; whatever id it returns is passed on as a plain Object.
	 */
	private final CurrentTenantResolver currentTenantResolver;

	/**
	 * The same EntityManager handed to the parent constructor, kept here so setCurrentTenant sets
	 * the property on the manager the parent's queries use.
	 */
	private final EntityManager em;

	/**
	 * Builds from JPA entity metadata; the resolver must be non-null, since every overridden call
	 * dereferences it for the tenant.
	 */
	public MultiTenantSimpleJpaRepository(
			JpaEntityInformation<T, ?> entityInformation, EntityManager em, CurrentTenantResolver currentTenantResolver) {
		super(entityInformation, em);
		this.currentTenantResolver = currentTenantResolver;
		this.em = em;
	}

	/**
	 * Same as the other constructor but starts from the entity class alone, letting the parent
	 * build the entity metadata from it.
	 */
	public MultiTenantSimpleJpaRepository(Class<T> domainClass,
			EntityManager em, CurrentTenantResolver currentTenantResolver) {
		super(domainClass, em);
		this.currentTenantResolver = currentTenantResolver;
		this.em = em;
	}

	/**
	 * Asks the resolver on every call rather than caching, so the id reflects the resolver's
	 * answer at the moment of each call, not at construction.
	 */
	protected void setCurrentTenant() {
		em.setProperty(PersistenceUnitProperties.MULTITENANT_PROPERTY_DEFAULT,
				currentTenantResolver.getCurrentTenantId());
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#save(java.lang.Object)
	 */
	@Override
	public <S extends T> S save(S entity) {
		// The tenant is set before super.save so the persist or merge it performs runs with that
		// tenant id on the manager.
		setCurrentTenant();
		return super.save(entity);

	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#count()
	 */
	@Override
	public long count() {
		setCurrentTenant();
		return super.count();
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#count(org.springframework.data.jpa.domain.Specification)
	 */
	@Override
	public long count(Specification<T> spec) {
		// The parent builds the count query from the specification after this point, so the tenant
		// set here applies to it.
		setCurrentTenant();
		return super.count(spec);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#delete(java.lang.Object)
	 */
	@Override
	public void delete(T entity) {
		setCurrentTenant();
		super.delete(entity);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#deleteAll()
	 */
	@Override
	public void deleteAll() {
		setCurrentTenant();
		super.deleteAll();
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#deleteAllInBatch()
	 */
	@Override
	public void deleteAllInBatch() {
		setCurrentTenant();
		super.deleteAllInBatch();
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#deleteInBatch(java.lang.Iterable)
	 */
	@Override
	public void deleteInBatch(Iterable<T> entities) {
		setCurrentTenant();
		super.deleteInBatch(entities);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#findAll()
	 */
	@Override
	public List<T> findAll() {
		setCurrentTenant();
		return super.findAll();
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#findAll(org.springframework.data.domain.Pageable)
	 */
	@Override
	public Page<T> findAll(Pageable pageable) {
		// If the parent reaches other overridden methods from here, such as the query helpers
		// below, each one asks the resolver again and overwrites the property before its own work.
		setCurrentTenant();
		return super.findAll(pageable);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#findAll(org.springframework.data.domain.Sort)
	 */
	@Override
	public List<T> findAll(Sort sort) {
		setCurrentTenant();
		return super.findAll(sort);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#findAll(org.springframework.data.jpa.domain.Specification, org.springframework.data.domain.Pageable)
	 */
	@Override
	public Page<T> findAll(Specification<T> spec, Pageable pageable) {
		setCurrentTenant();
		return super.findAll(spec, pageable);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#findAll(org.springframework.data.jpa.domain.Specification, org.springframework.data.domain.Sort)
	 */
	@Override
	public List<T> findAll(Specification<T> spec, Sort sort) {
		setCurrentTenant();
		return super.findAll(spec, sort);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#findAll(org.springframework.data.jpa.domain.Specification)
	 */
	@Override
	public List<T> findAll(Specification<T> spec) {
		setCurrentTenant();
		return super.findAll(spec);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#flush()
	 */
	@Override
	public void flush() {
		// Flushing writes pending changes, so the tenant is set first for the statements that
		// flush issues.
		setCurrentTenant();
		super.flush();
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#getCountQuery(org.springframework.data.jpa.domain.Specification)
	 */
	@Override
	protected TypedQuery<Long> getCountQuery(Specification<T> spec) {
		// Protected helpers are overridden too, so queries the parent builds internally also get
		// the tenant set right before they are constructed.
		setCurrentTenant();
		return super.getCountQuery(spec);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#getDomainClass()
	 */
	@Override
	protected Class<T> getDomainClass() {
		// Even this plain class lookup sets the tenant first, so any path through the parent that
		// asks for the domain class refreshes the property.
		setCurrentTenant();
		return super.getDomainClass();
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#getOne(java.io.Serializable)
	 */
	@Override
	public T getOne(ID id) {
		// The tenant is set before the reference is obtained from the manager.
		setCurrentTenant();
		return super.getOne(id);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#getQuery(org.springframework.data.jpa.domain.Specification, org.springframework.data.domain.Pageable)
	 */
	@Override
	protected TypedQuery<T> getQuery(Specification<T> spec, Pageable pageable) {
		setCurrentTenant();
		return super.getQuery(spec, pageable);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#getQuery(org.springframework.data.jpa.domain.Specification, org.springframework.data.domain.Sort)
	 */
	@Override
	protected TypedQuery<T> getQuery(Specification<T> spec, Sort sort) {
		setCurrentTenant();
		return super.getQuery(spec, sort);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#getRepositoryMethodMetadata()
	 */
	@Override
	protected CrudMethodMetadata getRepositoryMethodMetadata() {
		setCurrentTenant();
		return super.getRepositoryMethodMetadata();
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#readPage(javax.persistence.TypedQuery, org.springframework.data.domain.Pageable, org.springframework.data.jpa.domain.Specification)
	 */
	@Override
	protected Page<T> readPage(TypedQuery<T> query, Pageable pageable,
			Specification<T> spec) {
		// The parent reads the page from the given, already built query here, so the tenant is set
		// again just before it runs.
		setCurrentTenant();
		return super.readPage(query, pageable, spec);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#saveAndFlush(java.lang.Object)
	 */
	@Override
	public <S extends T> S saveAndFlush(S entity) {
		setCurrentTenant();
		return super.saveAndFlush(entity);
	}

	/* (non-Javadoc)
	 * @see org.springframework.data.jpa.repository.support.SimpleJpaRepository#setRepositoryMethodMetadata(org.springframework.data.jpa.repository.support.CrudMethodMetadata)
	 */
	@Override
	public void setRepositoryMethodMetadata(
			CrudMethodMetadata crudMethodMetadata) {
		// Even storing metadata triggers a resolver call, so the resolver must be able to answer
		// whenever this setter is invoked.
		setCurrentTenant();
		super.setRepositoryMethodMetadata(crudMethodMetadata);
	}

}
