/*
 * Lets JAXB and callers create this package's types and wrap their optional elements. The create
 * methods for the classes return new instances. The element methods return JAXBElements whose
 * QName and scope match the @XmlElementRef fields of MessageParty, MessageInterface and
 * AuditLogEntryData, as their setters need. JAXB reads the @XmlElementDecl annotations when the
 * context is built, so declarations and element refs must stay in agreement.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * JAXB registry for this package. The element declarations back the JAXBElement fields of
 * MessageParty, MessageInterface and AuditLogEntryData.
 */
@XmlRegistry
public class ObjectFactory {

    private static final String NAMESPACE = "urn:com.sap.aii.mdt.api.data";

    /**
     * Shared by the MessageParty and MessageInterface declarations. The scope attribute, not the
     * QName, tells them apart.
     */
    private static final QName _Name_QNAME = new QName(NAMESPACE, "name");
    private static final QName _Namespace_QNAME = new QName(NAMESPACE, "namespace");
    private static final QName _LocalizedText_QNAME = new QName(NAMESPACE, "localizedText");
    private static final QName _Status_QNAME = new QName(NAMESPACE, "status");
    private static final QName _TimeStamp_QNAME = new QName(NAMESPACE, "timeStamp");

    public MessageParty createMessageParty() {
        return new MessageParty();
    }

    public MessageInterface createMessageInterface() {
        return new MessageInterface();
    }

    public AuditLogEntryData createAuditLogEntryData() {
        return new AuditLogEntryData();
    }

    public ArrayOfMessageInterface createArrayOfMessageInterface() {
        return new ArrayOfMessageInterface();
    }

    public ArrayOfAuditLogEntryData createArrayOfAuditLogEntryData() {
        return new ArrayOfAuditLogEntryData();
    }

    /**
     * Scoped to MessageParty: JAXB applies this declaration only to a name element inside a
     * MessageParty.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "name", scope = MessageParty.class)
    public JAXBElement<String> createMessagePartyName(String value) {
        // The scope given here matches the declaration above. A null value makes isNil() true, so
        // the element is marshalled as xsi:nil instead of being omitted.
        return new JAXBElement<>(_Name_QNAME, String.class, MessageParty.class, value);
    }

    /**
     * Same QName as the MessageParty declaration, scoped to MessageInterface, so each class
     * resolves its own name element.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "name", scope = MessageInterface.class)
    public JAXBElement<String> createMessageInterfaceName(String value) {
        return new JAXBElement<>(_Name_QNAME, String.class, MessageInterface.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "namespace", scope = MessageInterface.class)
    public JAXBElement<String> createMessageInterfaceNamespace(String value) {
        return new JAXBElement<>(_Namespace_QNAME, String.class, MessageInterface.class, value);
    }

    /**
     * Each AuditLogEntryData element gets its own declaration with that class as scope, keeping
     * the three refs of the class bound.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "localizedText", scope = AuditLogEntryData.class)
    public JAXBElement<String> createAuditLogEntryDataLocalizedText(String value) {
        return new JAXBElement<>(_LocalizedText_QNAME, String.class, AuditLogEntryData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "status", scope = AuditLogEntryData.class)
    public JAXBElement<String> createAuditLogEntryDataStatus(String value) {
        return new JAXBElement<>(_Status_QNAME, String.class, AuditLogEntryData.class, value);
    }

    /**
     * Wrapping XMLGregorianCalendar keeps the date-time in its lexical form, including any time
     * zone it carries.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "timeStamp", scope = AuditLogEntryData.class)
    public JAXBElement<XMLGregorianCalendar> createAuditLogEntryDataTimeStamp(XMLGregorianCalendar value) {
        return new JAXBElement<>(_TimeStamp_QNAME, XMLGregorianCalendar.class, AuditLogEntryData.class, value);
    }
}
