/*
 * Carries the result of opening receiver agreements for editing: the change list they were placed
 * in, the full ReceiverAgreement objects, and a collection of log messages. JAXB binds them field
 * by field in that order.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverAgreementOpenForEditOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverAgreementOpenForEditOut", propOrder = {
        "changeListID",
        "receiverAgreement",
        "logMessageCollection"
})
public class ReceiverAgreementOpenForEditOut {

    // Unlike the create/change input, which holds the change list as a token string, this holds a
    // ChangeListID object. It is null if the element is absent.
    @XmlElement(name = "ChangeListID")
    protected ChangeListID changeListID;
    @XmlElement(name = "ReceiverAgreement")
    protected List<ReceiverAgreement> receiverAgreement;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    public ChangeListID getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(ChangeListID value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of receiverAgreement entries, created on first use; there is no setter.
     */
    public List<ReceiverAgreement> getReceiverAgreement() {
        // Agreements are read through this live list, which callers get as an empty list rather
        // than null when no ReceiverAgreement elements were present.
        if (receiverAgreement == null) {
            receiverAgreement = new ArrayList<>();
        }
        return this.receiverAgreement;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
