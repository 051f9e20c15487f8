/*
 * Binds the InterfaceDeterminationCreateChangeIn complex type: a ChangeListID token followed by a
 * list of RestrictedInterfaceDetermination entries. It mirrors
 * IntegratedConfigurationCreateChangeIn and carries restricted objects rather than the full
 * InterfaceDetermination type held by the read and open-for-edit outputs.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for InterfaceDeterminationCreateChangeIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceDeterminationCreateChangeIn", propOrder = {
        "changeListID",
        "interfaceDetermination"
})
public class InterfaceDeterminationCreateChangeIn {

    // Whitespace is collapsed on unmarshal, so a ChangeListID spread over several lines arrives as
    // one space-separated token; a null value is omitted on marshal.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;
    // An empty list marshals no InterfaceDetermination elements.
    @XmlElement(name = "InterfaceDetermination")
    protected List<RestrictedInterfaceDetermination> interfaceDetermination;

    public String getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(String value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of interfaceDetermination entries, created on first use; there is no setter.
     */
    public List<RestrictedInterfaceDetermination> getInterfaceDetermination() {
        if (interfaceDetermination == null) {
            interfaceDetermination = new ArrayList<>();
        }
        return this.interfaceDetermination;
    }

}
