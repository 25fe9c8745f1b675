package com.mivirel.reporting.domain.security;

public class TenantDTO {
}
