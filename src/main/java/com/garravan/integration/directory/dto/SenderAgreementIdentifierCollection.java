/*
 * Wraps a repeated list of sender agreement keys as a single XML type, with nothing else alongside
 * them. JAXB binds the list field directly.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SenderAgreementIdentifierCollection complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderAgreementIdentifierCollection", propOrder = {
        "senderAgreementID"
})
public class SenderAgreementIdentifierCollection {

    @XmlElement(name = "SenderAgreementID")
    protected List<MessageHeaderID> senderAgreementID;

    /**
     * Returns the live list of senderAgreementID entries, created on first use; there is no setter.
     */
    public List<MessageHeaderID> getSenderAgreementID() {
        // Never returns null. Every caller shares this list, so adding or removing keys changes
        // what is marshalled.
        if (senderAgreementID == null) {
            senderAgreementID = new ArrayList<>();
        }
        return this.senderAgreementID;
    }

}
