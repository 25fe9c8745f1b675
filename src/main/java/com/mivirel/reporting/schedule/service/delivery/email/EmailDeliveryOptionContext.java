/*
 * Holds the two inputs an email delivery reads: custom properties such as template, attachment and
 * arguments, and a Spring SimpleMailMessage whose sender, recipients and subject form the base
 * message.
 */
package com.mivirel.reporting.schedule.service.delivery.email;

import org.springframework.mail.SimpleMailMessage;

public class EmailDeliveryOptionContext {

	private EmailCustomPropertiesDTO emailCustomPropertiesDTO;
	
	private SimpleMailMessage simpleMailMessage;

	public EmailCustomPropertiesDTO getEmailCustomPropertiesDTO() {
		return emailCustomPropertiesDTO;
	}

	public void setEmailCustomPropertiesDTO(EmailCustomPropertiesDTO emailCustomPropertiesDTO) {
		this.emailCustomPropertiesDTO = emailCustomPropertiesDTO;
	}

	public SimpleMailMessage getSimpleMailMessage() {
		return simpleMailMessage;
	}

	public void setSimpleMailMessage(SimpleMailMessage simpleMailMessage) {
		this.simpleMailMessage = simpleMailMessage;
	}
	
	
	
}
