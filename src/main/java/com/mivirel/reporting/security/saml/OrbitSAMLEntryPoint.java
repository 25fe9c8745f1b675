/*
 * A SAML entry point that carries the incoming RelayState request parameter into the
 * authentication request sent to the IdP. commence logs the parameter and keeps it in a field
 * before delegating to the Spring SAML entry point. While that entry point builds the request, it
 * calls getProfileOptions, and that override copies RelayState onto the message context.
 */
package com.mivirel.reporting.security.saml;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.ws.transport.http.HTTPInTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLEntryPoint;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.websso.WebSSOProfileOptions;

public class OrbitSAMLEntryPoint extends SAMLEntryPoint
{

    private static final Logger LOGGER = LoggerFactory.getLogger(OrbitSAMLEntryPoint.class);


    /**
     * Written by commence on each request. As an instance field, its value is shared by every
     * request that this instance handles.
     */
    private String relayState;

    public OrbitSAMLEntryPoint()
    {
        super();
    }

    @Override
    public void commence(final HttpServletRequest request,
                         final HttpServletResponse response,
                         final AuthenticationException authenticationException)
        throws IOException,
            ServletException
    {

        // This local variable shadows the field of the same name. It is null when the request has
        // no RelayState parameter.
        String relayState = request.getParameter("RelayState");
        LOGGER.info("Recieved relay state value in SAML entry point : [{}]", relayState);

        setRelayState(relayState);

        // The inherited commence builds and sends the SAML authentication request.
        // getProfileOptions below is invoked during that call.
        super.commence(request, response, authenticationException);
    }

    @Override
    protected WebSSOProfileOptions getProfileOptions(final SAMLMessageContext context,
                                                     final AuthenticationException e)
        throws MetadataProviderException
    {

        // Reads RelayState from the inbound transport rather than the field, so each message uses
        // its own request's value. The cast assumes the inbound transport is an HTTPInTransport
        // and throws ClassCastException otherwise. A missing parameter sets the relay state to
        // null.
        context.setRelayState(((HTTPInTransport) context.getInboundMessageTransport()).getParameterValue("RelayState"));
        return super.getProfileOptions(context, e);
    }

    private void setRelayState(String relayState)
    {
        this.relayState = relayState;
    }

    private String getRelayState()
    {
        return relayState;
    }

}
