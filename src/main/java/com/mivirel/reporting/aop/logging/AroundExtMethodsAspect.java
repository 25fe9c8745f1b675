/*
 * Advice hooks that log the join point at debug level before and after it. Each first checks that
 * debug is enabled.
 */
package com.mivirel.reporting.aop.logging;

import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AroundExtMethodsAspect {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public void before(JoinPoint jp) {
		if (logger.isDebugEnabled()) {
			logger.debug("Before: {}", jp);
		}
	}

	public void after(JoinPoint jp) {
		if (logger.isDebugEnabled()) {
			logger.debug("After: {}", jp);
		}
	}

}
