/*
 * Holds the four administrative values of a directory object: who is responsible for it, who
 * changed it last and when, and its folder path ID. Field access means JAXB reads and writes the
 * fields directly and emits them in propOrder sequence. The plain getters and setters serve
 * application code and do no checking, so any field may be null when its element is absent.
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

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for ObjectAdministrativeData complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectAdministrativeData", propOrder = {
        "responsibleUserAccountID",
        "lastChangeUserAccountID",
        "lastChangeDateTime",
        "folderPathID"
})
public class ObjectAdministrativeData implements Serializable {

    // On unmarshalling, the adapter trims the token and collapses inner runs of whitespace, so "
    // u1   x " is stored as "u1 x". On marshalling, the string is written as it is.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ResponsibleUserAccountID")
    @XmlSchemaType(name = "token")
    protected String responsibleUserAccountID;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "LastChangeUserAccountID")
    @XmlSchemaType(name = "token")
    protected String lastChangeUserAccountID;
    // Null when the element is absent. The setter stores the calendar by reference, so changing
    // that calendar after setting it also changes this field.
    @XmlElement(name = "LastChangeDateTime")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastChangeDateTime;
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

    public String getLastChangeUserAccountID() {
        return lastChangeUserAccountID;
    }

    public void setLastChangeUserAccountID(String value) {
        this.lastChangeUserAccountID = value;
    }

    public XMLGregorianCalendar getLastChangeDateTime() {
        return lastChangeDateTime;
    }

    public void setLastChangeDateTime(XMLGregorianCalendar value) {
        this.lastChangeDateTime = value;
    }

    public String getFolderPathID() {
        return folderPathID;
    }

    public void setFolderPathID(String value) {
        this.folderPathID = value;
    }

}
