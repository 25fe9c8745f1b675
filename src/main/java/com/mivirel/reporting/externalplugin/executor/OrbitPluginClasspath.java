package com.mivirel.reporting.externalplugin.executor;

import org.pf4j.DefaultPluginClasspath;

/**
 * Implementation of plugin classpath that includes directory contents as a classpath. used by compound plugin loader.
 */
public class OrbitPluginClasspath extends DefaultPluginClasspath {

	public OrbitPluginClasspath() {
		// "." is relative to the plugin directory, so jars at its top level are loaded.
		addJarsDirectories(".");
	}
}
