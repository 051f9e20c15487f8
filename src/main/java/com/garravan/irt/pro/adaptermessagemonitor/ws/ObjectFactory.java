/*
 * Registers the classes of this package with JAXB, together with the element declarations against
 * which it resolves every field annotated with @XmlElementRef. A field is matched by namespace and
 * local name to a declaration here whose scope is the field's class. The same create methods give
 * callers correctly named elements for the setters. The QName constants are built once and shared,
 * so each create method only wraps its argument.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * JAXB registry for this package. The element declarations back the JAXBElement fields of
 * AdapterFrameworkData, AdapterFilter and AdminActionResult.
 */
@XmlRegistry
public class ObjectFactory {

    private static final String NAMESPACE = "urn:com.sap.aii.mdt.server.adapterframework.ws";

    /**
     * One QName per local name. The constants named after AdapterFrameworkData also serve the
     * AdapterFilter elements of the same name, because a QName holds only a namespace and a local
     * name, not a scope.
     */
    private static final QName _AdapterFrameworkDataConnectionName_QNAME = new QName(NAMESPACE, "connectionName");
    private static final QName _AdapterFrameworkDataDirection_QNAME = new QName(NAMESPACE, "direction");
    private static final QName _AdapterFrameworkDataEndTime_QNAME = new QName(NAMESPACE, "endTime");
    private static final QName _AdapterFrameworkDataInterface_QNAME = new QName(NAMESPACE, "interface");
    private static final QName _AdapterFrameworkDataMessageID_QNAME = new QName(NAMESPACE, "messageID");
    private static final QName _AdapterFrameworkDataMessageKey_QNAME = new QName(NAMESPACE, "messageKey");
    private static final QName _AdapterFrameworkDataParentID_QNAME = new QName(NAMESPACE, "parentID");
    private static final QName _AdapterFrameworkDataProtocol_QNAME = new QName(NAMESPACE, "protocol");
    private static final QName _AdapterFrameworkDataQualityOfService_QNAME = new QName(NAMESPACE, "qualityOfService");
    private static final QName _AdapterFrameworkDataReceiverName_QNAME = new QName(NAMESPACE, "receiverName");
    private static final QName _AdapterFrameworkDataReceiverParty_QNAME = new QName(NAMESPACE, "receiverParty");
    private static final QName _AdapterFrameworkDataReferenceID_QNAME = new QName(NAMESPACE, "referenceID");
    private static final QName _AdapterFrameworkDataScenarioIdentifier_QNAME = new QName(NAMESPACE, "scenarioIdentifier");
    private static final QName _AdapterFrameworkDataSenderName_QNAME = new QName(NAMESPACE, "senderName");
    private static final QName _AdapterFrameworkDataSenderParty_QNAME = new QName(NAMESPACE, "senderParty");
    private static final QName _AdapterFrameworkDataStartTime_QNAME = new QName(NAMESPACE, "startTime");
    private static final QName _AdapterFrameworkDataStatus_QNAME = new QName(NAMESPACE, "status");
    /**
     * fromTime and toTime are declared only in AdapterFilter scope, so they have constants of
     * their own.
     */
    private static final QName _AdapterFilterFromTime_QNAME = new QName(NAMESPACE, "fromTime");
    private static final QName _AdapterFilterToTime_QNAME = new QName(NAMESPACE, "toTime");
    /**
     * resultCode and resultText are declared only in AdminActionResult scope.
     */
    private static final QName _AdminActionResultResultCode_QNAME = new QName(NAMESPACE, "resultCode");
    private static final QName _AdminActionResultResultText_QNAME = new QName(NAMESPACE, "resultText");

    /**
     * Plain constructor calls that set no field, so the new object has every JAXBElement field
     * null.
     */
    public AdapterFrameworkData createAdapterFrameworkData() {
        return new AdapterFrameworkData();
    }

    public AdminActionResult createAdminActionResult() {
        return new AdminActionResult();
    }

    /**
     * The new filter has archive false and no criteria; until its setters are called, only the
     * archive element is written.
     */
    public AdapterFilter createAdapterFilter() {
        return new AdapterFilter();
    }

    public ArrayOfAdapterFrameworkData createArrayOfAdapterFrameworkData() {
        return new ArrayOfAdapterFrameworkData();
    }

    /**
     * The scope given in the annotation limits this declaration to connectionName inside
     * AdapterFrameworkData. The third constructor argument names the same class, so the element
     * reports the scope it was declared for.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "connectionName", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataConnectionName(String value) {
        // A null argument still yields an element, which JAXB writes as nil. That differs from
        // leaving the field null, which writes nothing.
        return new JAXBElement<>(_AdapterFrameworkDataConnectionName_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "direction", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataDirection(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataDirection_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    /**
     * The calendar is wrapped without any conversion, so its fields and timezone setting are
     * written exactly as the caller set them.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "endTime", scope = AdapterFrameworkData.class)
    public JAXBElement<XMLGregorianCalendar> createAdapterFrameworkDataEndTime(XMLGregorianCalendar value) {
        return new JAXBElement<>(_AdapterFrameworkDataEndTime_QNAME, XMLGregorianCalendar.class, AdapterFrameworkData.class, value);
    }

    /**
     * Declares interface for AdapterFrameworkData. A second declaration with the same name and
     * namespace for AdapterFilter comes further down, and both can exist because their scopes
     * differ.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "interface", scope = AdapterFrameworkData.class)
    public JAXBElement<MessageInterface> createAdapterFrameworkDataInterface(MessageInterface value) {
        return new JAXBElement<>(_AdapterFrameworkDataInterface_QNAME, MessageInterface.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "messageID", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataMessageID(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataMessageID_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "messageKey", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataMessageKey(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataMessageKey_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "parentID", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataParentID(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataParentID_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "protocol", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataProtocol(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataProtocol_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "qualityOfService", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataQualityOfService(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataQualityOfService_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "receiverName", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataReceiverName(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataReceiverName_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "receiverParty", scope = AdapterFrameworkData.class)
    public JAXBElement<MessageParty> createAdapterFrameworkDataReceiverParty(MessageParty value) {
        return new JAXBElement<>(_AdapterFrameworkDataReceiverParty_QNAME, MessageParty.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "referenceID", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataReferenceID(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataReferenceID_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "scenarioIdentifier", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataScenarioIdentifier(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataScenarioIdentifier_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "senderName", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataSenderName(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataSenderName_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "senderParty", scope = AdapterFrameworkData.class)
    public JAXBElement<MessageParty> createAdapterFrameworkDataSenderParty(MessageParty value) {
        return new JAXBElement<>(_AdapterFrameworkDataSenderParty_QNAME, MessageParty.class, AdapterFrameworkData.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "startTime", scope = AdapterFrameworkData.class)
    public JAXBElement<XMLGregorianCalendar> createAdapterFrameworkDataStartTime(XMLGregorianCalendar value) {
        return new JAXBElement<>(_AdapterFrameworkDataStartTime_QNAME, XMLGregorianCalendar.class, AdapterFrameworkData.class, value);
    }

    /**
     * The last declaration in AdapterFrameworkData scope; with the sixteen above it, it covers
     * each JAXBElement field of that class once.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "status", scope = AdapterFrameworkData.class)
    public JAXBElement<String> createAdapterFrameworkDataStatus(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataStatus_QNAME, String.class, AdapterFrameworkData.class, value);
    }

    /**
     * JAXB picks this declaration for the filter's fromTime field because its scope is
     * AdapterFilter.class. A filter given createAdapterFilterFromTime(c) therefore writes a
     * fromTime element in NAMESPACE whose text is c in xs:dateTime form.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "fromTime", scope = AdapterFilter.class)
    public JAXBElement<XMLGregorianCalendar> createAdapterFilterFromTime(XMLGregorianCalendar value) {
        return new JAXBElement<>(_AdapterFilterFromTime_QNAME, XMLGregorianCalendar.class, AdapterFilter.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "toTime", scope = AdapterFilter.class)
    public JAXBElement<XMLGregorianCalendar> createAdapterFilterToTime(XMLGregorianCalendar value) {
        return new JAXBElement<>(_AdapterFilterToTime_QNAME, XMLGregorianCalendar.class, AdapterFilter.class, value);
    }

    /**
     * Reuses the interface QName of AdapterFrameworkData but sets AdapterFilter as the scope, so
     * the element fits AdapterFilter.setInterface. An element made by
     * createAdapterFrameworkDataInterface has the same name and would be written the same way,
     * differing only in the scope it reports.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "interface", scope = AdapterFilter.class)
    public JAXBElement<MessageInterface> createAdapterFilterInterface(MessageInterface value) {
        return new JAXBElement<>(_AdapterFrameworkDataInterface_QNAME, MessageInterface.class, AdapterFilter.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "senderName", scope = AdapterFilter.class)
    public JAXBElement<String> createAdapterFilterSenderName(String value) {
        // Same pattern as interface: a shared QName with AdapterFilter scope. The sender and
        // receiver name and party declarations below follow it.
        return new JAXBElement<>(_AdapterFrameworkDataSenderName_QNAME, String.class, AdapterFilter.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "senderParty", scope = AdapterFilter.class)
    public JAXBElement<MessageParty> createAdapterFilterSenderParty(MessageParty value) {
        return new JAXBElement<>(_AdapterFrameworkDataSenderParty_QNAME, MessageParty.class, AdapterFilter.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "receiverName", scope = AdapterFilter.class)
    public JAXBElement<String> createAdapterFilterReceiverName(String value) {
        return new JAXBElement<>(_AdapterFrameworkDataReceiverName_QNAME, String.class, AdapterFilter.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "receiverParty", scope = AdapterFilter.class)
    public JAXBElement<MessageParty> createAdapterFilterReceiverParty(MessageParty value) {
        return new JAXBElement<>(_AdapterFrameworkDataReceiverParty_QNAME, MessageParty.class, AdapterFilter.class, value);
    }

    /**
     * resultCode for AdminActionResult, wrapped as a String like the other text elements; a null
     * argument gives a nil element.
     */
    @XmlElementDecl(namespace = NAMESPACE, name = "resultCode", scope = AdminActionResult.class)
    public JAXBElement<String> createAdminActionResultResultCode(String value) {
        return new JAXBElement<>(_AdminActionResultResultCode_QNAME, String.class, AdminActionResult.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "resultText", scope = AdminActionResult.class)
    public JAXBElement<String> createAdminActionResultResultText(String value) {
        return new JAXBElement<>(_AdminActionResultResultText_QNAME, String.class, AdminActionResult.class, value);
    }
}
