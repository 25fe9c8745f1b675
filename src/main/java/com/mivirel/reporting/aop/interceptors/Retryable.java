/*
 * Runtime-retained marker annotation. RetryMethodInterceptor checks for it by reflection to send a
 * method to the retrying template.
 */
package com.mivirel.reporting.aop.interceptors;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface Retryable {

}
