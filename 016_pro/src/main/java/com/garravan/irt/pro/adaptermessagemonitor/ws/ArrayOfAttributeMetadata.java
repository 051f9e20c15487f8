package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfAttributeMetadata complex type.
 * 

 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfAttributeMetadata">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AttributeMetadata" type="{urn:com.sap.aii.mdt.server.adapterframework.ws}AttributeMetadata" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAttributeMetadata", propOrder = {
    "attributeMetadata"
})
public class ArrayOfAttributeMetadata {

    // The list maps to repeated AttributeMetadata elements. nillable = true keeps null entries as
    // xsi:nil elements instead of dropping them. An empty list and a null field both marshal to
    // nothing.
    @XmlElement(name = "AttributeMetadata", nillable = true)
    protected List<AttributeMetadata> attributeMetadata;

    /**
     * Gets the value of the attributeMetadata property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the attributeMetadata property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getAttributeMetadata().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link AttributeMetadata }
     */
    public List<AttributeMetadata> getAttributeMetadata() {
        // The list is created on first call so the result is never null. Callers fill it through
        // the returned reference; a reply with no entries leaves the field null until then.
        if (attributeMetadata == null) {
            attributeMetadata = new ArrayList<>();
        }
        return this.attributeMetadata;
    }

}
