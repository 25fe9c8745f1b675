/*
 * Wraps every method of the service and controller packages in two pieces of advice. logAround
 * logs entry with the arguments and exit with the result, but only when debug is enabled. It also
 * catches IllegalArgumentException, logs the arguments and rethrows the same exception.
 * logAfterThrowing runs for any exception that leaves a matched method, so an
 * IllegalArgumentException can produce two error lines for one call.
 */
package com.mivirel.reporting.aop.logging;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the entry and exit of service and controller methods at debug level, and every exception
 * that leaves one of them at error level.
 */
@Aspect
public class LoggingAspect {

    private final Logger log = LoggerFactory.getLogger(LoggingAspect.class);

    /**
     * The "..*" form matches types in these packages and all their subpackages, so a new
     * subpackage is covered with no change here.
     */
    @Pointcut("within(com.mivirel.reporting.services..*) || within(com.mivirel.reporting.web.controllers..*)")
    public void loggingPointcut() {
        // the pointcut body is never run
    }

    @AfterThrowing(pointcut = "loggingPointcut()", throwing = "e")
    public void logAfterThrowing(JoinPoint joinPoint, Throwable e) {
        // Logs the cause when there is one and the exception's own message otherwise. A wrapper
        // around an inner exception shows the inner one, while an exception with no cause and no
        // message prints "null".
        log.error("Exception in {}.{}() with cause = {}", joinPoint.getSignature().getDeclaringTypeName(),
                joinPoint.getSignature().getName(), e.getCause() != null ? e.getCause() : e.getMessage());
    }

    @Around("loggingPointcut()")
    public Object logAround(ProceedingJoinPoint joinPoint) throws Throwable {
        // This guard keeps Arrays.toString from building the argument text when debug is off.
        if (log.isDebugEnabled()) {
            log.debug("Enter: {}.{}() with argument[s] = {}", joinPoint.getSignature().getDeclaringTypeName(),
                    joinPoint.getSignature().getName(), Arrays.toString(joinPoint.getArgs()));
        }
        try {
            // Runs the target with its original arguments. Exceptions other than
            // IllegalArgumentException pass through this method unlogged and are left to
            // logAfterThrowing.
            Object result = joinPoint.proceed();
            if (log.isDebugEnabled()) {
                log.debug("Exit: {}.{}() with result = {}", joinPoint.getSignature().getDeclaringTypeName(),
                        joinPoint.getSignature().getName(), result);
            }
            return result;
        } catch (IllegalArgumentException e) {
            // Rethrowing the same instance means callers see the exception unchanged; the log line
            // only adds the arguments that caused it.
            log.error("Illegal argument: {} in {}.{}()", Arrays.toString(joinPoint.getArgs()),
                    joinPoint.getSignature().getDeclaringTypeName(), joinPoint.getSignature().getName());
            throw e;
        }
    }
}
