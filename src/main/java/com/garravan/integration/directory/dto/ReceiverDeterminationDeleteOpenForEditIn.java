/*
 * Carries a change list ID together with any number of receiver determination IDs, bound by JAXB
 * in that order. The IDs are added through the lazily created list.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverDeterminationDeleteOpenForEditIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationDeleteOpenForEditIn", propOrder = {
        "changeListID",
        "receiverDeterminationID"
})
public class ReceiverDeterminationDeleteOpenForEditIn {

    // A token string: leading, trailing and repeated inner whitespace from the XML is collapsed on
    // read.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;
    @XmlElement(name = "ReceiverDeterminationID")
    protected List<MessageHeaderID> receiverDeterminationID;

    public String getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(String value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of receiverDeterminationID entries, created on first use; there is no setter.
     */
    public List<MessageHeaderID> getReceiverDeterminationID() {
        // Several IDs may be listed, so one input can name more than one determination. An empty
        // list marshals no ReceiverDeterminationID elements, and duplicates are not filtered.
        if (receiverDeterminationID == null) {
            receiverDeterminationID = new ArrayList<>();
        }
        return this.receiverDeterminationID;
    }

}
