package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;

import java.util.Set;

/**
 * Where the query engine finds domains and the row-level security of a model for the current
 * user.
 */
public interface IMetadataDomainRepository {

	void storeDomain(Domain domain, boolean overwrite) throws DomainIdNullException, DomainAlreadyExistsException,
			DomainStorageException;

	Domain getDomain(String id);

	Set<String> getDomainIds();

	void reloadDomains();

	void flushDomains();

	void removeDomain(String domainId);

	void removeModel(String domainId, String modelId) throws DomainIdNullException, DomainStorageException;

	/**
	 * The formula that limits the rows of the model for the current user, or null when the model
	 * has no row-level security.
	 */
	String generateRowLevelSecurityConstraint(LogicalModel model);

	boolean hasAccess(int accessType, IMetaObject aclHolder);
}
