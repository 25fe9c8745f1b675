/*
 * Returns the ISecurityProvider that handles an authority's auth type string.
 */
package com.mivirel.reporting.security;

public interface SecurityProviderFactory {
    public ISecurityProvider getSecurityProvider(String authType);
}
