package com.mivirel.reporting.remote.services;

/**
 * The nodes of an Orbit installation: the web node, the scheduler node and the publisher node.
 */
public enum NodeNameType {
	WEB,
	SCHEDULER,
	PUBLISHER
}
