package com.mivirel.reporting.collaboration.tx;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

/**
 * Delineates a database transaction as rollback on exceptions and ready only data.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Transactional(readOnly = true, rollbackFor = Throwable.class)
public @interface OrbitReadTransaction {
  //Marker interface
}
