package com.mivirel.reporting.domain.security;

public class LdapAuthDefinition implements AuthDefinition {
}
