/*
 * Binds the IntegratedConfigurationReceiverRule complex type: an Operation token, a Condition and
 * any number of Receiver entries of type CommunicationPartnerExtractor, written in that order. It
 * shares the operation and condition fields with IntegratedConfigurationReceiverInterfaceRule but
 * holds receivers instead of mappings and interfaces.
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
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for IntegratedConfigurationReceiverRule complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegratedConfigurationReceiverRule", propOrder = {
        "operation",
        "condition",
        "receiver"
})
public class IntegratedConfigurationReceiverRule implements Serializable {

    // The collapsing adapter trims and single-spaces the token on unmarshal only; setOperation
    // stores its argument exactly as given.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Operation")
    @XmlSchemaType(name = "token")
    protected String operation;
    @XmlElement(name = "Condition")
    protected Condition condition;
    // Each Receiver element becomes one list entry in document order; with no receivers the getter
    // yields an empty list.
    @XmlElement(name = "Receiver")
    protected List<CommunicationPartnerExtractor> receiver;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String value) {
        this.operation = value;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition value) {
        this.condition = value;
    }

    /**
     * Returns the live list of receiver entries, created on first use; there is no setter.
     */
    public List<CommunicationPartnerExtractor> getReceiver() {
        if (receiver == null) {
            receiver = new ArrayList<>();
        }
        return this.receiver;
    }

}
