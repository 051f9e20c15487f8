/*
 * Wraps the result of resendMessages. It is bound as an unqualified Response element that holds an
 * AdminActionResultMap.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.AdminActionResultMap;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Response of the resendMessages operation; Response is unqualified like the cancel response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "response"
})
@XmlRootElement(name = "resendMessagesResponse")
public class ResendMessagesResponse {

    // Only an unqualified Response element binds. Because AdminActionResultMap binds no fields,
    // any content inside it is dropped during unmarshalling.
    @XmlElement(name = "Response", namespace = "", required = true, nillable = true)
    protected AdminActionResultMap response;

    public AdminActionResultMap getResponse() {
        return response;
    }

    public void setResponse(AdminActionResultMap value) {
        this.response = value;
    }
}
