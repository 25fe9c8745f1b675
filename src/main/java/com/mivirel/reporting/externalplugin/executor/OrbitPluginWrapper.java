package com.mivirel.reporting.externalplugin.executor;

import java.nio.file.Path;

import org.pf4j.PluginDescriptor;
import org.pf4j.PluginManager;
import org.pf4j.PluginWrapper;

/**
 * PluginWrapper is a descriptor object that stand for plugin itself. PF4J will make this object be representative of the plugin.
 */
public class OrbitPluginWrapper extends PluginWrapper {

	/**
	 * Passes every argument unchanged to PluginWrapper and adds no behaviour of its own.
	 */
	public OrbitPluginWrapper(PluginManager pluginManager, PluginDescriptor descriptor, Path pluginPath, ClassLoader pluginClassLoader) {
		super(pluginManager, descriptor, pluginPath, pluginClassLoader);
	}
}
