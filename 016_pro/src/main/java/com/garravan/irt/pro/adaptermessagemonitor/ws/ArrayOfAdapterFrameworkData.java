package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfAdapterFrameworkData complex type.
 * 

 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfAdapterFrameworkData">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AdapterFrameworkData" type="{urn:com.sap.aii.mdt.server.adapterframework.ws}AdapterFrameworkData" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAdapterFrameworkData", propOrder = {
    "adapterFrameworkData"
})
public class ArrayOfAdapterFrameworkData {

    // Each entry becomes one AdapterFrameworkData element. nillable lets a null entry be written
    // as an xsi:nil element instead of being dropped, so positions are kept. An empty or null list
    // writes no elements at all.
    @XmlElement(name = "AdapterFrameworkData", nillable = true)
    protected List<AdapterFrameworkData> adapterFrameworkData;

    /**
     * Gets the value of the adapterFrameworkData property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the adapterFrameworkData property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getAdapterFrameworkData().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link AdapterFrameworkData }
     */
    public List<AdapterFrameworkData> getAdapterFrameworkData() {
        // The list is created on first access, so callers never get null and can add to it
        // directly. If the reply had zero elements, the field stays null until this call.
        if (adapterFrameworkData == null) {
            adapterFrameworkData = new ArrayList<>();
        }
        return this.adapterFrameworkData;
    }

}
