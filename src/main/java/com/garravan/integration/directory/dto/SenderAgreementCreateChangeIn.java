/*
 * Request that carries a change list identifier plus any number of sender agreements in restricted
 * form. Unlike the agreements it holds, it does not implement Serializable. JAXB binds it through
 * its fields in propOrder sequence.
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
 * <p>Java class for SenderAgreementCreateChangeIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderAgreementCreateChangeIn", propOrder = {
        "changeListID",
        "senderAgreement"
})
public class SenderAgreementCreateChangeIn {

    // A plain token string here, while SenderAgreementOpenForEditOut returns the change list as a
    // ChangeListID object.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;
    @XmlElement(name = "SenderAgreement")
    protected List<RestrictedSenderAgreement> senderAgreement;

    public String getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(String value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of senderAgreement entries, created on first use; there is no setter.
     */
    public List<RestrictedSenderAgreement> getSenderAgreement() {
        // Several agreements go into one request by adding them to this list. An empty list writes
        // no SenderAgreement element.
        if (senderAgreement == null) {
            senderAgreement = new ArrayList<>();
        }
        return this.senderAgreement;
    }

}
