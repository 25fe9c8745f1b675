package com.mivirel.reporting.domain.metaobjects.business.types;

import java.io.Serializable;

/**
 * Column width property value, registered with XStream under the alias "cw". Nothing in the code
 * reads or writes its parts; the client keeps the "cw" width as a plain number.
 */
public class ColumnWidth implements Serializable {
	private static final long serialVersionUID = 1L;
}
