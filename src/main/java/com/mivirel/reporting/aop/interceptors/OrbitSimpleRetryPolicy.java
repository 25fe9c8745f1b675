/*
 * Retry policy that keeps SimpleRetryPolicy's attempt limit but retries only deadlocks. canRetry
 * allows an attempt when no exception has been recorded yet or when the last exception's message
 * names a deadlock, and logs each decision with the retry count. isDeadLockExceptionTheCause does
 * the message match.
 */
package com.mivirel.reporting.aop.interceptors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.RetryContext;
import org.springframework.retry.policy.SimpleRetryPolicy;

public class OrbitSimpleRetryPolicy extends SimpleRetryPolicy {
	private final Logger logger = LoggerFactory.getLogger(OrbitSimpleRetryPolicy.class);
	private static final String DEADLOCK = "deadlock detected while waiting for resource";

	public OrbitSimpleRetryPolicy() {
		super();
	}

	@Override
	public boolean canRetry(RetryContext context) {
		// No throwable yet means the first attempt has not run
		boolean canItBeRetried = super.canRetry(context) && (context.getLastThrowable() == null
				|| isDeadLockExceptionTheCause(context.getLastThrowable()));
		logger.info(
				"````````````````````````````````````````````````````````````````` canItBeRetried = "
						+ canItBeRetried + " , ````````` retry count = " + context.getRetryCount());
		return canItBeRetried;
	}

	/**
	 * Checks whether the message of the given exception reports a deadlock.
	 *
	 * @param throwable
	 * @return
	 */
	private boolean isDeadLockExceptionTheCause(Throwable throwable) {
		String message = throwable.getMessage();
		// A null message becomes empty and so never matches. Lowercasing makes the match
		// case-insensitive, because the phrase constant is lower case.
		message = message != null ? message.toLowerCase() : "";

		// Only the top-level exception's own message is searched, not its causes. For example,
		// "ERROR: Deadlock detected while waiting for resource" matches.
		boolean isDeadLockException = message.indexOf(DEADLOCK) > -1 ? Boolean.TRUE : Boolean.FALSE;
		logger.info(
				"````````````````````````````````````````````````````````````````` Is deadlock Exception?  " + isDeadLockException);

		return isDeadLockException;
	}
}
