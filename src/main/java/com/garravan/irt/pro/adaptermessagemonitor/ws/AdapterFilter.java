/*
 * Holds the selection sent with a message list request, and JAXB reads and writes it through its
 * annotated fields rather than its accessors. The archive flag is always written. Each other
 * criterion is a JAXBElement that is left out of the XML while the field is null. Its element name
 * and namespace must match a declaration in ObjectFactory whose scope is this class. Callers build
 * those elements with the createAdapterFilter... methods of ObjectFactory and hand them to the
 * setters.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for AdapterFilter complex type: selection of a message list request. archive
 * chooses the archived messages instead of the current ones; the other elements, when present,
 * restrict the list to messages started in the time range, of the sender and receiver party and
 * component, and of the interface.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdapterFilter", propOrder = {
    "archive",
    "fromTime",
    "_interface",
    "receiverName",
    "receiverParty",
    "senderName",
    "senderParty",
    "toTime"
})
public class AdapterFilter {

    // A primitive, so it starts false and is written on every request; unlike the JAXBElement
    // criteria below, there is no way to omit it.
    protected boolean archive;
    // Lower bound of the time range, built with ObjectFactory.createAdapterFilterFromTime. A
    // JAXBElement whose value is null is written as a nil element, which is not the same as
    // leaving this field null and writing nothing.
    @XmlElementRef(name = "fromTime", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> fromTime;
    // The element is called interface, which is a Java keyword, so the field gets the underscore;
    // propOrder names the field while the annotation names the element.
    @XmlElementRef(name = "interface", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageInterface> _interface;
    @XmlElementRef(name = "receiverName", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> receiverName;
    @XmlElementRef(name = "receiverParty", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageParty> receiverParty;
    @XmlElementRef(name = "senderName", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> senderName;
    @XmlElementRef(name = "senderParty", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageParty> senderParty;
    // Last in propOrder, so it is written after senderParty; the propOrder list fixes the order of
    // the elements in the XML.
    @XmlElementRef(name = "toTime", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> toTime;

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean value) {
        this.archive = value;
    }

    public JAXBElement<XMLGregorianCalendar> getFromTime() {
        return fromTime;
    }

    public void setFromTime(JAXBElement<XMLGregorianCalendar> value) {
        this.fromTime = value;
    }

    public JAXBElement<MessageInterface> getInterface() {
        return _interface;
    }

    // Expects an element from createAdapterFilterInterface. The reference is stored as given, so a
    // later setValue on that element changes what this filter sends.
    public void setInterface(JAXBElement<MessageInterface> value) {
        this._interface = value;
    }

    public JAXBElement<String> getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(JAXBElement<String> value) {
        this.receiverName = value;
    }

    public JAXBElement<MessageParty> getReceiverParty() {
        return receiverParty;
    }

    public void setReceiverParty(JAXBElement<MessageParty> value) {
        this.receiverParty = value;
    }

    public JAXBElement<String> getSenderName() {
        return senderName;
    }

    public void setSenderName(JAXBElement<String> value) {
        this.senderName = value;
    }

    public JAXBElement<MessageParty> getSenderParty() {
        return senderParty;
    }

    public void setSenderParty(JAXBElement<MessageParty> value) {
        this.senderParty = value;
    }

    public JAXBElement<XMLGregorianCalendar> getToTime() {
        return toTime;
    }

    public void setToTime(JAXBElement<XMLGregorianCalendar> value) {
        this.toTime = value;
    }
}
