/*
 * Handles a failed SAML login. It logs the exception, copies its message into the session, writes
 * a FAILED audit event and then lets the inherited handler send the user to the SAML error page.
 * The audit event is registered before the redirect because the super call is made last.
 */
package com.mivirel.reporting.security.saml;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.AuthnticationContextTranslator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

public class OrbitSAMLAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(OrbitSAMLAuthenticationFailureHandler.class);
	
	@Autowired
    private EventRegister<AuditEvent> auditEventRegister;

	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) throws IOException, ServletException {
		
		LOGGER.error("SAML Authentication failed", exception);
		
		// The same message goes under two session keys, error and errorMessage, so a reader of
		// either key sees it.
		request.getSession().setAttribute("error", exception.getMessage());
        request.getSession().setAttribute("errorMessage", exception.getMessage());
		
		// This is set on every failure, before the super call. The inherited handler uses the
		// default failure URL to choose where to send the user, so moving this line after the
		// super call would leave the first failure without that URL.
		setDefaultFailureUrl("/web/public/saml-error");

		// The user argument is null because no authenticated user exists on failure. The reason
		// text appends the exception message, for example "SAML authentication failed because "
		// followed by that message.
		EventContext context = new AuthnticationContextTranslator(AuditActionType.SAML_AUTHENTICATION,AuditChangeType.FAILED,null, "SAML authentication failed because "+exception.getMessage()).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(context);
        auditEventRegister.register(builder);
        
		super.onAuthenticationFailure(request, response, exception);
	}
}
