/*
 * Empty Spring MVC interceptor that keeps every HandlerInterceptorAdapter default, so preHandle
 * returns true.
 */
package com.mivirel.reporting.domain.security;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class TenantInstanceIntercepter extends HandlerInterceptorAdapter {

}
