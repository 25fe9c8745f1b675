/*
 * Describes one way of delivering a process's output. It holds a DeliveryType, a server, plain and
 * to, cc and bcc user strings, an email subject and body, a zip flag, a file name, an id and a
 * DeliveryConfig of flags. It extends OrbitProcessParent and adds only accessors. Jackson skips
 * unknown JSON fields when reading and leaves out null fields when writing.
 */
package com.mivirel.reporting.schedule.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.mivirel.reporting.schedule.enums.DeliveryType;

import java.io.Serializable;

@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )
public class OutputDelivery extends OrbitProcessParent implements Serializable{

	private static final long serialVersionUID = 1L;

	private DeliveryType deliveryType;
	
	private String server;
	
	/**
	 * Users and the to, cc and bcc lists are each a single String, so any splitting into separate
	 * entries happens outside this class.
	 */
	private String users;
	
	private String toUsers;
	
	private String ccUsers;
	
	private String bccUsers;
	
	private String emailBody;
	
	/**
	 * Primitive boolean defaulting to false, so it is always written to JSON, even when false,
	 * since NON_NULL drops only nulls.
	 */
	private boolean zipOuput = false;
	
	/**
	 * Null until set, so it is omitted from JSON output by default.
	 */
	private String fileName = null;
	
	private Long deliveryId;
	
	private String emailSubject;
	
	/**
	 * Held by reference, and its own flags may be null.
	 */
	private DeliveryConfig deliveryConfig;

	/**
	 * @return the server
	 */
	public String getServer() {
		return server;
	}

	/**
	 * @param server the server to set
	 */
	public void setServer( String server ) {
		this.server = server;
	}

	/**
	 * @return the users
	 */
	public String getUsers() {
		return users;
	}

	/**
	 * @param users the users to set
	 */
	public void setUsers( String users ) {
		this.users = users;
	}
	
	public DeliveryType getDeliveryType()
	{
		return deliveryType;
	}
	
	public void setDeliveryType( DeliveryType deliveryType )
	{
		this.deliveryType = deliveryType;
	}

	public String getToUsers() {
		return toUsers;
	}

	public void setToUsers( String toUsers ) {
		this.toUsers = toUsers;
	}

	public String getCcUsers() {
		return ccUsers;
	}

	public void setCcUsers( String ccUsers ) {
		this.ccUsers = ccUsers;
	}

	public String getBccUsers() {
		return bccUsers;
	}

	public void setBccUsers( String bccUsers ) {
		this.bccUsers = bccUsers;
	}

	public String getEmailBody() {
		return emailBody;
	}

	public void setEmailBody( String emailBody ) {
		this.emailBody = emailBody;
	}

	public boolean isZipOuput() {
		return zipOuput;
	}

	public void setZipOuput( boolean zipOuput ) {
		this.zipOuput = zipOuput;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName( String fileName ) {
		this.fileName = fileName;
	}

	public Long getDeliveryId() {
		return deliveryId;
	}

	public void setDeliveryId( Long deliveryId ) {
		this.deliveryId = deliveryId;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject( String emailSubject ) {
		this.emailSubject = emailSubject;
	}

	public DeliveryConfig getDeliveryConfig() {
		return deliveryConfig;
	}

	public void setDeliveryConfig( DeliveryConfig deliveryConfig ) {
		this.deliveryConfig = deliveryConfig;
	}
	
	
}
