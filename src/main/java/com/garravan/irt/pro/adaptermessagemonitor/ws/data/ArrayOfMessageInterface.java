/*
 * Holds a message's interfaces as a list of MessageInterface, bound to repeated MessageInterface
 * elements.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfMessageInterface complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfMessageInterface", propOrder = {
    "messageInterface"
})
public class ArrayOfMessageInterface {

    // nillable: a null entry is written as a nil MessageInterface element, and entries read back
    // can be null.
    @XmlElement(name = "MessageInterface", nillable = true)
    protected List<MessageInterface> messageInterface;

    /**
     * Returns the live list, created on first access.
     */
    public List<MessageInterface> getMessageInterface() {
        // There is no setter: callers add interfaces through the list returned here, which is
        // empty when none arrived.
        if (messageInterface == null) {
            messageInterface = new ArrayList<>();
        }
        return this.messageInterface;
    }

}
