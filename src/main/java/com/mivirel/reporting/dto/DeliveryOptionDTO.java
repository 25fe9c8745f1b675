/*
 * Copies a DeliveryOption into a serializable bean for the delivery settings and carries edits
 * back as plain fields. The copying constructor reads every getter of the entity, and the
 * no-argument constructor with setters lets the bean be bound from a request. The fields cover
 * connection data (server, port, user, password, security), file and printer targets, four Boolean
 * flags and a string property map.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.schedule.enums.DeliveryType;

import java.io.Serializable;
import java.util.Map;

/**
 * A delivery option as the delivery settings show and send it back; the fields are those of
 * DeliveryOption.
 */
public class DeliveryOptionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private DeliveryType deliveryType;
	private String username;
	private String password;
	private String servername;
	private String security;
	/**
	 * A primitive int, so a bean built empty or bound without a port holds 0 rather than null, and
	 * 0 cannot be told apart from an unset port.
	 */
	private int port;
	private String name;
	private String description;
	private String remotefile;
	private String remotedirectory;
	private String secured;
	private String serveralias;
	private String number;
	private String printer;
	private String printserveralias;
	/**
	 * The flags are Boolean objects: null means not given, which is distinct from false. Code that
	 * unboxes them, as in if (getDateFlag()), throws NullPointerException when the flag is null.
	 */
	private Boolean defaultFlag;
	private Boolean dateFlag;
	private Boolean timeFlag;
	private Boolean stringFlag;
	/**
	 * Extra settings as string pairs; null in an empty bean, so check before iterating.
	 */
	private Map<String, String> properties;

	/**
	 * Leaves every object field null, deliveryType included, and the port 0, for binding through
	 * the setters.
	 */
	public DeliveryOptionDTO() {
	}

	/**
	 * Reads each field from the entity at this moment, the password included. A null
	 * deliveryOption fails at the first getter call.
	 */
	public DeliveryOptionDTO(DeliveryOption deliveryOption) {
		this.id = deliveryOption.getId();
		this.deliveryType = deliveryOption.getDeliveryType();
		this.username = deliveryOption.getUsername();
		this.password = deliveryOption.getPassword();
		this.servername = deliveryOption.getServername();
		this.security = deliveryOption.getSecurity();
		this.port = deliveryOption.getPort();
		this.name = deliveryOption.getName();
		this.description = deliveryOption.getDescription();
		this.remotefile = deliveryOption.getRemotefile();
		this.remotedirectory = deliveryOption.getRemotedirectory();
		this.secured = deliveryOption.getSecured();
		this.serveralias = deliveryOption.getServeralias();
		this.number = deliveryOption.getNumber();
		this.printer = deliveryOption.getPrinter();
		this.printserveralias = deliveryOption.getPrintserveralias();
		this.defaultFlag = deliveryOption.getDefaultFlag();
		this.dateFlag = deliveryOption.getDateFlag();
		this.timeFlag = deliveryOption.getTimeFlag();
		this.stringFlag = deliveryOption.getStringFlag();
		this.properties = deliveryOption.getProperties();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public DeliveryType getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(DeliveryType deliveryType) {
		this.deliveryType = deliveryType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServername() {
		return servername;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	/**
	 * Returns 0 for a bean that was never given a port.
	 */
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRemotefile() {
		return remotefile;
	}

	public void setRemotefile(String remotefile) {
		this.remotefile = remotefile;
	}

	public String getRemotedirectory() {
		return remotedirectory;
	}

	public void setRemotedirectory(String remotedirectory) {
		this.remotedirectory = remotedirectory;
	}

	public String getSecured() {
		return secured;
	}

	public void setSecured(String secured) {
		this.secured = secured;
	}

	public String getServeralias() {
		return serveralias;
	}

	public void setServeralias(String serveralias) {
		this.serveralias = serveralias;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPrinter() {
		return printer;
	}

	public void setPrinter(String printer) {
		this.printer = printer;
	}

	public String getPrintserveralias() {
		return printserveralias;
	}

	public void setPrintserveralias(String printserveralias) {
		this.printserveralias = printserveralias;
	}

	/**
	 * May return null as well as true or false, so compare with Boolean.TRUE.equals before
	 * branching on it.
	 */
	public Boolean getDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(Boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	public Boolean getDateFlag() {
		return dateFlag;
	}

	public void setDateFlag(Boolean dateFlag) {
		this.dateFlag = dateFlag;
	}

	public Boolean getTimeFlag() {
		return timeFlag;
	}

	public void setTimeFlag(Boolean timeFlag) {
		this.timeFlag = timeFlag;
	}

	public Boolean getStringFlag() {
		return stringFlag;
	}

	public void setStringFlag(Boolean stringFlag) {
		this.stringFlag = stringFlag;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
