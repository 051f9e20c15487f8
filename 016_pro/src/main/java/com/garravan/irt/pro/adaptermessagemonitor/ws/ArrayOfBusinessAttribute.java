package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfBusinessAttribute complex type.
 * 

 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfBusinessAttribute">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="BusinessAttribute" type="{urn:com.sap.aii.mdt.server.adapterframework.ws}BusinessAttribute" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfBusinessAttribute", propOrder = {
    "businessAttribute"
})
public class ArrayOfBusinessAttribute {

    // Each entry maps to one BusinessAttribute element. nillable lets a null entry round-trip as
    // xsi:nil, so the list size matches the element count. A null or empty list writes no
    // elements.
    @XmlElement(name = "BusinessAttribute", nillable = true)
    protected List<BusinessAttribute> businessAttribute;

    /**
     * Gets the value of the businessAttribute property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the businessAttribute property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getBusinessAttribute().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link BusinessAttribute }
     */
    public List<BusinessAttribute> getBusinessAttribute() {
        // The list is created on demand, so this getter never returns null. The returned list is
        // the stored one, so additions made by the caller are marshalled.
        if (businessAttribute == null) {
            businessAttribute = new ArrayList<>();
        }
        return this.businessAttribute;
    }

}
