/*
 * Binds the orbit.secure.web.login enable and bypassEnable properties into two flags that other
 * beans can read; both stay false when the properties are absent.
 */
package com.mivirel.reporting.web.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix="orbit.secure.web.login")
public class WebLoginConfig {
	
	private boolean enable;
	private boolean bypassEnable;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isBypassEnable() {
		return bypassEnable;
	}

	public void setBypassEnable(boolean bypassEnable) {
		this.bypassEnable = bypassEnable;
	}
	

}
