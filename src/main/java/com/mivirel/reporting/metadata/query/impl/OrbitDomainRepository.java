/*
 * Implements the metadata domain repository so that only row-level security constraint generation
 * does any work. The storage, reload, flush and removal methods have empty bodies, getDomain and
 * getDomainIds return null, and hasAccess returns false for every access type and holder.
 * generateRowLevelSecurityConstraint builds its constraint from the current security context
 * through SecurityUtils.
 */
package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.security.RowLevelSecurity;
import com.mivirel.reporting.metadata.messages.Messages;
import com.mivirel.reporting.security.SecurityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class OrbitDomainRepository implements IMetadataDomainRepository
{
	private static final Logger logger = LoggerFactory.getLogger(OrbitDomainRepository.class);

	@Override
	public void storeDomain(Domain domain, boolean overwrite) throws DomainIdNullException, DomainAlreadyExistsException,
			DomainStorageException
	{
	}

	@Override
	public Domain getDomain(String id)
	{
		return null;
	}

	@Override
	public Set<String> getDomainIds()
	{
		return null;
	}

	@Override
	public void reloadDomains()
	{
	}

	@Override
	public void flushDomains()
	{
	}

	@Override
	public void removeDomain(String domainId)
	{
	}

	@Override
	public void removeModel(String domainId, String modelId) throws DomainIdNullException, DomainStorageException
	{
	}

	/**
	 * Returns null when the model has no row-level security, no type, or type NONE; otherwise it
	 * returns a formula built for the current user.
	 */
	@Override
	public String generateRowLevelSecurityConstraint(LogicalModel model)
	{
		RowLevelSecurity rls = model.getRowLevelSecurity();
		if (rls != null && rls.getType() != null && rls.getType() != RowLevelSecurity.Type.NONE)
		{
			// When security is enabled but no user is authenticated, the constant formula FALSE()
			// is returned instead of a user-specific constraint.
			if (!SecurityUtils.isAuthenticated())
			{
				logger.info(Messages.getString("SecurityAwareCwmSchemaFactory.INFO_AUTH_NULL_CONTINUE")); //$NON-NLS-1$
				return "FALSE()";
			}
			UserDetails userDetails = SecurityUtils.getUserDetils();
			// Collects the authority names of the current user's granted authorities and passes
			// them, together with the logged-in user, to the model's formula builder.
			List<String> roles = new ArrayList<String>();
			for (GrantedAuthority role : userDetails.getAuthorities())
			{
				roles.add(role.getAuthority());
			}
			return rls.getORBITFormula(SecurityUtils.loggedInUser(), roles);

		}
		return null;
	}

	@Override
	public boolean hasAccess(int accessType, IMetaObject aclHolder)
	{
		return false;
	}
}
