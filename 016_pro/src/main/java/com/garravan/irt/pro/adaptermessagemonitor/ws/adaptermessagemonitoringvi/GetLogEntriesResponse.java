package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.ArrayOfAuditLogEntryData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "response"
})
@XmlRootElement(name = "getLogEntriesResponse")
public class GetLogEntriesResponse {

    // namespace = "" makes Response unqualified to match the reply. A nil or missing Response
    // leaves this field null rather than giving an empty ArrayOfAuditLogEntryData.
    @XmlElement(name = "Response", namespace = "", required = true, nillable = true)
    protected ArrayOfAuditLogEntryData response;

    /**
     * Gets the value of the response property.
     *
     * @return possible object is
     * {@link ArrayOfAuditLogEntryData }
     */
    public ArrayOfAuditLogEntryData getResponse() {
        return response;
    }

    /**
     * Sets the value of the response property.
     *
     * @param value allowed object is
     *              {@link ArrayOfAuditLogEntryData }
     */
    public void setResponse(ArrayOfAuditLogEntryData value) {
        this.response = value;
    }

}
