package com.mivirel.reporting.dto;

import java.io.Serializable;

/**
 * A relationship between two dataset tables, as passed to AutoModeler.generateCube.
 */
public class DatasetRelationshipDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
