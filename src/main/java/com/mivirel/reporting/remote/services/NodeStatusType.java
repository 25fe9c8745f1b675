package com.mivirel.reporting.remote.services;

/**
 * Whether a node answers.
 */
public enum NodeStatusType {
	RUNNING,
	STOPPED
}
