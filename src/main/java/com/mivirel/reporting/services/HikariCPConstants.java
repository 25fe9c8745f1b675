/*
 * Names the keys, all prefixed with orbit-, for connection pool settings: pool size, minimum idle,
 * timeouts, lifetime, test and init queries, and an enabled flag.
 */
package com.mivirel.reporting.services;

public final class HikariCPConstants {
	public static final String MAX_POOL_SIZE = "orbit-maximum-pool-size" ;
	public static final String MIN_IDLE = "orbit-minimum-idle" ;
	public static final String CONNECTION_TIMEOUT = "orbit-connection-timeout" ;	
	public static final String IDLE_TIMEOUT = "orbit-idle-timeout" ;
	public static final String MAX_LIFETIME = "orbit-max-lifetime" ;
	public static final String TEST_QUERY = "orbit-test-query" ;
	public static final String CONNECTION_INIT_QUERY = "orbit-connection-init-query" ;
	public static final String DATASOURCE_ENABLED = "orbit-datasource-enabled" ;

	/**
	 * Throwing here blocks even reflective instantiation of this final holder.
	 */
	private HikariCPConstants() {
		throw new IllegalStateException("Constants class!");
	}
	
}
