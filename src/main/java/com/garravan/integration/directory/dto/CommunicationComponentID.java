/*
 * Identifies a communication component by its party and component keys, both as an XML element
 * pair and as a Lombok value object. Lombok supplies the accessors, a builder and both
 * constructors, and equals and hashCode over both fields, so two instances holding the same pair
 * compare equal.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>Java class for CommunicationComponentID complex type.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationComponentID", propOrder = {
        "partyID",
        "componentID"
})
public class CommunicationComponentID implements Serializable {

    // On unmarshal the adapter collapses whitespace, so " a  b " arrives as "a b"; a value set
    // from Java is stored unchanged.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "PartyID")
    @XmlSchemaType(name = "token")
    protected String partyID;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ComponentID")
    @XmlSchemaType(name = "token")
    protected String componentID;

    /**
     * The key as shown in the Integration Directory, joined by "|" (a null part is written as
     * empty text): party and component.
     */
    @Override
    public String toString() {
        // With partyID "P1" and componentID "C1" this gives "P1|C1"; with both null it gives "|".
        return StringUtils.joinWith("|", partyID, componentID);
    }

}
