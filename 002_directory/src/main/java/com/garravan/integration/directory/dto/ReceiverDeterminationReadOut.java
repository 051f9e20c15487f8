package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverDeterminationReadOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationReadOut", propOrder = {
        "receiverDetermination",
        "logMessageCollection"
})
public class ReceiverDeterminationReadOut {

    // Each determination marshals as its own repeated ReceiverDetermination element. All of them
    // come ahead of LogMessageCollection, as propOrder requires.
    @XmlElement(name = "ReceiverDetermination")
    protected List<ReceiverDetermination> receiverDetermination;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Gets the value of the receiverDetermination property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the receiverDetermination property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReceiverDetermination().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReceiverDetermination }
     */
    public List<ReceiverDetermination> getReceiverDetermination() {
        // Never returns null. The created list is stored, so changes made through it are kept in
        // this object.
        if (receiverDetermination == null) {
            receiverDetermination = new ArrayList<>();
        }
        return this.receiverDetermination;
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
