/*
 * Holds one audit log entry as three optional elements, written in the order text, status,
 * timestamp. Each field is a JAXBElement, so absent, nil and valued elements can be told apart.
 * The ObjectFactory create...AuditLogEntryData... methods build the matching elements.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for AuditLogEntryData complex type: one audit log line of a message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuditLogEntryData", propOrder = {
    "localizedText",
    "status",
    "timeStamp"
})
public class AuditLogEntryData {

    // The field is null when the element is absent. When it is present but nil, the JAXBElement's
    // isNil() is true and getValue() is null.
    @XmlElementRef(name = "localizedText", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<String> localizedText;
    // Setting it needs a JAXBElement with this QName and scope. createAuditLogEntryDataStatus
    // builds one, and a plain String can't be passed.
    @XmlElementRef(name = "status", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<String> status;
    // XMLGregorianCalendar keeps the timestamp in its lexical XML form. Converting it to java.time
    // is left to the reader.
    @XmlElementRef(name = "timeStamp", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> timeStamp;

    public JAXBElement<String> getLocalizedText() {
        return localizedText;
    }

    public void setLocalizedText(JAXBElement<String> value) {
        this.localizedText = value;
    }

    public JAXBElement<String> getStatus() {
        return status;
    }

    public void setStatus(JAXBElement<String> value) {
        this.status = value;
    }

    public JAXBElement<XMLGregorianCalendar> getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(JAXBElement<XMLGregorianCalendar> value) {
        this.timeStamp = value;
    }
}
