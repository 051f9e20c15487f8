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
 * <p>Java class for ReceiverDeterminationRule complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationRule", propOrder = {
        "operation",
        "condition",
        "receiver"
})
public class ReceiverDeterminationRule implements Serializable {

    // Because the class is Serializable, a Condition or receiver value that is not serializable
    // makes writing the object throw NotSerializableException. Operation is collapsed on
    // unmarshal, so " X " is read as "X".
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Operation")
    @XmlSchemaType(name = "token")
    protected String operation;
    @XmlElement(name = "Condition")
    protected Condition condition;
    @XmlElement(name = "Receiver")
    protected List<CommunicationPartnerExtractor> receiver;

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
     * Gets the value of the condition property.
     *
     * @return possible object is
     * {@link Condition }
     */
    public Condition getCondition() {
        // Null when no Condition element was read or set. A null value leaves the element out of
        // the marshalled XML.
        return condition;
    }

    /**
     * Sets the value of the condition property.
     *
     * @param value allowed object is
     *              {@link Condition }
     */
    public void setCondition(Condition value) {
        // Setting null leaves the Condition element out of the marshalled XML.
        this.condition = value;
    }

    /**
     * Gets the value of the receiver property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the receiver property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReceiver().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CommunicationPartnerExtractor }
     */
    public List<CommunicationPartnerExtractor> getReceiver() {
        // Created on first call, so this never returns null. Each entry marshals as a separate
        // Receiver element after Operation and Condition.
        if (receiver == null) {
            receiver = new ArrayList<>();
        }
        return this.receiver;
    }

}
