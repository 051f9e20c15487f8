/*
 * Wraps the one result element of getMessagesByIDs. namespace = "" binds it unqualified instead of
 * under the package namespace.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Response of the getMessagesByIDs operation; a nil or absent Response leaves the field null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "response"
})
@XmlRootElement(name = "getMessagesByIDsResponse")
public class GetMessagesByIDsResponse {

    // A Response element that is absent, qualified or nil all leave this field null, so readers
    // must check for null before reading the entries.
    @XmlElement(name = "Response", namespace = "", required = true, nillable = true)
    protected ArrayOfAdapterFrameworkData response;

    public ArrayOfAdapterFrameworkData getResponse() {
        return response;
    }

    public void setResponse(ArrayOfAdapterFrameworkData value) {
        this.response = value;
    }
}
