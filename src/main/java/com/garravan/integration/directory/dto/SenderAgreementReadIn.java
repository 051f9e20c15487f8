/*
 * Read request holding a read context and the keys of the sender agreements to read, written in
 * that order. JAXB binds it through its fields.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SenderAgreementReadIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderAgreementReadIn", propOrder = {
        "readContext",
        "senderAgreementID"
})
public class SenderAgreementReadIn {

    // A ReadContextCode value written as a schema token. If left null, the ReadContext element is
    // omitted.
    @XmlElement(name = "ReadContext")
    @XmlSchemaType(name = "token")
    protected ReadContextCode readContext;
    @XmlElement(name = "SenderAgreementID")
    protected List<MessageHeaderID> senderAgreementID;

    public ReadContextCode getReadContext() {
        return readContext;
    }

    public void setReadContext(ReadContextCode value) {
        this.readContext = value;
    }

    /**
     * Returns the live list of senderAgreementID entries, created on first use; there is no setter.
     */
    public List<MessageHeaderID> getSenderAgreementID() {
        // Keys are added through the returned list. Several keys in one request produce repeated
        // SenderAgreementID elements, in list order.
        if (senderAgreementID == null) {
            senderAgreementID = new ArrayList<>();
        }
        return this.senderAgreementID;
    }

}
