package com.mivirel.reporting.domain.metaobjects.business.types;

import java.io.Serializable;

/**
 * Colour property value, registered with XStream under the alias "clr". Nothing in the code reads
 * or writes its parts; the client keeps colours such as "bgclr" as plain strings.
 */
public class Color implements Serializable {
	private static final long serialVersionUID = 1L;
}
