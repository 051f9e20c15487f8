package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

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
 *         &lt;element name="errorLabelID" type="{http://www.w3.org/2001/XMLSchema}int"/>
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
    "errorLabelID"
})
@XmlRootElement(name = "getErrorCodes")
public class GetErrorCodes {

    // The boxed Integer with type = Integer.class lets null be sent as xsi:nil for the schema's
    // xs:int. A primitive int would always send a number, which would be 0 when unset.
    @XmlElement(required = true, type = Integer.class, nillable = true)
    protected Integer errorLabelID;

    /**
     * Gets the value of the errorLabelID property.
     *
     * @return possible object is
     * {@link Integer }
     */
    public Integer getErrorLabelID() {
        // This is null when the element arrived as xsi:nil.
        return errorLabelID;
    }

    /**
     * Sets the value of the errorLabelID property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setErrorLabelID(Integer value) {
        this.errorLabelID = value;
    }

}
