package com.mivirel.reporting.externalplugin.executor;

import org.pf4j.ExtensionPoint;

/**
 * An interface for process execution of external plugin
 */
public interface IOrbitPlugin extends ExtensionPoint {
}
