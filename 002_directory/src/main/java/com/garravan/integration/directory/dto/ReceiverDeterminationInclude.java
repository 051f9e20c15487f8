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
 * <p>Java class for ReceiverDeterminationInclude complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationInclude", propOrder = {
        "operation",
        "receiverRuleID"
})
public class ReceiverDeterminationInclude implements Serializable {

    // Java serialization writes both fields. A lazily created ArrayList is serializable, so an
    // instance with an empty rule list still round-trips.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Operation")
    @XmlSchemaType(name = "token")
    protected String operation;
    // The adapter applies to each list entry separately, so every ReceiverRuleID is collapsed on
    // its own: " R1 " becomes "R1". propOrder writes Operation before the IDs.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ReceiverRuleID")
    @XmlSchemaType(name = "token")
    protected List<String> receiverRuleID;

    /**
     * Gets the value of the operation property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOperation(String value) {
        this.operation = value;
    }

    /**
     * Gets the value of the receiverRuleID property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the receiverRuleID property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReceiverRuleID().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getReceiverRuleID() {
        // Created on first call, so this never returns null. Strings added here are written
        // unchanged, because collapsing happens only on unmarshal.
        if (receiverRuleID == null) {
            receiverRuleID = new ArrayList<>();
        }
        return this.receiverRuleID;
    }

}
