package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverDeterminationOpenForEditOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationOpenForEditOut", propOrder = {
        "changeListID",
        "receiverDetermination",
        "logMessageCollection"
})
public class ReceiverDeterminationOpenForEditOut {

    // Here the change list ID is a ChangeListID object, not the collapsed token string that the
    // request types use, so this class applies no whitespace collapsing to it. propOrder fixes the
    // order as ChangeListID, ReceiverDetermination, LogMessageCollection.
    @XmlElement(name = "ChangeListID")
    protected ChangeListID changeListID;
    @XmlElement(name = "ReceiverDetermination")
    protected List<ReceiverDetermination> receiverDetermination;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Gets the value of the changeListID property.
     *
     * @return possible object is
     * {@link ChangeListID }
     */
    public ChangeListID getChangeListID() {
        // Null when the response carried no ChangeListID element.
        return changeListID;
    }

    /**
     * Sets the value of the changeListID property.
     *
     * @param value allowed object is
     *              {@link ChangeListID }
     */
    public void setChangeListID(ChangeListID value) {
        this.changeListID = value;
    }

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
        // Never returns null. The list created here is the stored one, so an absent element and an
        // empty result both read as an empty list.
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
