/*
 * Loads plugin folders through one static PF4J plugin manager shared by all instances. The manager
 * reads plugin.txt descriptors and offers each plugin to the orbit loader before the default
 * loader. loadClass loads the folder as a plugin, then resolves a fully qualified class name
 * through that plugin's class loader.
 */
package com.mivirel.reporting.externalplugin.executor;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pf4j.CompoundPluginLoader;
import org.pf4j.DefaultPluginLoader;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginAlreadyLoadedException;
import org.pf4j.PluginDescriptorFinder;
import org.pf4j.PluginLoader;
import org.pf4j.PluginManager;
import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PF4JClassLoader {
	private final Logger logger = LoggerFactory.getLogger(PF4JClassLoader.class);

	/**
	 * Static, so plugins loaded during one job stay loaded for later jobs.
	 */
	public static final PluginManager pluginManager = new DefaultPluginManager() {
		protected PluginLoader createPluginLoader() {
			return new CompoundPluginLoader()
					.add(new OrbitCompoundPluginLoader(this))
					.add(new DefaultPluginLoader(this));
		}

		protected PluginDescriptorFinder createPluginDescriptorFinder() {
			return new OrbitPluginDescriptorFinder();
		}
	};

	/**
	 * Keyed by absolute plugin path; a hit makes loadPlugin return the stored id without calling
	 * the manager.
	 */
	public static final Map<String, String> loadedPlugins = new HashMap<String, String>();

	public PF4JClassLoader() {
	}

	public String loadPlugin(Path pluginPath) throws Exception {
		String path = pluginPath.toFile().getAbsolutePath();
		if (loadedPlugins.containsKey(path)) {
			return loadedPlugins.get(path);
		} else {

			String pluginId = null;
			try {
				pluginId = pluginManager.loadPlugin(pluginPath);
			} catch (PluginAlreadyLoadedException loaded_exception) {
				// Loading a path twice reuses the plugin id carried by the exception instead of
				// failing.
				logger.error("plugin already loaded");
				List<PluginWrapper> unresolved = pluginManager.getUnresolvedPlugins();
				if (unresolved != null) {
					for (int i = 0; i < unresolved.size(); i++) {
						logger.debug("unresolved plugin {}", unresolved.get(i).getPluginId());
					}
				}

				pluginId = loaded_exception.getPluginId();
			}
			return pluginId;
		}
	}

	public Class loadClass(String folder, String packagename, String classname) {
		Class c = null;
		try {

			File basefolder = new File(folder);
			String pluginId = this.loadPlugin(basefolder.toPath());
			logger.debug("loaded plugin : {}", pluginId);
			// If no class loader exists for the id, or any step throws, the method returns null
			// after logging.
			ClassLoader loader = pluginManager.getPluginClassLoader(pluginId);
			if (loader != null) {
				c = loader.loadClass(packagename + "." + classname);
			}
		} catch (Exception ex) {
			logger.error("error on loading class in the plugin!", ex);
		}

		return c;
	}
}
