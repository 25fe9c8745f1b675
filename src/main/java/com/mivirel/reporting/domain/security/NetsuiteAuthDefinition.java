package com.mivirel.reporting.domain.security;

public class NetsuiteAuthDefinition implements AuthDefinition {
}
