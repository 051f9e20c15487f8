package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverAgreementIdentifierCollection complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverAgreementIdentifierCollection", propOrder = {
        "receiverAgreementID"
})
public class ReceiverAgreementIdentifierCollection {

    // Field access means JAXB reads and writes this field directly, so the lazy creation in the
    // getter plays no part in unmarshalling.
    @XmlElement(name = "ReceiverAgreementID")
    protected List<MessageHeaderID> receiverAgreementID;

    /**
     * Gets the value of the receiverAgreementID property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the receiverAgreementID property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReceiverAgreementID().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MessageHeaderID }
     */
    public List<MessageHeaderID> getReceiverAgreementID() {
        // Never returns null. The list created here is the stored one, so additions show up when
        // the object is marshalled.
        if (receiverAgreementID == null) {
            receiverAgreementID = new ArrayList<>();
        }
        return this.receiverAgreementID;
    }

}
