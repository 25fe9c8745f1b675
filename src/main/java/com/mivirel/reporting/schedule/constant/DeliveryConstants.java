package com.mivirel.reporting.schedule.constant;

/**
 * Delivery constants needed to use by different deliveries
 * 
 * 
 *
 */
public class DeliveryConstants {

	/**
	 * Delivery id to be used for scheduled jobs metadata.
	 */
	public static final String DELEVERY_ID = "deliveryId";
	
	/**
	 * Output file path to be used for scheduled jobs metadata.
	 */
	public static final String OUTPUT_FILE_PATH = "outputFilePath";
	
	/**
	 * file name to be used for scheduled jobs metadata.
	 */
	public static final String FILE_NAME = "fileName";
	
	/**
	 * delivery name to be used for scheduled jobs metadata.
	 */
	public static final String DELIVERY_NAME = "deliveryName";
	
	/**
	 * delivery config to be used for scheduled jobs metadata.
	 */
	public static final String DELIVERY_CONFIG = "deliveryConfig";

	/**
	 * Throws even if reached through reflection, since the class only holds metadata keys. Readers
	 * look entries up by these exact strings, so changing a value breaks that lookup.
	 */
	private DeliveryConstants() {
		throw new IllegalStateException("Constants class!");
	}
	
	
}
