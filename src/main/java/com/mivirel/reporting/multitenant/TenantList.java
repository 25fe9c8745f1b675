/*
 * Serializable class holding only its version id and a per-instance logger; it has no tenant data.
 */
package com.mivirel.reporting.multitenant;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantList implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Logger logger = LoggerFactory.getLogger(TenantList.class);

}
