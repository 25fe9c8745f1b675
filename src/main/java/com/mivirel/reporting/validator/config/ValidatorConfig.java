/*
 * Exposes a Spring-managed Bean Validation validator, backed by LocalValidatorFactoryBean, for
 * injection wherever a javax.validation.Validator is needed.
 */
package com.mivirel.reporting.validator.config;

import javax.validation.Validator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

@Configuration
public class ValidatorConfig {

	@Bean
	public Validator validator() {
		return new LocalValidatorFactoryBean();
	}

}
