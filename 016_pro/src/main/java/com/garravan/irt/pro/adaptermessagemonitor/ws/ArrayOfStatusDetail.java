package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfStatusDetail complex type.
 * 

 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfStatusDetail">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="StatusDetail" type="{urn:com.sap.aii.mdt.server.adapterframework.ws}StatusDetail" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStatusDetail", propOrder = {
    "statusDetail"
})
public class ArrayOfStatusDetail {

    // Each entry becomes one StatusDetail element. nillable keeps null entries as xsi:nil elements
    // rather than dropping them. A null or empty list writes no elements.
    @XmlElement(name = "StatusDetail", nillable = true)
    protected List<StatusDetail> statusDetail;

    /**
     * Gets the value of the statusDetail property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the statusDetail property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getStatusDetail().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link StatusDetail }
     */
    public List<StatusDetail> getStatusDetail() {
        // The list is created lazily so the result is never null. Callers modify the returned list
        // directly, because there is no setter.
        if (statusDetail == null) {
            statusDetail = new ArrayList<>();
        }
        return this.statusDetail;
    }

}
