/*
 * Gives JAXB and the client the request and reply objects and wraps them in named root elements.
 * The plain create methods build empty beans. The four element methods pair a bean with its root
 * QName, and that pair is what gets marshalled, because none of the bean classes carries an
 * XmlRootElement annotation.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * JAXB registry for the recording service: the request and response root elements.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Same namespace as the package's XmlSchema annotation, so the root elements and their
     * qualified child elements share it.
     */
    private static final String NAMESPACE = "urn:garravan:irt:agentcomponent:recording";

    private static final QName _ActivateRecordingRequest_QNAME = new QName(NAMESPACE, "ActivateRecordingRequest");
    private static final QName _ActivateRecordingResponse_QNAME = new QName(NAMESPACE, "ActivateRecordingResponse");
    private static final QName _DeleteRecordingEntriesRequest_QNAME = new QName(NAMESPACE, "DeleteRecordingEntriesRequest");
    private static final QName _DeleteRecordingEntriesResponse_QNAME = new QName(NAMESPACE, "DeleteRecordingEntriesResponse");

    public RecordingRequest createRecordingRequest() {
        return new RecordingRequest();
    }

    public ActivateRecordingIn createActivateRecordingIn() {
        return new ActivateRecordingIn();
    }

    public DeleteRecordingEntriesIn createDeleteRecordingEntriesIn() {
        return new DeleteRecordingEntriesIn();
    }

    public MessageObjectOut createMessageObjectOut() {
        return new MessageObjectOut();
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "ActivateRecordingRequest")
    public JAXBElement<ActivateRecordingIn> createActivateRecordingRequest(ActivateRecordingIn value) {
        // The null scope makes this a global element declaration, and the declared type tells JAXB
        // how to marshal the value.
        return new JAXBElement<>(_ActivateRecordingRequest_QNAME, ActivateRecordingIn.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "ActivateRecordingResponse")
    public JAXBElement<MessageObjectOut> createActivateRecordingResponse(MessageObjectOut value) {
        // The response element declarations let JAXB map a reply root of this name to
        // MessageObjectOut when it unmarshals.
        return new JAXBElement<>(_ActivateRecordingResponse_QNAME, MessageObjectOut.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "DeleteRecordingEntriesRequest")
    public JAXBElement<DeleteRecordingEntriesIn> createDeleteRecordingEntriesRequest(DeleteRecordingEntriesIn value) {
        return new JAXBElement<>(_DeleteRecordingEntriesRequest_QNAME, DeleteRecordingEntriesIn.class, null, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "DeleteRecordingEntriesResponse")
    public JAXBElement<MessageObjectOut> createDeleteRecordingEntriesResponse(MessageObjectOut value) {
        return new JAXBElement<>(_DeleteRecordingEntriesResponse_QNAME, MessageObjectOut.class, null, value);
    }
}
