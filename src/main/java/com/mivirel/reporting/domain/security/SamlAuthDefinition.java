package com.mivirel.reporting.domain.security;

public class SamlAuthDefinition implements AuthDefinition {
}
