/*
 * Holds a message party's name as one optional element. JAXBElement keeps absent and nil
 * distinguishable.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MessageParty complex type: the party of a sender or receiver.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageParty", propOrder = {
    "name"
})
public class MessageParty {

    // The value must come from createMessagePartyName, whose scope is MessageParty. A null field
    // means the element was absent.
    @XmlElementRef(name = "name", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;

    public JAXBElement<String> getName() {
        return name;
    }

    public void setName(JAXBElement<String> value) {
        this.name = value;
    }
}
