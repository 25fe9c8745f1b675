package com.mivirel.reporting.externalplugin.executor;

import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.PluginDescriptor;

/**
 * PF4J descriptor of an Orbit plugin, filled from its plugin.txt by OrbitPluginDescriptorFinder;
 * it adds the PluginType entry and opens the setters to the finder.
 */
public class OrbitPluginDescriptor extends DefaultPluginDescriptor {

	private String pluginType;

	public String getPluginType() {
		return pluginType;
	}

	public void setPluginType(String pluginType) {
		this.pluginType = pluginType;
	}

	@Override
	public DefaultPluginDescriptor setPluginId(String pluginId) {
		return super.setPluginId(pluginId);
	}

	@Override
	public PluginDescriptor setPluginDescription(String pluginDescription) {
		return super.setPluginDescription(pluginDescription);
	}

	@Override
	public PluginDescriptor setPluginClass(String pluginClassName) {
		return super.setPluginClass(pluginClassName);
	}

	@Override
	public DefaultPluginDescriptor setPluginVersion(String version) {
		return super.setPluginVersion(version);
	}

	@Override
	public PluginDescriptor setProvider(String provider) {
		return super.setProvider(provider);
	}
}
