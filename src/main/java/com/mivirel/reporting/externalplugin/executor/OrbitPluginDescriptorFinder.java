/*
 * Turns a plugin directory's plugin.txt into a descriptor for the PF4J plugin manager. find reads
 * the file into a key/value map, and createPluginDescriptor maps its JobClass, version and
 * PluginType entries onto an OrbitPluginDescriptor. The map also carries the plugin's absolute
 * path under plugin_path, which becomes the base of the plugin id. Failure to locate or read the
 * manifest surfaces as a PluginRuntimeException.
 */
package com.mivirel.reporting.externalplugin.executor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.pf4j.PluginDescriptor;
import org.pf4j.PluginDescriptorFinder;
import org.pf4j.PluginRuntimeException;
import org.pf4j.util.FileUtils;
import org.pf4j.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrbitPluginDescriptorFinder implements PluginDescriptorFinder {

	private final Logger logger = LoggerFactory.getLogger(OrbitPluginDescriptorFinder.class);

	public OrbitPluginDescriptorFinder() {
	}

	@Override
	public boolean isApplicable(Path pluginPath) {
		// Accepts existing directories and jar files, but only directories later yield a manifest
		// path.
		return Files.exists(pluginPath) && (Files.isDirectory(pluginPath) || FileUtils.isJarFile(pluginPath));
	}

	@Override
	public PluginDescriptor find(Path pluginPath) {
		Map<String, String> manifest = readManifest(pluginPath);
		return createPluginDescriptor(manifest);
	}

	protected Map<String, String> readManifest(Path pluginPath) {
		Path manifestPath = getManifestPath(pluginPath);
		if (manifestPath == null) {
			throw new PluginRuntimeException("Cannot find the manifest path");
		}
		logger.debug("Lookup plugin descriptor in '{}'", manifestPath);
		if (Files.notExists(manifestPath)) {
			throw new PluginRuntimeException("Cannot find '{}' path", manifestPath);
		}
		Map<String, String> manifest = new HashMap<>();
		// Stored before the file is read, so a plugin_path line in plugin.txt would replace it.
		manifest.put("plugin_path", pluginPath.toFile().getAbsolutePath());

		try (BufferedReader br = new BufferedReader(new FileReader(manifestPath.toFile()))) {
			String line;
			while ((line = br.readLine()) != null) {
				// Splits at the first '=', so 'url = a=b' gives key 'url' and value 'a=b'; lines
				// without '=' are skipped, and a repeated key keeps its last value.
				if (line.length() > 0 && line.indexOf("=") > -1) {
					String n = line.substring(0, line.indexOf("="));
					String v = line.substring(line.indexOf("=") + 1);
					manifest.put(n.trim(), v.trim());
				}
			}
		} catch (Exception ex) {
			// A read failure is logged and thrown, so no partial manifest is returned.
			logger.error("error while reading plugin.txt definition file", ex);
			throw new PluginRuntimeException(ex, "Cannot read '{}'", manifestPath);
		}
		return manifest;
	}

	protected Path getManifestPath(Path pluginPath) {
		if (Files.isDirectory(pluginPath)) {
			return FileUtils.findFile(pluginPath, "plugin.txt");
		}

		// Non-directory paths have no manifest, which makes readManifest throw.
		return null;
	}

	/**
	 * Used for create a plugin descriptor based on a manifest plugin.txt
	 */
	protected PluginDescriptor createPluginDescriptor(Map<String, String> manifest) {
		OrbitPluginDescriptor pluginDescriptor = createPluginDescriptorInstance();
		String clazz = manifest.get("JobClass");
		String version = manifest.get("version");
		String id = manifest.get("plugin_path");

		if (id == null) {
			id = clazz.replaceAll("\\.", "_");
		}

		// Example: plugin_path '/p/foo' with version '1.2' gives id '/p/foo_1.2'; with no version
		// it gives '/p/foo_no_version'.
		pluginDescriptor.setPluginId(id + "_" + (version == null ? "no_version" : version));
		pluginDescriptor.setPluginDescription("");
		if (StringUtils.isNotNullOrEmpty(clazz)) {
			pluginDescriptor.setPluginClass(clazz);
		}
		if (StringUtils.isNotNullOrEmpty(version)) {
			pluginDescriptor.setPluginVersion(version);
		}
		String pluginType = manifest.get("PluginType");
		if (StringUtils.isNotNullOrEmpty(pluginType)) {
			pluginDescriptor.setPluginType(pluginType);
		}
		// Every descriptor gets the same fixed provider and an empty description.
		String provider = "orbit plugin";
		pluginDescriptor.setProvider(provider);

		return pluginDescriptor;
	}

	protected OrbitPluginDescriptor createPluginDescriptorInstance() {
		return new OrbitPluginDescriptor();
	}

}
