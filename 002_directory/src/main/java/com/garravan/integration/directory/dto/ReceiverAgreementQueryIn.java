package com.garravan.integration.directory.dto;

import com.garravan.integration.directory.dto.global.LONGDescription;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReceiverAgreementQueryIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverAgreementQueryIn", propOrder = {
        "receiverAgreementID",
        "description",
        "administrativeData"
})
public class ReceiverAgreementQueryIn {

    // Field names must match the propOrder entries, which fix the XML order as
    // ReceiverAgreementID, Description, AdministrativeData. Renaming a field without updating
    // propOrder makes the JAXB context fail to build.
    @XmlElement(name = "ReceiverAgreementID")
    protected MessageHeaderID receiverAgreementID;
    @XmlElement(name = "Description")
    protected LONGDescription description;
    @XmlElement(name = "AdministrativeData")
    protected ObjectAdministrativeData administrativeData;

    /**
     * Gets the value of the receiverAgreementID property.
     *
     * @return possible object is
     * {@link MessageHeaderID }
     */
    public MessageHeaderID getReceiverAgreementID() {
        // Returns null when no ReceiverAgreementID was read or set. Unlike the list properties,
        // nothing is created on demand.
        return receiverAgreementID;
    }

    /**
     * Sets the value of the receiverAgreementID property.
     *
     * @param value allowed object is
     *              {@link MessageHeaderID }
     */
    public void setReceiverAgreementID(MessageHeaderID value) {
        // Setting null leaves the element out of the marshalled XML.
        this.receiverAgreementID = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link LONGDescription }
     */
    public LONGDescription getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is
     *              {@link LONGDescription }
     */
    public void setDescription(LONGDescription value) {
        this.description = value;
    }

    /**
     * Gets the value of the administrativeData property.
     *
     * @return possible object is
     * {@link ObjectAdministrativeData }
     */
    public ObjectAdministrativeData getAdministrativeData() {
        // Null when the query carries no AdministrativeData element.
        return administrativeData;
    }

    /**
     * Sets the value of the administrativeData property.
     *
     * @param value allowed object is
     *              {@link ObjectAdministrativeData }
     */
    public void setAdministrativeData(ObjectAdministrativeData value) {
        this.administrativeData = value;
    }

}
