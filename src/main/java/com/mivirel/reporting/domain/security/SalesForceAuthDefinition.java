package com.mivirel.reporting.domain.security;

public class SalesForceAuthDefinition implements AuthDefinition {
}
