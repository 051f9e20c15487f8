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
 * <p>Java class for ReceiverAgreementDeleteOpenForEditIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverAgreementDeleteOpenForEditIn", propOrder = {
        "changeListID",
        "receiverAgreementID"
})
public class ReceiverAgreementDeleteOpenForEditIn {

    // Incoming whitespace in the change list ID is collapsed on unmarshal, so "  CL   1 " is read
    // as "CL 1". A value passed to the setter is written out unchanged. Field names must match the
    // propOrder entries, which put ChangeListID before ReceiverAgreementID in the XML.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;
    @XmlElement(name = "ReceiverAgreementID")
    protected List<MessageHeaderID> receiverAgreementID;

    /**
     * Gets the value of the changeListID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getChangeListID() {
        return changeListID;
    }

    /**
     * Sets the value of the changeListID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setChangeListID(String value) {
        this.changeListID = value;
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
        // Created on first call, so this never returns null and callers can add IDs in place. An
        // empty list marshals as no ReceiverAgreementID elements at all.
        if (receiverAgreementID == null) {
            receiverAgreementID = new ArrayList<>();
        }
        return this.receiverAgreementID;
    }

}
