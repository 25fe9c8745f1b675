/*
 * Marker interface for serializable authentication definitions, declaring no methods.
 */
package com.mivirel.reporting.domain.security;

import java.io.Serializable;

public interface AuthDefinition extends Serializable {

}
