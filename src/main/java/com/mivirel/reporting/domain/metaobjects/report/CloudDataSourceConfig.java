package com.mivirel.reporting.domain.metaobjects.report;

import java.io.Serializable;

/**
 * This represents a cloud data source config
 */

public class CloudDataSourceConfig implements Serializable{

	/**
	 * Changing this UID makes already stored serialized configs unreadable.
	 */
	private static final long serialVersionUID = 1L;
}
