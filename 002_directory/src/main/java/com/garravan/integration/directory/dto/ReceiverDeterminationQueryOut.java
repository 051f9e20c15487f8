package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverDeterminationQueryOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationQueryOut", propOrder = {
        "receiverDeterminationID",
        "logMessageCollection"
})
public class ReceiverDeterminationQueryOut {

    // Field access means JAXB fills these fields directly. propOrder writes all
    // ReceiverDeterminationID elements before LogMessageCollection.
    @XmlElement(name = "ReceiverDeterminationID")
    protected List<MessageHeaderID> receiverDeterminationID;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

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
        // Never returns null. An absent element and a query with no matches both produce an empty
        // list here.
        if (receiverDeterminationID == null) {
            receiverDeterminationID = new ArrayList<>();
        }
        return this.receiverDeterminationID;
    }

    /**
     * Gets the value of the logMessageCollection property.
     *
     * @return possible object is
     * {@link LogMessageCollection }
     */
    public LogMessageCollection getLogMessageCollection() {
        // Null when the response carried no LogMessageCollection element.
        return logMessageCollection;
    }

    /**
     * Sets the value of the logMessageCollection property.
     *
     * @param value allowed object is
     *              {@link LogMessageCollection }
     */
    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
