package com.mivirel.reporting.peoplesoft.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="isValidUser" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "isValidUser"
})
@XmlRootElement(name = "QAS_LOGIN_RESP_MSG", namespace = "http://xmlns.oracle.com/Enterprise/Tools/schemas/QAS_LOGIN_RESP_MSG.VERSION_1")
public class PsLoginResponse {

    // There is no @XmlElement, so the element name defaults to the field name "isValidUser".
    // Renaming the field changes the XML it reads. The value is a string, not a boolean.
    protected String isValidUser;

    /**
     * Gets the value of the isValidUser property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIsValidUser() {
        return isValidUser;
    }

    /**
     * Sets the value of the isValidUser property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIsValidUser(String value) {
        this.isValidUser = value;
    }

}
