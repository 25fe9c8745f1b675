package com.mivirel.reporting.web.controllers.addons;

import java.io.Serializable;

/**
 * An installable add-on (GL Sense, Excel Edge) with the name and version of the installed release.
 */
public class AddonDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String name;
	private final String version;

	public AddonDTO(String key, String name, String version) {
		this.key = key;
		this.name = name;
		this.version = version;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
