/*
 * Loads a class from a plugin folder by building a URLClassLoader over the .jar files directly in
 * the folder and in its lib subfolder. The URLClassLoader is parented on the loader of this class
 * rather than on the constructor's parent.
 */
package com.mivirel.reporting.externalplugin.executor;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginClassLoader extends ClassLoader {
	private final Logger logger = LoggerFactory.getLogger(PluginClassLoader.class);

	public PluginClassLoader(ClassLoader parent) {
		super(parent);
	}

	public Class loadClass(String folder, String packagename,
			String classname) {
		Class c = null;
		try {

			File basefolder = new File(folder);

			List<URL> jars = new ArrayList<URL>();

			// Scan all jar inside folder
			File[] mfiles = basefolder.listFiles();
			// listFiles gives null when the folder is missing or not a directory, causing an
			// exception that ends in a null result.
			for (int i = 0; i < mfiles.length; i++) {
				String fname = mfiles[i].getName();
				if (fname.endsWith(".jar")) {
					URL turl = mfiles[i].toURI().toURL();
					jars.add(turl);
				}
			}

			// scan all jar in lib folder
			File libfolder = new File(basefolder, "lib");
			if (libfolder.exists()) {
				File[] libfiles = libfolder.listFiles();
				for (int i = 0; i < libfiles.length; i++) {
					String fname = libfiles[i].getName();
					if (fname.endsWith(".jar")) {
						URL turl = libfiles[i].toURI().toURL();
						jars.add(turl);
					}
				}
			}

			URL[] loader_urls = new URL[jars.size()];
			for (int i = 0; i < jars.size(); i++) {
				loader_urls[i] = jars.get(i);
			}
			URLClassLoader child = new URLClassLoader(loader_urls,
					this.getClass().getClassLoader());

			// Initializes the class, running its static initializers; any failure is logged and
			// the method returns null.
			c = Class.forName(packagename + "." + classname, true, child);

		} catch (Exception ex) {
			logger.error("error on loading class in the plugin!", ex);
		}
		return c;
	}
}
