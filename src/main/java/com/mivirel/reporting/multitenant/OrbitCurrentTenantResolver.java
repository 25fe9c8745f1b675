package com.mivirel.reporting.multitenant;

import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.security.SecurityUtils;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class OrbitCurrentTenantResolver
		implements
			CurrentTenantResolver<Long> {

	private static final Logger logger = LoggerFactory.getLogger(OrbitCurrentTenantResolver.class);

	// Lazy: the tenant-aware entity manager factory takes this resolver, so the shared entity
	// manager (built from that factory) must not be resolved while the factory is created.
	@Autowired
	@Lazy
	private EntityManager entityManager;

	/**
	 * Set while this thread looks the tenant up: the lookup query opens an entity manager, whose
	 * tenant-aware factory asks this resolver again, and that inner call gets the default tenant.
	 */
	private static final ThreadLocal<Boolean> RESOLVING = ThreadLocal.withInitial(() -> Boolean.FALSE);

	@Override
	public Long getCurrentTenantId() {
		Tenant tenant = SecurityUtils.getUserTenant();
		if (tenant != null) {
			return tenant.getId();
		}

		if (RESOLVING.get()) {
			return SecurityUtils.DEFAULT_TENANT_ID;
		}
		RESOLVING.set(Boolean.TRUE);
		try {

			if (RequestContextHolder.currentRequestAttributes() instanceof ServletRequestAttributes) {
				HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
						.getRequest();
				if (request.getAttribute("currentTenant") == null) {
					String subDomain = request.getServerName().split("\\.")[0];
					logger.debug("Getting tenant from subdomain=>{}", subDomain);
					if (StringUtils.isEmpty(subDomain)) {
						throw new RuntimeException("Invalid organization unit code");
					}
					Query query = entityManager.createQuery("Select t from Tenant t where t.shortName = :shortName");
					query.setParameter("shortName", subDomain);
					tenant = (Tenant) query.getSingleResult();

					if (tenant == null) {
						throw new RuntimeException("Invalid organization unit code");
					}

					request.setAttribute("currentTenant", tenant);
				} else {
					tenant = (Tenant) request.getAttribute("currentTenant");
				}
				
			
			logger.debug("current tenant=>{}, {}",tenant.getName(), tenant.getShortName());
			
			}
		} catch (Exception e) {
			// no request context or unknown tenant: fall back to the default tenant
		} finally {
			RESOLVING.set(Boolean.FALSE);
		}

		return tenant != null ? tenant.getId() :SecurityUtils.DEFAULT_TENANT_ID;
	}

	private static String resolveSubDomain(final HttpServletRequest httpServletRequest) {
		String subdomain = httpServletRequest.getRequestURL().toString();

		String requestURI = httpServletRequest.getRequestURI();

		int i = requestURI.length();

		if (i > 0) {
			subdomain = subdomain.substring(0, subdomain.length() - i);
		}

		subdomain = subdomain.substring(subdomain.indexOf("/") + 2);

		if (subdomain.indexOf(".") > -1) {
			return subdomain.substring(0, subdomain.indexOf("."));
		}

		return null;
	}

}
