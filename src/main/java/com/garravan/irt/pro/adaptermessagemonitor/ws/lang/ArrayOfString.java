/*
 * Wraps a list of strings as repeated String elements. The id and key lists of the monitoring
 * requests use it.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.lang;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfString complex type: repeated String elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfString", propOrder = {
    "string"
})
public class ArrayOfString {

    // nillable: a null entry is written as a nil String element rather than dropped.
    @XmlElement(name = "String", nillable = true)
    protected List<String> string;

    /**
     * Returns the live list, created on first access.
     */
    public List<String> getString() {
        // There is no setter, so callers fill the lists through the list returned here.
        if (string == null) {
            string = new ArrayList<>();
        }
        return this.string;
    }

}
