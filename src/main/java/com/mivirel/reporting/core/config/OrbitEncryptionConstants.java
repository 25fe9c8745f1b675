package com.mivirel.reporting.core.config;

/**
 * This class has constants for encryption/decryption of properties 
 * specified in application config files
 */
public final class OrbitEncryptionConstants {

	  /**
	   * Throws even when the constructor is called reflectively.
	   */
	  private OrbitEncryptionConstants() {
        // Prevent instantiation of utility class
        throw new IllegalStateException("Utility class!");
    }

	/**
	 * Passed to setPassword; each encryption draws its salt from the random salt generator below.
	 */
	public static final String PROPERTY_ENCRYPTION_PASSWORD = "CHANGE_ME_ENCRYPTION_PASSWORD";
	public static final String PROPERTY_ENCRYPTION_ALGORITHM = "PBEWithMD5AndDES";
	/**
	 * Kept as a string because the config setters are given strings.
	 */
	public static final String PROPERTY_ENCRYPTION_KEY_OBTAIN_ITTERATIONS = "1000";
	public static final String PROPERTY_ENCRYPTION_PROVIDER_NAME = "SunJCE";
	public static final String PROPERTY_ENCRYPTION_OUTPUT_TYPE = "base64";
	public static final String PROPERTY_ENCRYPTION_SALT_GENERATOR = "org.jasypt.salt.RandomSaltGenerator";
}
