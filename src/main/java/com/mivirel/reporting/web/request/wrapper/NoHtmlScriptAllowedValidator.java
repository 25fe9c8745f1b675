/*
 * Bean Validation check for String values marked NoHtmlScriptAllowed; Spring injects
 * OrbitHttpSecurity, whose router data filter decides whether the value is passed through
 * WebUtils.cleanXSS and in which mode.
 */
package com.mivirel.reporting.web.request.wrapper;

import com.mivirel.reporting.security.config.OrbitHttpSecurity;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NoHtmlScriptAllowedValidator
        implements ConstraintValidator<NoHtmlScriptAllowed, String> {

    @Autowired
    private OrbitHttpSecurity orbitHttpSecurity;

    @Override
    public void initialize(NoHtmlScriptAllowed constraintAnnotation) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // The filter's strict flag selects the policy-sanitizing branch of cleanXSS instead of
        // escaping.
        if (orbitHttpSecurity.getRouterDataFilter().isEnable()) {
            value = WebUtils.cleanXSS(orbitHttpSecurity.getRouterDataFilter().isStrict(),
                    value);
        }
        return true;
    }
}
