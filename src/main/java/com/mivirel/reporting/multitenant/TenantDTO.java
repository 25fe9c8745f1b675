package com.mivirel.reporting.multitenant;

public class TenantDTO {
}
