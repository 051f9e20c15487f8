/*
 * Binds the CommunicationChannelCreateChangeIn XML type: a ChangeListID token, then one
 * CommunicationChannel element per RestrictedCommunicationChannel, in propOrder's order. Callers
 * set the change list ID and append channels to the getter's list. JAXB then reads both fields
 * directly when marshalling.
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
 * <p>Java class for CommunicationChannelCreateChangeIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationChannelCreateChangeIn", propOrder = {
        "changeListID",
        "communicationChannel"
})
public class CommunicationChannelCreateChangeIn {

    // A plain token string here, unlike the nested ChangeListID object in the response types;
    // leading, trailing and repeated spaces are collapsed on unmarshalling.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;
    @XmlElement(name = "CommunicationChannel")
    protected List<RestrictedCommunicationChannel> communicationChannel;

    public String getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(String value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of communicationChannel entries, created on first use; there is no setter.
     */
    public List<RestrictedCommunicationChannel> getCommunicationChannel() {
        if (communicationChannel == null) {
            communicationChannel = new ArrayList<>();
        }
        return this.communicationChannel;
    }

}
