/*
 * Interceptor that picks a retry template for each call. Methods carrying this package's Retryable
 * annotation run under retryOnExceptionsTemplate. Every other method runs under
 * neverRetryTemplate. Both templates are injected RetryTemplate beans. invoke does not use the
 * inherited retry operations; it wraps the chosen template in a fresh RetryOperationsInterceptor
 * from delegateFor.
 */
package com.mivirel.reporting.aop.interceptors;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.interceptor.RetryOperationsInterceptor;
import org.springframework.retry.support.RetryTemplate;

public class RetryMethodInterceptor extends RetryOperationsInterceptor {

	private final Logger logger = LoggerFactory.getLogger(RetryMethodInterceptor.class);

	@Autowired
	RetryTemplate retryOnExceptionsTemplate;

	@Autowired
	RetryTemplate neverRetryTemplate;

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {

		Method method = invocation.getMethod();
		// Only the annotation on the exact Method the invocation reports counts, because Java does
		// not inherit method annotations from overridden methods.
		if (method.isAnnotationPresent(Retryable.class)) {
			logger.debug(
					"------------------------ Retry template for method " + invocation.getMethod().getName());

			logger.debug(
					"------------------------ RetryMethodInterceptor called for " + invocation.getMethod().getName());
			Object returnValue = delegateFor(this.retryOnExceptionsTemplate).invoke(invocation);

			logger.debug("------------------------ Invocation Completed for " + invocation.getMethod().getName());
			return returnValue;
		} else {
			logger.debug(
					"------------------------ Never retry template for method " + invocation.getMethod().getName());
			return delegateFor(this.neverRetryTemplate).invoke(invocation);
		}
	}

	/**
	 * A new delegate is built for each call, so the only thing calls share is the injected
	 * template.
	 */
	private RetryOperationsInterceptor delegateFor(RetryTemplate template) {
		RetryOperationsInterceptor delegate = new RetryOperationsInterceptor();
		delegate.setRetryOperations(template);
		return delegate;
	}

}
