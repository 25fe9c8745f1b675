package com.mivirel.reporting.event.audit.handler;

import com.mivirel.reporting.event.audit.AuditEvent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Provides the EventAuditHandler for a given AuditHandlingType.
 */
@Component
public class AuditHandlerFactory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AuditHandlerFactory.class);
	
	@Autowired
	@Qualifier("auditDatabaseHandler")
    private EventAuditHandler<AuditEvent> auditDatabaseHandler;
	
	/**
	 * Spring injects every EventAuditHandler bean here, including the database handler that is
	 * also injected by name above.
	 */
	@Autowired
    private List<EventAuditHandler<AuditEvent>> auditHandlerImpls;
	
	/**
	 * Finds the correct EventAuditHandler based on <code>handlerType</code> and returns it,
	 * falling back to the database handler if none matches.
	 * @param handlerType the AuditHandlingType of the handler to return
	 * @return the EventAuditHandler corresponding to <code>handlerType</code>
	 */
	public EventAuditHandler<AuditEvent> getHandler(AuditHandlingType handlerType) {
		LOGGER.trace("Building handler for type {}", handlerType);
		
		// The first handler whose type equals handlerType wins. A null or unmatched type falls
		// back to the database handler, since equals(null) is false.
		return auditHandlerImpls.stream()
				.filter(impl -> impl.getType().equals(handlerType))
				.findFirst()
				.orElse(auditDatabaseHandler);
	}
}
