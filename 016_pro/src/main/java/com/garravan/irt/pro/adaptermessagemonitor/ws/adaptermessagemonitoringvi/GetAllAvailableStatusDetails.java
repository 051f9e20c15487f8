package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.Locale;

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
 *         &lt;element name="locale" type="{urn:com.sap.aii.mdt.server.adapterframework.ws}Locale"/>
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
    "locale"
})
@XmlRootElement(name = "getAllAvailableStatusDetails")
public class GetAllAvailableStatusDetails {

    // Locale here is the ws package's own Locale type, not java.util.Locale. The field is required
    // and nillable, so leaving it null sends an xsi:nil locale element instead of omitting it.
    @XmlElement(required = true, nillable = true)
    protected Locale locale;

    /**
     * Gets the value of the locale property.
     *
     * @return possible object is
     * {@link Locale }
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets the value of the locale property.
     *
     * @param value allowed object is
     *              {@link Locale }
     */
    public void setLocale(Locale value) {
        this.locale = value;
    }

}
