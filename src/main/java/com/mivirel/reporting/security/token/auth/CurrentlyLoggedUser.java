/*
 * Marks a controller parameter or type so that Spring Security injects the current principal,
 * through the @AuthenticationPrincipal meta-annotation it carries.
 */
package com.mivirel.reporting.security.token.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.core.annotation.AuthenticationPrincipal;

@Target({ElementType.PARAMETER, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@AuthenticationPrincipal
public @interface CurrentlyLoggedUser {

}
