/*
 * JAXB registry for the alerting types. It creates empty instances of the three bound classes and
 * wraps request or response payloads in JAXBElements that carry the alerting namespace and their
 * element names. The client calls createRetrieveSingleAlertsRequest to give its request body an
 * element name for marshalling. The response declaration lets JAXB map the incoming
 * RetrieveSingleAlertsResponse element to RetrieveSingleAlertsOutType.
 */
package com.garravan.irt.service.supporttool.integration.pi.alerting;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * QNames used by the two element factories below; they must match the namespace and names in
     * their XmlElementDecl annotations.
     */
    private static final QName _RetrieveSingleAlertsResponse_QNAME = new QName("http://sap.com/xi/BASIS/alerting", "RetrieveSingleAlertsResponse");

    private static final QName _RetrieveSingleAlertsRequest_QNAME = new QName("http://sap.com/xi/BASIS/alerting", "RetrieveSingleAlertsRequest");

    public ObjectFactory() {
    }

    public RetrieveSingleAlertsInType createRetrieveSingleAlertsInType() {
        return new RetrieveSingleAlertsInType();
    }

    public RetrieveSingleAlertsOutType createRetrieveSingleAlertsOutType() {
        return new RetrieveSingleAlertsOutType();
    }

    public SingleAlertsInformationType createSingleAlertsInformationType() {
        return new SingleAlertsInformationType();
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS/alerting", name = "RetrieveSingleAlertsResponse")
    public JAXBElement<RetrieveSingleAlertsOutType> createRetrieveSingleAlertsResponse(RetrieveSingleAlertsOutType value) {
        // A null scope marks a global element rather than one local to a particular class.
        return new JAXBElement<>(_RetrieveSingleAlertsResponse_QNAME, RetrieveSingleAlertsOutType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://sap.com/xi/BASIS/alerting", name = "RetrieveSingleAlertsRequest")
    public JAXBElement<RetrieveSingleAlertsInType> createRetrieveSingleAlertsRequest(RetrieveSingleAlertsInType value) {
        return new JAXBElement<>(_RetrieveSingleAlertsRequest_QNAME, RetrieveSingleAlertsInType.class, null, value);
    }

}
