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
 * <p>Java class for Receivers750 complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Receivers750", propOrder = {
        "receiverWildcardIndicator",
        "receiverRule",
        "externalReceiverRule",
        "dynamicReceiverRule",
        "noReceiverBehaviour",
        "noReceiverReceiver"
})
public class Receivers750 implements Serializable {

    // The "false" default is not set on a newly built object, so the field starts null. The
    // is-getter returns a Boolean, so unboxing its result without a null check throws
    // NullPointerException. Because the class is Serializable, a non-serializable value held in
    // any field makes serialization throw.
    @XmlElement(name = "ReceiverWildcardIndicator", defaultValue = "false")
    protected Boolean receiverWildcardIndicator;
    // propOrder writes all ReceiverRule elements, then all ExternalReceiverRule elements, then all
    // DynamicReceiverRule elements. Since each kind is kept in its own list, any interleaving
    // between the kinds in the input is lost on a round trip.
    @XmlElement(name = "ReceiverRule")
    protected List<ReceiverDeterminationRule> receiverRule;
    @XmlElement(name = "ExternalReceiverRule")
    protected List<ReceiverDeterminationInclude> externalReceiverRule;
    @XmlElement(name = "DynamicReceiverRule")
    protected List<ReceiverDeterminationMapping> dynamicReceiverRule;
    // Null when the element is absent. A null value leaves NoReceiverBehaviour out of the
    // marshalled XML.
    @XmlElement(name = "NoReceiverBehaviour")
    @XmlSchemaType(name = "token")
    protected NoReceiverBehaviour noReceiverBehaviour;
    // A single optional element, written last as propOrder requires. Null leaves it out.
    @XmlElement(name = "NoReceiverReceiver")
    protected CommunicationPartnerExtractor noReceiverReceiver;

    /**
     * Gets the value of the receiverWildcardIndicator property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isReceiverWildcardIndicator() {
        // May return null, both on a new object and when the element was absent.
        return receiverWildcardIndicator;
    }

    /**
     * Sets the value of the receiverWildcardIndicator property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setReceiverWildcardIndicator(Boolean value) {
        this.receiverWildcardIndicator = value;
    }

    /**
     * Gets the value of the receiverRule property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the receiverRule property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReceiverRule().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReceiverDeterminationRule }
     */
    public List<ReceiverDeterminationRule> getReceiverRule() {
        // Never returns null. The created list is the stored one, so rules added here are
        // marshalled.
        if (receiverRule == null) {
            receiverRule = new ArrayList<>();
        }
        return this.receiverRule;
    }

    /**
     * Gets the value of the externalReceiverRule property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the externalReceiverRule property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExternalReceiverRule().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReceiverDeterminationInclude }
     */
    public List<ReceiverDeterminationInclude> getExternalReceiverRule() {
        // Never returns null. Entries added here are written after every ReceiverRule element.
        if (externalReceiverRule == null) {
            externalReceiverRule = new ArrayList<>();
        }
        return this.externalReceiverRule;
    }

    /**
     * Gets the value of the dynamicReceiverRule property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dynamicReceiverRule property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDynamicReceiverRule().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReceiverDeterminationMapping }
     */
    public List<ReceiverDeterminationMapping> getDynamicReceiverRule() {
        // Never returns null. Entries added here are written after the external rules and before
        // NoReceiverBehaviour.
        if (dynamicReceiverRule == null) {
            dynamicReceiverRule = new ArrayList<>();
        }
        return this.dynamicReceiverRule;
    }

    /**
     * Gets the value of the noReceiverBehaviour property.
     *
     * @return possible object is
     * {@link NoReceiverBehaviour }
     */
    public NoReceiverBehaviour getNoReceiverBehaviour() {
        return noReceiverBehaviour;
    }

    /**
     * Sets the value of the noReceiverBehaviour property.
     *
     * @param value allowed object is
     *              {@link NoReceiverBehaviour }
     */
    public void setNoReceiverBehaviour(NoReceiverBehaviour value) {
        this.noReceiverBehaviour = value;
    }

    /**
     * Gets the value of the noReceiverReceiver property.
     *
     * @return possible object is
     * {@link CommunicationPartnerExtractor }
     */
    public CommunicationPartnerExtractor getNoReceiverReceiver() {
        // Null when no NoReceiverReceiver element was read or set.
        return noReceiverReceiver;
    }

    /**
     * Sets the value of the noReceiverReceiver property.
     *
     * @param value allowed object is
     *              {@link CommunicationPartnerExtractor }
     */
    public void setNoReceiverReceiver(CommunicationPartnerExtractor value) {
        this.noReceiverReceiver = value;
    }

}
