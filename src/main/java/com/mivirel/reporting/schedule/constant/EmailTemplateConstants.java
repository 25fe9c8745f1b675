package com.mivirel.reporting.schedule.constant;

/**
 * Relative resource paths with no leading slash. Loaded via Class.getResource they resolve against
 * the calling class's package, and via a ClassLoader from the classpath root. Names must match
 * exactly, including the hyphen in the license user report file.
 */
public class EmailTemplateConstants {

	/**
	 * Email logo resource
	 * 
	 */
	public static final String EMAIL_LOGO = "email_templates/images/logo-white.png";
	
	/**
	 * User excel data import
	 * 
	 */
	public static final String USER_IMPORTS = "email_templates/user_imports.html";
	
	/**
	 * Email template for user activation 
	 * 
	 */
	public static final String USER_ACTIVATION = "email_templates/user_activation.html";
	
	/**
	 * SAML user activation template 
	 */
	public static final String SAML_USER_ACTIVATION = "email_templates/saml_user_activation.html";
	
	/**
	 * Email template for user password change 
	 * 
	 */
	public static final String PASSWORD_CHANGE_REQUEST = "email_templates/password_change_request.html";
	
	/**
	 * Email template for new user password generation 
	 * 
	 */
	public static final String LOGIN_CREDENTIALS = "email_templates/login_credentials.html";
   	/**
	 * Email template for HTML PROCESS VIEW 
	 * 
	 */
	public static final String HTML_PROCESS_VIEW = "email_templates/html_process_view.html";
	
	/**
	 * Email template for process completion notification
	 * 
	 */
	public static final String PROCESS_COMPLETE_ATTACHMENT_NOTIFICATION = "email_templates/process_complete_attachment_notification.html";
	
	/**
	 * Email template for Process Status Notification
	 * 
	 */
	public static final String PROCESS_STATUS_NOTIFICATION = "email_templates/process_status_notification.html";
	
	/**
	 * Email template for Email bursting delivery
	 * 
	 */
	public static final String EMAIL_BURSTING = "email_templates/email_bursting.html";
	
	/**
	 * Email template for License User Report
	 * 
	 */
	public static final String LICENSE_USER_REPORT = "email_templates/license_user-report.html";
	
	/**
	 * Email template for License Expiry
	 * 
	 */
	public static final String LICENSE_EXPIRY = "email_templates/license_expiry.html";
	
	/**
	 * Template for Testing Email
	 * 
	 */
	public static final String TEST_EMAIL = "email_templates/test_email.html";
	
	/**
	 * Template for customer activation using tenant email.
	 * 
	 */
	public static final String CUSTOMER_ACTIVATION = "email_templates/customer_activation.html";
	
	
	
	/**
	 * Prevent instantiation
	 */
	private EmailTemplateConstants() {
		// Throwing blocks instantiation even through reflection.
		throw new IllegalStateException("Constants class!");
	}
}
