/*
 * Binds the orbit.instance.registry enabled flag and registry type through the constructor. The
 * flag gates both registration and deregistration in the runner, and the type string is passed
 * unchanged to the factory lookup.
 */
package com.mivirel.reporting.node.registry;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;

@ConstructorBinding
@ConfigurationProperties(prefix = "orbit.instance.registry")
public class OrbitNodeRegistryProperties {
    private final boolean enabled;
    private final String type;

    public OrbitNodeRegistryProperties(boolean enabled, String type) {
        this.enabled = enabled;
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getType() {
        return type;
    }
}
