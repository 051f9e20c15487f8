/*
 * Holds a receiver determination with its master language, administrative data, descriptions, its
 * MessageHeaderID, and the receiver settings held in a Receivers750 object. JAXB writes the fields
 * directly in propOrder sequence. Single members use plain accessors, and the description list is
 * created on the first call to getDescription.
 */
package com.garravan.integration.directory.dto;

import com.garravan.integration.directory.dto.global.LONGDescription;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverDetermination complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDetermination", propOrder = {
        "masterLanguage",
        "administrativeData",
        "description",
        "receiverDeterminationID",
        "receivers"
})
public class ReceiverDetermination implements Serializable {

    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MasterLanguage")
    @XmlSchemaType(name = "token")
    protected String masterLanguage;
    // Administrative values are optional and may be null.
    @XmlElement(name = "AdministrativeData")
    protected ObjectAdministrativeData administrativeData;
    @XmlElement(name = "Description")
    protected List<LONGDescription> description;
    // Shares the MessageHeaderID type with ReceiverAgreement's identifier. It is also the type
    // used as the key in the query, read and delete inputs.
    @XmlElement(name = "ReceiverDeterminationID")
    protected MessageHeaderID receiverDeterminationID;
    // Typed as Receivers750. Nothing here checks its content, and null means the element was
    // absent.
    @XmlElement(name = "Receivers")
    protected Receivers750 receivers;

    public String getMasterLanguage() {
        return masterLanguage;
    }

    public void setMasterLanguage(String value) {
        this.masterLanguage = value;
    }

    public ObjectAdministrativeData getAdministrativeData() {
        return administrativeData;
    }

    public void setAdministrativeData(ObjectAdministrativeData value) {
        this.administrativeData = value;
    }

    /**
     * Returns the live list of description entries, created on first use; there is no setter.
     */
    public List<LONGDescription> getDescription() {
        // Returns the stored list itself, so additions made through it are marshalled with the
        // object.
        if (description == null) {
            description = new ArrayList<>();
        }
        return this.description;
    }

    public MessageHeaderID getReceiverDeterminationID() {
        return receiverDeterminationID;
    }

    public void setReceiverDeterminationID(MessageHeaderID value) {
        this.receiverDeterminationID = value;
    }

    public Receivers750 getReceivers() {
        return receivers;
    }

    public void setReceivers(Receivers750 value) {
        this.receivers = value;
    }

}
