package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverDeterminationIdentifierCollection complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationIdentifierCollection", propOrder = {
        "receiverDeterminationID"
})
public class ReceiverDeterminationIdentifierCollection {

    // Field access means JAXB binds this field directly. Each ID is written as its own repeated
    // ReceiverDeterminationID element.
    @XmlElement(name = "ReceiverDeterminationID")
    protected List<MessageHeaderID> receiverDeterminationID;

    /**
     * Gets the value of the receiverDeterminationID property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the receiverDeterminationID property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReceiverDeterminationID().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MessageHeaderID }
     */
    public List<MessageHeaderID> getReceiverDeterminationID() {
        // Never returns null. The created list is the stored one, and an empty list marshals as no
        // elements.
        if (receiverDeterminationID == null) {
            receiverDeterminationID = new ArrayList<>();
        }
        return this.receiverDeterminationID;
    }

}
