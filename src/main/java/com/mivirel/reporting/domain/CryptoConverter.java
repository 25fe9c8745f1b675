package com.mivirel.reporting.domain;

import com.mivirel.reporting.core.config.OrbitEncryptionConstants;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.SimpleStringPBEConfig;
import org.springframework.stereotype.Component;

/**
 * Keeps secrets (data source and delivery passwords) encrypted in their columns. It uses the same
 * password-based encryption settings as Orbit's property encryptor (OrbitEncryptionConstants), so
 * a value written by one can be read by the other. Each encryption draws a random salt, so the
 * same text gives a different column value every time. JPA creates its own instance; Spring
 * creates one for code that encrypts directly.
 */
@Converter
@Component
public class CryptoConverter implements AttributeConverter<String, String> {

	private final StandardPBEStringEncryptor encryptor;

	public CryptoConverter() {
		SimpleStringPBEConfig config = new SimpleStringPBEConfig();
		config.setAlgorithm(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_ALGORITHM);
		config.setPassword(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_PASSWORD);
		config.setKeyObtentionIterations(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_KEY_OBTAIN_ITTERATIONS);
		config.setProviderName(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_PROVIDER_NAME);
		config.setStringOutputType(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_OUTPUT_TYPE);
		config.setSaltGeneratorClassName(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_SALT_GENERATOR);
		encryptor = new StandardPBEStringEncryptor();
		encryptor.setConfig(config);
	}

	@Override
	public String convertToDatabaseColumn(String attribute) {
		return attribute == null ? null : encryptor.encrypt(attribute);
	}

	@Override
	public String convertToEntityAttribute(String dbData) {
		return dbData == null ? null : encryptor.decrypt(dbData);
	}
}
