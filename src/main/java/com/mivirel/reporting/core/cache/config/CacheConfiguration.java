/*
 * Turns on Spring annotation-driven caching; no cache beans are declared in this class.
 */
package com.mivirel.reporting.core.cache.config;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;

@EnableCaching
@Configuration
public class CacheConfiguration {

}
