package com.mivirel.reporting.web.request.wrapper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Marks a String field whose value must carry no HTML or script; checked by
 * NoHtmlScriptAllowedValidator when the router data filter is enabled.
 */
@Documented
@Constraint(validatedBy = NoHtmlScriptAllowedValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface NoHtmlScriptAllowed {

    String message() default "HTML or script content is not allowed";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
