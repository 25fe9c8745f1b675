/*
 * Binds the orbit.instance type and alias name through the constructor into immutable values. The
 * type binds to an enum, so it must name WEB, SCHEDULER or PUBLISHER, and getType returns that
 * constant's name as a string.
 */
package com.mivirel.reporting.node.registry;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;

@ConstructorBinding
@ConfigurationProperties(prefix = "orbit.instance")
public class OrbitNodeProperties {
    private final OrbitNodeType type;
    private final String aliasName;

    public OrbitNodeProperties(OrbitNodeType type, String aliasName) {
        this.type = type;
        this.aliasName = aliasName;
    }

    public String getType() {
        return type.name();
    }

    public String getAliasName() {
        return aliasName;
    }
}
