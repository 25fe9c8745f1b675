package com.mivirel.reporting.peoplesoft.ws;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.mivirel.reporting.peoplesoft.ws package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Element name paired with the login-request namespace. It is used by
     * createUserVerificationAttempt.
     */
    private final static QName _UserVerificationAttempt_QNAME = new QName("http://xmlns.oracle.com/Enterprise/Tools/schemas/QAS_LOGIN_REQ_MSG.VERSION_1", "UserVerificationAttempt");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.mivirel.reporting.peoplesoft.ws
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link PsLoginResponse }
     * 
     */
    public PsLoginResponse createQASLOGINRESPMSG() {
        // The factory method names follow the XML root element names, not the Java class names.
        return new PsLoginResponse();
    }

    /**
     * Create an instance of {@link PsAuthTokenResponse }
     * 
     */
    public PsAuthTokenResponse createQASAUTHTOKENRESPMSG() {
        return new PsAuthTokenResponse();
    }

    /**
     * Create an instance of {@link PsAuthTokenRequest }
     * 
     */
    public PsAuthTokenRequest createQASAUTHTOKENREQMSG() {
        return new PsAuthTokenRequest();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://xmlns.oracle.com/Enterprise/Tools/schemas/QAS_LOGIN_REQ_MSG.VERSION_1", name = "UserVerificationAttempt")
    public JAXBElement<Object> createUserVerificationAttempt(Object value) {
        // The declared type is Object, so any value is wrapped as given and written under the
        // UserVerificationAttempt element.
        return new JAXBElement<Object>(_UserVerificationAttempt_QNAME, Object.class, null, value);
    }

}
