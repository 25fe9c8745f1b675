/*
 * Holds the settings of one delivery option for the delivery code, which reads them through
 * getters only; an instance can be created only through the nested builder. The builder starts
 * either from a bare delivery type or from a stored DeliveryOption entity and takes further values
 * through chained setters. build() then checks the fields that FTP, SFTP and EMAIL require before
 * copying every builder field into a new context. Email and FTP specifics sit in their own
 * sub-context objects, which the builder receives only through their setters.
 */
package com.mivirel.reporting.schedule.service.delivery;

import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.delivery.email.EmailDeliveryOptionContext;
import com.mivirel.reporting.schedule.service.delivery.exception.DeliveryContextBuildException;
import com.mivirel.reporting.schedule.service.delivery.impl.FtpDeliveryOptionContext;

import java.util.Map;

/**
 * DeliveryOptionContext is inner representation of all delivery option
 * types
 * 
 * DeliveryOptionContextBuilder builds DeliveryOptionContext object
 */
public class DeliveryOptionContext {

    private Long id;	
    private DeliveryType deliveryType;
    private String username;
    private String password;
    private String servername;
    private String security;
    /**
     * This is a primitive int, so it stays 0 when the builder never sets a port.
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
     * The four flags are Boolean objects, so readers must allow for null when the source never set
     * them.
     */
    private Boolean defaultFlag;
    private Boolean dateFlag;
    private Boolean timeFlag;
    private Boolean stringFlag;
    /**
     * Holds the builder's map reference as is, so changes made to that map after build() are
     * visible through getProperties.
     */
    private Map<String, String> properties;
    /**
     * Set only through the builder's setter; the builder constructor that takes a DeliveryOption
     * leaves it null, and the FTP sub-context below is handled the same way.
     */
    private EmailDeliveryOptionContext emailDeliveryOptionContext;
    private FtpDeliveryOptionContext ftpDeliveryOptionContext;
	
    public Long getId() {
		return id;
	}

	public DeliveryType getDeliveryType() {
		return deliveryType;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getServername() {
		return servername;
	}

	public String getSecurity() {
		return security;
	}

	public int getPort() {
		return port;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getRemotefile() {
		return remotefile;
	}

	public String getRemotedirectory() {
		return remotedirectory;
	}

	public String getSecured() {
		return secured;
	}

	public String getServeralias() {
		return serveralias;
	}

	public String getNumber() {
		return number;
	}

	public String getPrinter() {
		return printer;
	}

	public String getPrintserveralias() {
		return printserveralias;
	}

	public Boolean getDefaultFlag() {
		return defaultFlag;
	}

	public Boolean getDateFlag() {
		return dateFlag;
	}

	public Boolean getTimeFlag() {
		return timeFlag;
	}

	public Boolean getStringFlag() {
		return stringFlag;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public EmailDeliveryOptionContext getEmailDeliveryOptionContext() {
		return emailDeliveryOptionContext;
	}

	public FtpDeliveryOptionContext getFtpDeliveryOptionContext() {
		return ftpDeliveryOptionContext;
	}

	/**
	 * Private, so every instance goes through DeliveryOptionContextBuilder.build() and its type
	 * checks; each builder field is copied one to one.
	 */
	private  DeliveryOptionContext(
    		DeliveryOptionContextBuilder deliveryOptionContextBuilder){
    	this.id = deliveryOptionContextBuilder.id;
    	this.deliveryType = deliveryOptionContextBuilder.deliveryType;
    	this.username = deliveryOptionContextBuilder.username;
    	this.password = deliveryOptionContextBuilder.password;
    	this.servername = deliveryOptionContextBuilder.servername;
    	this.security = deliveryOptionContextBuilder.security;
    	this.port = deliveryOptionContextBuilder.port;
    	this.name = deliveryOptionContextBuilder.name;
    	this.description = deliveryOptionContextBuilder.description;
    	this.remotefile = deliveryOptionContextBuilder.remotefile;
    	this.remotedirectory = deliveryOptionContextBuilder.remotedirectory;
    	this.secured = deliveryOptionContextBuilder.secured;
    	this.serveralias = deliveryOptionContextBuilder.serveralias;
    	this.number = deliveryOptionContextBuilder.number;
    	this.printer = deliveryOptionContextBuilder.printer;
    	this.printserveralias = deliveryOptionContextBuilder.printserveralias;
    	this.defaultFlag = deliveryOptionContextBuilder.defaultFlag;
    	this.dateFlag = deliveryOptionContextBuilder.dateFlag;
    	this.timeFlag = deliveryOptionContextBuilder.timeFlag;
    	this.stringFlag = deliveryOptionContextBuilder.stringFlag;
    	this.properties = deliveryOptionContextBuilder.properties;
    	this.emailDeliveryOptionContext = deliveryOptionContextBuilder.emailDeliveryOptionContext;
    	this.ftpDeliveryOptionContext = deliveryOptionContextBuilder.ftpDeliveryOptionContext;
    }

    /**
     * Collects the values for a DeliveryOptionContext. Fields start at Java defaults (null, and 0
     * for port), and each setter overwrites one field and returns this so calls can chain. Nothing
     * is validated until build().
     */
    public static class DeliveryOptionContextBuilder {

        private Long id;
		private DeliveryType deliveryType;
		private String username;
		private String password;
		private String servername;
		private String security;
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
		private Boolean defaultFlag;
		private Boolean dateFlag;
		private Boolean timeFlag;
		private Boolean stringFlag;
		private Map<String, String> properties;
		private EmailDeliveryOptionContext emailDeliveryOptionContext;
		private FtpDeliveryOptionContext ftpDeliveryOptionContext;


		/**
		 * Starts with only the type set; the type decides which checks build() applies.
		 */
		public DeliveryOptionContextBuilder(DeliveryType deliveryType){
            super();
            this.deliveryType = deliveryType;
        }

        /**
         * Copies every stored setting from the entity, including its id and type, but not the
         * email or FTP sub-contexts, which stay null until set. An EMAIL option built this way
         * therefore needs setEmailDeliveryOptionContext before build().
         */
        public DeliveryOptionContextBuilder(DeliveryOption deliveryOption){
            super();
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

        public DeliveryOptionContextBuilder setId(Long id) {
            this.id = id;
            return this;
        }
        /**
         * Overrides the type given to either constructor, which also changes the checks that
         * build() runs.
         */
        public DeliveryOptionContextBuilder setDeliveryType(DeliveryType deliveryType) {
            this.deliveryType = deliveryType;
            return this;
        }

        public DeliveryOptionContextBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        public DeliveryOptionContextBuilder setPassword(String password) {
        	this.password = password;
            return this;
        }

        public DeliveryOptionContextBuilder setServername(String servername) {
        	this.servername = servername;
            return this;
        }

        public DeliveryOptionContextBuilder setSecurity(String security) {
        	this.security = security;
            return this;
        }

        public DeliveryOptionContextBuilder setPort(int port) {
        	this.port = port;
            return this;
        }

        public DeliveryOptionContextBuilder setName(String name) {
        	this.name = name;
            return this;
        }

        public DeliveryOptionContextBuilder setDescription(String description) {
        	this.description = description;
            return this;
        }

        public DeliveryOptionContextBuilder setRemotefile(String remotefile) {
        	this.remotefile = remotefile;
            return this;
        }

        public DeliveryOptionContextBuilder setRemotedirectory(String remotedirectory) {
        	this.remotedirectory = remotedirectory;
            return this;
        }

        public DeliveryOptionContextBuilder setSecured(String secured) {
        	this.secured = secured;
            return this;
        }

        public DeliveryOptionContextBuilder setServeralias(String serveralias) {
        	this.serveralias = serveralias;
            return this;
        }

        public DeliveryOptionContextBuilder setNumber(String number) {
        	this.number = number;
            return this;
        }

        public DeliveryOptionContextBuilder setPrinter(String printer) {
        	this.printer = printer;
            return this;
        }

        public DeliveryOptionContextBuilder setPrintserveralias(String printserveralias) {
        	this.printserveralias = printserveralias;
            return this;
        }

        public DeliveryOptionContextBuilder setDefaultFlag(Boolean defaultFlag) {
        	this.defaultFlag = defaultFlag;
            return this;
        }

        public DeliveryOptionContextBuilder setDateFlag(Boolean dateFlag) {
        	this.dateFlag = dateFlag;
            return this;
        }

        public DeliveryOptionContextBuilder setTimeFlag(Boolean timeFlag) {
        	this.timeFlag = timeFlag;
            return this;
        }

        public DeliveryOptionContextBuilder setStringFlag(Boolean stringFlag) {
        	this.stringFlag = stringFlag;
            return this;
        }

        /**
         * The map is stored by reference, not copied.
         */
        public DeliveryOptionContextBuilder setProperties(Map<String, String> properties) {
        	this.properties = properties;
            return this;
        }

        public DeliveryOptionContextBuilder setEmailDeliveryOptionContext(
				EmailDeliveryOptionContext emailDeliveryOptionContext) {
        	this.emailDeliveryOptionContext = emailDeliveryOptionContext;
            return this;
        }

        public DeliveryOptionContextBuilder setFtpDeliveryOptionContext(FtpDeliveryOptionContext ftpDeliveryOptionContext) {
        	this.ftpDeliveryOptionContext = ftpDeliveryOptionContext;
            return this;
        }

        /**
         * Validates by delivery type and then creates the context. The builder itself is left
         * unchanged, so calling build() again gives another context with the same values.
         */
        public DeliveryOptionContext build() throws DeliveryContextBuildException {
        	// deliveryType must be set: switching on a null enum throws NullPointerException
        	// before any check runs.
        	switch(deliveryType){
			// FTP and SFTP each require a server name, and the test here is for null.
			case FTP:
				if(servername == null){
					throw new DeliveryContextBuildException("Server name should not be null or empty");
				}
				break;
			case SFTP:
				if(servername == null){
					throw new DeliveryContextBuildException("Server name should not be null or empty");
				}
				break;
			// The EMAIL case dereferences emailDeliveryOptionContext directly, so that context
			// must have been set and must hold a SimpleMailMessage.
			case EMAIL:
				if(emailDeliveryOptionContext.getSimpleMailMessage() == null){
					throw new DeliveryContextBuildException("SimpleMailMessage should not be null or empty");
				}
				// The message is rejected only when To, CC and BCC are all null; a message with
				// only a BCC address, for example, passes.
				if(emailDeliveryOptionContext.getSimpleMailMessage().getTo() == null
				   &&
				   emailDeliveryOptionContext.getSimpleMailMessage().getCc() == null
				   &&
				   emailDeliveryOptionContext.getSimpleMailMessage().getBcc() == null
				   ){
					throw new DeliveryContextBuildException("Recepient address (To or CC or BCC) cannot not be empty or null");
				}
				break;
			// Any other delivery type is built without checks.
			default:
				break;
        	}
            return new DeliveryOptionContext(this);
        }
    }
}
