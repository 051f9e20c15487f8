/*
 * Query request with a single optional sender agreement key. If the key is null, the request
 * element is written with no children.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SenderAgreementQueryIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderAgreementQueryIn", propOrder = {
        "senderAgreementID"
})
public class SenderAgreementQueryIn {

    // Takes one key only, unlike the read and delete requests, which take lists of keys.
    @XmlElement(name = "SenderAgreementID")
    protected MessageHeaderID senderAgreementID;

    public MessageHeaderID getSenderAgreementID() {
        return senderAgreementID;
    }

    public void setSenderAgreementID(MessageHeaderID value) {
        this.senderAgreementID = value;
    }

}
