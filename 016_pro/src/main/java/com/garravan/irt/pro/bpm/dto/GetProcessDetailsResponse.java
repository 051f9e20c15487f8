package com.garravan.irt.pro.bpm.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getProcessDetailsResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="getProcessDetailsResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="return" type="{http://api.facade.bpem.sap.com/}processDetails" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProcessDetailsResponse", propOrder = {
    "_return"
})
public class GetProcessDetailsResponse {

    // Named _return since return is a keyword; the annotation maps it back to the return element.
    @XmlElement(name = "return")
    protected ProcessDetails _return;

    /**
     * Gets the value of the return property.
     *
     * @return possible object is
     * {@link ProcessDetails }
     */
    public ProcessDetails getReturn() {
        // Null when the response has no return element, since it is optional; unlike the list
        // response, nothing is created lazily.
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value allowed object is
     *              {@link ProcessDetails }
     */
    public void setReturn(ProcessDetails value) {
        this._return = value;
    }
}
