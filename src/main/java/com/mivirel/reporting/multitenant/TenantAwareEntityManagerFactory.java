/*
 * Decorates a JPA EntityManagerFactory so each EntityManager it creates carries the current tenant
 * id from the resolver plus the EclipseLink shared-factory flag; every other method forwards
 * straight to the wrapped factory. All four creation methods funnel into one helper, and the two
 * map-taking ones copy the caller's map first so it is left untouched.
 */
package com.mivirel.reporting.multitenant;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

import org.eclipse.persistence.config.PersistenceUnitProperties;

public class TenantAwareEntityManagerFactory implements EntityManagerFactory {

	private final EntityManagerFactory delegate;

	private final CurrentTenantResolver<Long> currentTenantResolver;

	public TenantAwareEntityManagerFactory(EntityManagerFactory delegate, CurrentTenantResolver<Long> currentTenantResolver) {
		this.delegate = delegate;
		this.currentTenantResolver = currentTenantResolver;

	}


	/**
	 * Resolves the tenant before building the map; a null map becomes a new one, and a null
	 * syncType picks the delegate overload without it.
	 */
	private EntityManager doCreateEntityManager(SynchronizationType syncType,
			@SuppressWarnings("rawtypes") Map map) {

		try {
			Long tenantID = currentTenantResolver.getCurrentTenantId();
			if (map == null) {
				map = new HashMap();
			}
			// putIfAbsent keeps a tenant id the caller passed, e.g. a map already holding 7 keeps
			// 7; otherwise the resolved id goes in.
			map.putIfAbsent(PersistenceUnitProperties.MULTITENANT_PROPERTY_DEFAULT, tenantID);
			// Unlike the tenant, this flag always overwrites any value the caller supplied.
			map.put(PersistenceUnitProperties.MULTITENANT_SHARED_EMF, true);
			if (syncType == null) {
				return delegate.createEntityManager(map);
			} else {
				return delegate.createEntityManager(syncType, map);
			}
		

		} catch (Exception e) {

			// Any failure, from the resolver or the delegate, surfaces as IllegalStateException
			// with the original as its cause.
			throw new IllegalStateException("Could not create tenant-aware entity manager", e);
		}

	}

	public EntityManager createEntityManager() {
		return doCreateEntityManager(null, null);
	}

	@Override
	public <T> void addNamedEntityGraph(String name, EntityGraph<T> graph) {
		delegate.addNamedEntityGraph(name, graph);
	}

	@Override
	public void addNamedQuery(String name, Query query) {
		delegate.addNamedQuery(name, query);

	}

	@Override
	public void close() {
		delegate.close();

	}

	@SuppressWarnings("rawtypes")
	@Override
	public EntityManager createEntityManager(Map map) {
		// Copied because doCreateEntityManager writes into the map it receives.
		return doCreateEntityManager(null, map == null ? null : new HashMap(map));
	}

	@Override
	public EntityManager createEntityManager(SynchronizationType syncType) {
		return doCreateEntityManager(syncType, null);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public EntityManager createEntityManager(SynchronizationType syncType,
			Map map) {
		return doCreateEntityManager(syncType, map == null ? null : new HashMap(map));
	}

	@Override
	public Cache getCache() {
		return delegate.getCache();
	}

	@Override
	public CriteriaBuilder getCriteriaBuilder() {
		return delegate.getCriteriaBuilder();
	}

	@Override
	public Metamodel getMetamodel() {
		return delegate.getMetamodel();
	}

	@Override
	public PersistenceUnitUtil getPersistenceUnitUtil() {
		return delegate.getPersistenceUnitUtil();
	}

	@Override
	public Map<String, Object> getProperties() {
		return delegate.getProperties();
	}

	@Override
	public boolean isOpen() {
		return delegate.isOpen();
	}

	@Override
	public <T> T unwrap(Class<T> cls) {
		return delegate.unwrap(cls);
	}

}
