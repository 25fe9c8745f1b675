/*
 * Lets Spring build the usual native factory, then hands out a TenantAwareEntityManagerFactory
 * wrapping it, using the field-injected resolver.
 */
package com.mivirel.reporting.multitenant;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

public class TenantAwareLocalContainerEntityManagerFactoryBean extends LocalContainerEntityManagerFactoryBean {

	private static final long serialVersionUID = 1L;
	@Autowired
	CurrentTenantResolver<Long> currentTenantResolver;
	

	@Override
	protected EntityManagerFactory createNativeEntityManagerFactory() throws PersistenceException {
		// The resolver must be injected by now, or the wrapper gets null.
		EntityManagerFactory delegate = super.createNativeEntityManagerFactory();
		
		return new TenantAwareEntityManagerFactory(delegate, currentTenantResolver);
	}
	
	
}
