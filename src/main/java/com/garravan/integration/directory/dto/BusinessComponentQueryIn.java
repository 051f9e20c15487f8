/*
 * Query request whose one criterion is a single BusinessComponentID of type
 * CommunicationComponentID.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BusinessComponentQueryIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessComponentQueryIn", propOrder = {
        "businessComponentID"
})
public class BusinessComponentQueryIn {

    // A single value, not a list; leaving it null omits the BusinessComponentID element from the
    // marshalled request.
    @XmlElement(name = "BusinessComponentID")
    protected CommunicationComponentID businessComponentID;

    public CommunicationComponentID getBusinessComponentID() {
        return businessComponentID;
    }

    public void setBusinessComponentID(CommunicationComponentID value) {
        this.businessComponentID = value;
    }

}
