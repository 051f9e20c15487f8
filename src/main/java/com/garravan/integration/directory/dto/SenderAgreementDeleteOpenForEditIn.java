/*
 * Request pairing a change list identifier with a list of sender agreement keys. It carries keys
 * only, not agreement content. JAXB binds it through its fields, with ChangeListID written first.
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
 * <p>Java class for SenderAgreementDeleteOpenForEditIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderAgreementDeleteOpenForEditIn", propOrder = {
        "changeListID",
        "senderAgreementID"
})
public class SenderAgreementDeleteOpenForEditIn {

    // Trimmed and whitespace-collapsed when read; a null value omits the element.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;
    @XmlElement(name = "SenderAgreementID")
    protected List<MessageHeaderID> senderAgreementID;

    public String getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(String value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of senderAgreementID entries, created on first use; there is no setter.
     */
    public List<MessageHeaderID> getSenderAgreementID() {
        // Each key added here becomes one SenderAgreementID element. With an empty list, only the
        // change list is sent.
        if (senderAgreementID == null) {
            senderAgreementID = new ArrayList<>();
        }
        return this.senderAgreementID;
    }

}
