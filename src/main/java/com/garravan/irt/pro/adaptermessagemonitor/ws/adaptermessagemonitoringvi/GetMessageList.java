/*
 * Holds the arguments of one getMessageList call. The filter comes first and the message limit
 * second, as propOrder fixes, both as qualified elements of the root element.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFilter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request of the getMessageList operation: a filter and the most messages to return.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "filter",
    "maxMessages"
})
@XmlRootElement(name = "getMessageList")
public class GetMessageList {

    // Required and nillable: a null filter goes out as an xsi:nil element, so the request still
    // contains both elements.
    @XmlElement(required = true, nillable = true)
    protected AdapterFilter filter;
    // This is an Integer rather than an int so that null can be sent; type = Integer.class binds
    // it as the boxed type, and a null limit is written as xsi:nil.
    @XmlElement(required = true, type = Integer.class, nillable = true)
    protected Integer maxMessages;

    public AdapterFilter getFilter() {
        return filter;
    }

    public void setFilter(AdapterFilter value) {
        this.filter = value;
    }

    public Integer getMaxMessages() {
        return maxMessages;
    }

    public void setMaxMessages(Integer value) {
        this.maxMessages = value;
    }
}
