/*
 * Holds the two administrative references that RestrictedReceiverAgreement,
 * RestrictedReceiverDetermination and RestrictedSenderAgreement carry in their AdministrativeData
 * element. JAXB binds it through its fields, and writes them in propOrder sequence.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>Java class for RestrictedObjectAdministrativeData complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestrictedObjectAdministrativeData", propOrder = {
        "responsibleUserAccountID",
        "folderPathID"
})
public class RestrictedObjectAdministrativeData implements Serializable {

    // Collapsed when read from XML: leading and trailing whitespace is dropped and inner runs
    // shrink to one space, so "  u1   x " becomes "u1 x". A null value leaves the element out when
    // marshalled.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ResponsibleUserAccountID")
    @XmlSchemaType(name = "token")
    protected String responsibleUserAccountID;
    // Bound the same way as the field above, so the same collapsing and omission rules apply.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "FolderPathID")
    @XmlSchemaType(name = "token")
    protected String folderPathID;

    public String getResponsibleUserAccountID() {
        return responsibleUserAccountID;
    }

    public void setResponsibleUserAccountID(String value) {
        this.responsibleUserAccountID = value;
    }

    public String getFolderPathID() {
        return folderPathID;
    }

    public void setFolderPathID(String value) {
        this.folderPathID = value;
    }

}
