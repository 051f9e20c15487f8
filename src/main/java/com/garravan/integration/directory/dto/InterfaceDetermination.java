/*
 * Binds a full InterfaceDetermination: a MasterLanguage token, ObjectAdministrativeData, a list of
 * LONGDescription entries, its MessageHeaderID, a list of InterfaceDeterminationRule entries and a
 * QualityOfService token, marshalled in that order. The two token fields pass through
 * CollapsedStringAdapter on unmarshal, the two lists are created by their getters, and everything
 * else is a plain reference. InterfaceDeterminationOpenForEditOut and
 * InterfaceDeterminationReadOut carry lists of this type.
 */
package com.garravan.integration.directory.dto;

import com.garravan.integration.directory.dto.global.LONGDescription;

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
 * <p>Java class for InterfaceDetermination complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceDetermination", propOrder = {
        "masterLanguage",
        "administrativeData",
        "description",
        "interfaceDeterminationID",
        "rule",
        "qualityOfService"
})
public class InterfaceDetermination implements Serializable {

    // Collapsed on read, so " EN " is stored as "EN".
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MasterLanguage")
    @XmlSchemaType(name = "token")
    protected String masterLanguage;
    @XmlElement(name = "AdministrativeData")
    protected ObjectAdministrativeData administrativeData;
    // Uses LONGDescription from the global subpackage; several entries may be present, each kept
    // in document order.
    @XmlElement(name = "Description")
    protected List<LONGDescription> description;
    // A single identifier, while the delete and read input types take lists of the same
    // MessageHeaderID type.
    @XmlElement(name = "InterfaceDeterminationID")
    protected MessageHeaderID interfaceDeterminationID;
    // Rules keep their XML order; nothing here sorts or deduplicates them.
    @XmlElement(name = "Rule")
    protected List<InterfaceDeterminationRule> rule;
    // Collapsed on read like MasterLanguage; the setter keeps whitespace as given.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "QualityOfService")
    @XmlSchemaType(name = "token")
    protected String qualityOfService;

    public String getMasterLanguage() {
        return masterLanguage;
    }

    public void setMasterLanguage(String value) {
        this.masterLanguage = value;
    }

    public ObjectAdministrativeData getAdministrativeData() {
        return administrativeData;
    }

    public void setAdministrativeData(ObjectAdministrativeData value) {
        this.administrativeData = value;
    }

    /**
     * Returns the live list of description entries, created on first use; there is no setter.
     */
    public List<LONGDescription> getDescription() {
        if (description == null) {
            description = new ArrayList<>();
        }
        return this.description;
    }

    public MessageHeaderID getInterfaceDeterminationID() {
        return interfaceDeterminationID;
    }

    public void setInterfaceDeterminationID(MessageHeaderID value) {
        this.interfaceDeterminationID = value;
    }

    /**
     * Returns the live list of rule entries, created on first use; there is no setter.
     */
    public List<InterfaceDeterminationRule> getRule() {
        if (rule == null) {
            rule = new ArrayList<>();
        }
        return this.rule;
    }

    public String getQualityOfService() {
        return qualityOfService;
    }

    public void setQualityOfService(String value) {
        this.qualityOfService = value;
    }

}
