/*
 * Receives each published AuditEvent on eventTaskExecutor, gets the handler for the event's
 * configured handling type from the factory, sets the current audit level on it and passes it the
 * event. The level comes from the AUDIT_LEVEL preference, then from the default tenant's
 * preferences, and otherwise is OFF.
 */
package com.mivirel.reporting.event.audit;

import com.mivirel.reporting.event.EventListener;
import com.mivirel.reporting.event.audit.handler.AuditHandlerFactory;
import com.mivirel.reporting.event.audit.handler.AuditHandlingType;
import com.mivirel.reporting.event.audit.handler.EventAuditHandler;
import com.mivirel.reporting.event.audit.handler.implementation.AuditLevel;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AuditEventListener implements EventListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuditEventListener.class);

	@Autowired
	private AuditHandlerFactory auditHandlerFactory;

	@Async("eventTaskExecutor")
	@org.springframework.context.event.EventListener
	public void listen(AuditEvent event) {
		LOGGER.trace("Consumed audit event...");
		processAuditEvent(event);
	}

	private void processAuditEvent(AuditEvent event) {
		AuditHandlingType handlerType = event.getConfig().getHandlerType();
		LOGGER.trace("Handling audit of type {}", handlerType);
		EventAuditHandler<AuditEvent> handler = auditHandlerFactory.getHandler(handlerType);
		// The level is read again for every event, so a preference change applies to the next
		// event without a restart.
		handler.setAuditLevel(getLevel());
		handler.handle(event);
	}

	private AuditLevel getLevel() {
		// A blank or missing value falls through to the default tenant's map, which is read only
		// after that tenant's preferences are loaded.
		String level = OrbitPreferences.getPreference("AUDIT_LEVEL");
		if(StringUtils.isNotBlank(level)){
			return getLevelEnum(level);
		}else{
			if(OrbitPreferences.preferencesLoaded(SecurityUtils.DEFAULT_TENANT_ID)){
				Map<String, String> tenantPreferences = OrbitPreferences.getTenantPreferences(SecurityUtils.DEFAULT_TENANT_ID);
				String orbitLevel = tenantPreferences.get("AUDIT_LEVEL");
				if(StringUtils.isNotBlank(orbitLevel)){
					return getLevelEnum(orbitLevel);
				}
			}
		}
		return AuditLevel.OFF;
	}

	private AuditLevel getLevelEnum(String level) {
		try{
			// valueOf needs the exact constant name, so a lowercase or misspelled value lands in
			// the catch and yields OFF, the same result as having no setting.
			return AuditLevel.valueOf(level);
		}catch(Exception e){
			return AuditLevel.OFF;
		}
	}
}
