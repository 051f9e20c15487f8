/*
 * Describes one message interface by two optional elements, name and namespace. Both are
 * JAXBElements, so a missing element and a nil element stay distinguishable. ObjectFactory
 * provides the matching element builders.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MessageInterface complex type: interface name and namespace of a message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageInterface", propOrder = {
    "name",
    "namespace"
})
public class MessageInterface {

    // This element shares the QName used by MessageParty.name. JAXB picks the declaration whose
    // scope is MessageInterface, so values must come from createMessageInterfaceName.
    @XmlElementRef(name = "name", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;
    // Filled only from createMessageInterfaceNamespace. The field is null when the element is
    // absent.
    @XmlElementRef(name = "namespace", namespace = "urn:com.sap.aii.mdt.api.data", type = JAXBElement.class, required = false)
    protected JAXBElement<String> namespace;

    public JAXBElement<String> getName() {
        return name;
    }

    public void setName(JAXBElement<String> value) {
        this.name = value;
    }

    public JAXBElement<String> getNamespace() {
        return namespace;
    }

    public void setNamespace(JAXBElement<String> value) {
        this.namespace = value;
    }
}
