/*
 * Sets up Spring beans for the ext-direct-spring library. A shared Jackson mapper leaves null
 * fields out of the JSON and writes null map keys with a custom converter. The router
 * configuration uses that mapper through the JSON handler. It sends exception messages but not
 * stack traces, and maps three exception types to fixed message codes. jsonHandler calls
 * objectMapper directly. Because this is a @Configuration class, Spring returns the container's
 * single mapper bean for that call, not a new instance.
 */
package com.mivirel.reporting.extdirectspring.config;

import ch.ralscha.extdirectspring.util.JsonHandler;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.dto.query.CustomNullKeyConverter;
import com.mivirel.reporting.metadata.exceptions.OrbitMetadataSecurityException;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.AccessDeniedException;

@ComponentScan("ch.ralscha.extdirectspring")
@Configuration
public class ExtDirectSpringConfiguration {
    @Bean
    public ObjectMapper objectMapper() {
	ObjectMapper mapper = new ObjectMapper();
	mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	mapper.getSerializerProvider().setNullKeySerializer(new CustomNullKeyConverter());
	return mapper;
    }
 
    @Bean
    public ch.ralscha.extdirectspring.controller.Configuration configuration() {
	ch.ralscha.extdirectspring.controller.Configuration config = new ch.ralscha.extdirectspring.controller.Configuration();
	config.setJsonHandler(jsonHandler());
	config.setDefaultExceptionMessage("Server Error");
	config.setSendExceptionMessage(true);
	// 3600000 milliseconds is one hour.
	config.setTimeout(3600000);
	config.setSendStacktrace(false);
	// Exceptions of these classes are reported to the client by these codes in place of their own
	// text.
	Map<Class<?>, String> exceptionToMessage = new HashMap<Class<?>, String>();
	exceptionToMessage.put(OrbitMetadataException.class, "METADATA_EXP");
  exceptionToMessage.put(OrbitMetadataSecurityException.class, "METADATA_SECURITY_EXP");
  exceptionToMessage.put(AccessDeniedException.class, "ACCESS_DENIED");
	config.setExceptionToMessage(exceptionToMessage);
	return config;
    }
 
    @Bean
    public JsonHandler jsonHandler() {
	JsonHandler jsonHandler = new JsonHandler();
	jsonHandler.setMapper(objectMapper());
	return jsonHandler;
    }
}
