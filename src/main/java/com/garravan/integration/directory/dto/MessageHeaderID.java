/*
 * Identifies an object by six header parts: sender party and component, interface name and
 * namespace, receiver party and component. JAXB binds the fields directly and collapses whitespace
 * on reading. Lombok supplies accessors, a builder and both constructors, and toString() and
 * hash() turn the parts into a readable key and a hash. Lombok equality compares all six fields,
 * so a null part and a "" part differ there, although both key forms treat them alike.
 */
package com.garravan.integration.directory.dto;

import com.garravan.commons.HashBuilder;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>Java class for MessageHeaderID complex type.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageHeaderID", propOrder = {
        "senderPartyID",
        "senderComponentID",
        "interfaceName",
        "interfaceNamespace",
        "receiverPartyID",
        "receiverComponentID"
})
public class MessageHeaderID implements Serializable {

    // Each part is an optional collapsed token, and any of them may be null, for example a header
    // with no sender party.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "SenderPartyID")
    @XmlSchemaType(name = "token")
    protected String senderPartyID;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "SenderComponentID")
    @XmlSchemaType(name = "token")
    protected String senderComponentID;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "InterfaceName")
    @XmlSchemaType(name = "token")
    protected String interfaceName;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "InterfaceNamespace")
    @XmlSchemaType(name = "token")
    protected String interfaceNamespace;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ReceiverPartyID")
    @XmlSchemaType(name = "token")
    protected String receiverPartyID;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ReceiverComponentID")
    @XmlSchemaType(name = "token")
    protected String receiverComponentID;

    /**
     * The key as shown in the Integration Directory, joined by "|" (a null part is written as
     * empty text): the six header parts in field order.
     */
    @Override
    public String toString() {
        // Example: sender party null, sender component "S", interface "I", namespace "urn:n" and
        // both receivers null give "|S|I|urn:n||". The five separators are always kept, so each
        // part keeps its position.
        return StringUtils.joinWith("|", senderPartyID, senderComponentID, interfaceName, interfaceNamespace, receiverPartyID, receiverComponentID);
    }

    /**
     * Hash identifying the integration object of this header: the six parts are appended in key
     * order, a null part as empty text, so a header read from PI and one parsed from an object
     * name ("a||c...") hash alike.
     */
    public String hash() {
        // Parts are appended in the same order as toString(), so reordering these appends changes
        // every stored hash. Headers equal under equals() always give equal hashes here, and
        // headers that differ only by null versus "" do too.
        return HashBuilder.init()
            .append(Objects.toString(senderPartyID, ""))
            .append(Objects.toString(senderComponentID, ""))
            .append(Objects.toString(interfaceName, ""))
            .append(Objects.toString(interfaceNamespace, ""))
            .append(Objects.toString(receiverPartyID, ""))
            .append(Objects.toString(receiverComponentID, ""))
            .build();
    }

}
