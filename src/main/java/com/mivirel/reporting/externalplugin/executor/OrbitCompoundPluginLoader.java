package com.mivirel.reporting.externalplugin.executor;

import org.pf4j.BasePluginLoader;
import org.pf4j.PluginManager;

/**
 * Implementation of plugin loader that loads plugins using the orbit plugin classpath.
 */
public class OrbitCompoundPluginLoader extends BasePluginLoader {

	/**
	 * Uses OrbitPluginClasspath so jars placed directly in the plugin directory are on its
	 * classpath.
	 */
	public OrbitCompoundPluginLoader(PluginManager pluginManager) {
		super(pluginManager, new OrbitPluginClasspath());
	}
}
