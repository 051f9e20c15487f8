/*
 * Describes how receivers are found: a list of fixed receiver rules, an optional mapping for
 * dynamic determination, the behaviour when no receiver is found, and the receiver to use in that
 * case. JAXB writes the fields directly in propOrder sequence. Only the rule list is created
 * lazily; the other three have plain setters and are not checked against each other.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for Receivers complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Receivers", propOrder = {
        "receiverRule",
        "dynamicReceiverRule",
        "noReceiverBehaviour",
        "noReceiverReceiver"
})
public class Receivers implements Serializable {

    @XmlElement(name = "ReceiverRule")
    protected List<IntegratedConfigurationReceiverRule> receiverRule;
    // Held as a ReceiverDeterminationMapping, so its operation, mapping ID and parameters come
    // from that type.
    @XmlElement(name = "DynamicReceiverRule")
    protected ReceiverDeterminationMapping dynamicReceiverRule;
    // An enum marshalled as a token. Null leaves the element out.
    @XmlElement(name = "NoReceiverBehaviour")
    @XmlSchemaType(name = "token")
    protected NoReceiverBehaviour noReceiverBehaviour;
    // Stored independently of noReceiverBehaviour. Nothing here requires or clears it depending on
    // that value.
    @XmlElement(name = "NoReceiverReceiver")
    protected CommunicationPartnerExtractor noReceiverReceiver;

    /**
     * Returns the live list of receiverRule entries, created on first use; there is no setter.
     */
    public List<IntegratedConfigurationReceiverRule> getReceiverRule() {
        if (receiverRule == null) {
            receiverRule = new ArrayList<>();
        }
        return this.receiverRule;
    }

    public ReceiverDeterminationMapping getDynamicReceiverRule() {
        return dynamicReceiverRule;
    }

    public void setDynamicReceiverRule(ReceiverDeterminationMapping value) {
        this.dynamicReceiverRule = value;
    }

    public NoReceiverBehaviour getNoReceiverBehaviour() {
        return noReceiverBehaviour;
    }

    public void setNoReceiverBehaviour(NoReceiverBehaviour value) {
        this.noReceiverBehaviour = value;
    }

    public CommunicationPartnerExtractor getNoReceiverReceiver() {
        return noReceiverReceiver;
    }

    public void setNoReceiverReceiver(CommunicationPartnerExtractor value) {
        this.noReceiverReceiver = value;
    }

}
