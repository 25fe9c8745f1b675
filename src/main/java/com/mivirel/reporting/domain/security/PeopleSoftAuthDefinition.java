package com.mivirel.reporting.domain.security;

public class PeopleSoftAuthDefinition implements AuthDefinition {
}
