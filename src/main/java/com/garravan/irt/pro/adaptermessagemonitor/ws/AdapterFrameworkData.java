/*
 * Carries one message entry as JAXB reads it from a message list response; JAXB fills the fields
 * directly, and the accessors only hand the JAXBElements over. Every field starts null and stays
 * null when its element is absent. An element sent as nil instead yields a JAXBElement whose
 * getValue() is null, so readers must check both levels before using a value. Element names and
 * the namespace must match the declarations in ObjectFactory scoped to this class, and propOrder
 * sets the element order when an instance is written.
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
 * <p>Java class for AdapterFrameworkData complex type: one message as listed by the adapter
 * message monitoring service. Every element is optional and nillable, so each field is a
 * JAXBElement that is null when the element was absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdapterFrameworkData", propOrder = {
    "connectionName",
    "direction",
    "endTime",
    "_interface",
    "messageID",
    "messageKey",
    "parentID",
    "protocol",
    "qualityOfService",
    "receiverName",
    "receiverParty",
    "referenceID",
    "scenarioIdentifier",
    "senderName",
    "senderParty",
    "startTime",
    "status"
})
public class AdapterFrameworkData {

    @XmlElementRef(name = "connectionName", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> connectionName;

    // Kept as a plain string; nothing here checks it against a set of allowed values, so any text
    // in the response is passed on unchanged.
    @XmlElementRef(name = "direction", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> direction;

    // The value is parsed from the xs:dateTime text into an XMLGregorianCalendar. When the XML has
    // no timezone offset, the calendar's timezone is left as DatatypeConstants.FIELD_UNDEFINED.
    @XmlElementRef(name = "endTime", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> endTime;

    // Bound to the element interface, a Java keyword; propOrder names the field _interface, while
    // the annotation carries the element name.
    @XmlElementRef(name = "interface", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageInterface> _interface;

    @XmlElementRef(name = "messageID", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> messageID;

    @XmlElementRef(name = "messageKey", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> messageKey;

    @XmlElementRef(name = "parentID", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> parentID;

    @XmlElementRef(name = "protocol", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> protocol;

    @XmlElementRef(name = "qualityOfService", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> qualityOfService;

    @XmlElementRef(name = "receiverName", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> receiverName;

    // The sender and receiver each have a party and a separate name string, and any of these four
    // elements may be absent on its own.
    @XmlElementRef(name = "receiverParty", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageParty> receiverParty;

    @XmlElementRef(name = "referenceID", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> referenceID;

    @XmlElementRef(name = "scenarioIdentifier", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> scenarioIdentifier;

    @XmlElementRef(name = "senderName", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> senderName;

    @XmlElementRef(name = "senderParty", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<MessageParty> senderParty;

    @XmlElementRef(name = "startTime", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<XMLGregorianCalendar> startTime;

    // Like direction, a free string with no check on its content.
    @XmlElementRef(name = "status", namespace = "urn:com.sap.aii.mdt.server.adapterframework.ws", type = JAXBElement.class, required = false)
    protected JAXBElement<String> status;

    public JAXBElement<String> getConnectionName() {
        return connectionName;
    }

    // Stores the given element as is. When written, JAXB uses the name the element carries, so
    // pass one from createAdapterFrameworkDataConnectionName, or another name ends up in the XML.
    public void setConnectionName(JAXBElement<String> value) {
        this.connectionName = value;
    }

    public JAXBElement<String> getDirection() {
        return direction;
    }

    public void setDirection(JAXBElement<String> value) {
        this.direction = value;
    }

    public JAXBElement<XMLGregorianCalendar> getEndTime() {
        return endTime;
    }

    public void setEndTime(JAXBElement<XMLGregorianCalendar> value) {
        this.endTime = value;
    }

    // The accessor is named getInterface although the field is _interface. Because the access type
    // is FIELD, JAXB binds the field and ignores this method.
    public JAXBElement<MessageInterface> getInterface() {
        return _interface;
    }

    public void setInterface(JAXBElement<MessageInterface> value) {
        this._interface = value;
    }

    public JAXBElement<String> getMessageID() {
        return messageID;
    }

    public void setMessageID(JAXBElement<String> value) {
        this.messageID = value;
    }

    public JAXBElement<String> getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(JAXBElement<String> value) {
        this.messageKey = value;
    }

    public JAXBElement<String> getParentID() {
        return parentID;
    }

    public void setParentID(JAXBElement<String> value) {
        this.parentID = value;
    }

    public JAXBElement<String> getProtocol() {
        return protocol;
    }

    public void setProtocol(JAXBElement<String> value) {
        this.protocol = value;
    }

    public JAXBElement<String> getQualityOfService() {
        return qualityOfService;
    }

    public void setQualityOfService(JAXBElement<String> value) {
        this.qualityOfService = value;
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

    public JAXBElement<String> getReferenceID() {
        return referenceID;
    }

    public void setReferenceID(JAXBElement<String> value) {
        this.referenceID = value;
    }

    public JAXBElement<String> getScenarioIdentifier() {
        return scenarioIdentifier;
    }

    public void setScenarioIdentifier(JAXBElement<String> value) {
        this.scenarioIdentifier = value;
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

    // After both null checks, compare two start times with XMLGregorianCalendar.compare. It
    // returns DatatypeConstants.INDETERMINATE when only one side has a timezone and the order
    // cannot be decided, so that result must be handled as well as LESSER, EQUAL and GREATER.
    public JAXBElement<XMLGregorianCalendar> getStartTime() {
        return startTime;
    }

    public void setStartTime(JAXBElement<XMLGregorianCalendar> value) {
        this.startTime = value;
    }

    // Three cases: null when the response had no status element, a JAXBElement with getValue()
    // null when the element was sent as nil, and otherwise the element, whose getValue() is the
    // status text.
    public JAXBElement<String> getStatus() {
        return status;
    }

    public void setStatus(JAXBElement<String> value) {
        this.status = value;
    }
}
