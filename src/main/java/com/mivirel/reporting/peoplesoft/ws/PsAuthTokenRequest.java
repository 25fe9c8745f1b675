package com.mivirel.reporting.peoplesoft.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *         &lt;element name="PSTOKEN" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "pstoken"
})
@XmlRootElement(name = "QAS_AUTHTOKEN_REQ_MSG", namespace = "http://xmlns.oracle.com/Enterprise/Tools/schemas/QAS_AUTHTOKEN_REQ_MSG.VERSION_1")
public class PsAuthTokenRequest {

    // With field access, the XML binding comes from these field annotations; the
    // getPSTOKEN/setPSTOKEN names play no part. The field name must match the propOrder entry
    // "pstoken". The element is required by the schema.
    @XmlElement(name = "PSTOKEN", required = true)
    protected String pstoken;

    /**
     * Gets the value of the pstoken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPSTOKEN() {
        return pstoken;
    }

    /**
     * Sets the value of the pstoken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPSTOKEN(String value) {
        this.pstoken = value;
    }

}
