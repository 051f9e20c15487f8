/*
 * Query request whose one criterion is a single BusinessSystemID, bound to the
 * BusinessSystemQueryIn XML type.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BusinessSystemQueryIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessSystemQueryIn", propOrder = {
        "businessSystemID"
})
public class BusinessSystemQueryIn {

    // Only a single ID fits here; when null, the BusinessSystemID element is left out of the
    // marshalled request.
    @XmlElement(name = "BusinessSystemID")
    protected CommunicationComponentID businessSystemID;

    public CommunicationComponentID getBusinessSystemID() {
        return businessSystemID;
    }

    public void setBusinessSystemID(CommunicationComponentID value) {
        this.businessSystemID = value;
    }

}
