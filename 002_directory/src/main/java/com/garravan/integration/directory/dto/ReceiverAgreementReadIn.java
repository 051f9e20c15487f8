package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverAgreementReadIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverAgreementReadIn", propOrder = {
        "readContext",
        "receiverAgreementID"
})
public class ReceiverAgreementReadIn {

    // The "User" default is not set on a newly built object. The field starts null, and a null
    // value leaves ReadContext out of the marshalled XML.
    @XmlElement(name = "ReadContext", defaultValue = "User")
    @XmlSchemaType(name = "token")
    protected ReadContextCode readContext;
    @XmlElement(name = "ReceiverAgreementID")
    protected List<MessageHeaderID> receiverAgreementID;

    /**
     * Gets the value of the readContext property.
     *
     * @return possible object is
     * {@link ReadContextCode }
     */
    public ReadContextCode getReadContext() {
        // Returns the field unchanged and does not substitute the "User" default, so the result
        // may be null.
        return readContext;
    }

    /**
     * Sets the value of the readContext property.
     *
     * @param value allowed object is
     *              {@link ReadContextCode }
     */
    public void setReadContext(ReadContextCode value) {
        this.readContext = value;
    }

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
        // Created on first call, so this never returns null. IDs added to the returned list are
        // sent, and an empty list sends no ReceiverAgreementID elements.
        if (receiverAgreementID == null) {
            receiverAgreementID = new ArrayList<>();
        }
        return this.receiverAgreementID;
    }

}
