package com.garravan.irt.pro.bpm.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for processDetails complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="processDetails"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="activeVersionId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="automatedActivities" type="{http://api.facade.bpem.sap.com/}automatedActivity" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "processDetails", propOrder = {
    "activeVersionId",
    "name",
    "description",
    "automatedActivities"
})
public class ProcessDetails {

    // Field access with propOrder: JAXB writes the fields in the listed order and ignores the
    // accessors.
    protected String activeVersionId;
    // name and description are optional and stay null when their elements are absent.
    protected String name;
    protected String description;
    // nillable lets a list entry be null: an xsi:nil element unmarshals to a null entry, and a
    // null entry marshals as xsi:nil. Code reading the list must allow null items.
    @XmlElement(nillable = true)
    protected List<AutomatedActivity> automatedActivities;

    /**
     * Gets the value of the activeVersionId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getActiveVersionId() {
        return activeVersionId;
    }

    /**
     * Sets the value of the activeVersionId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setActiveVersionId(String value) {
        this.activeVersionId = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the automatedActivities property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the automatedActivities property.
     *
     * <p>For example, to add a new item, do as follows:
     *
     * <pre>
     *    getAutomatedActivities().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link AutomatedActivity }
     */
    public List<AutomatedActivity> getAutomatedActivities() {
        // Created on first access, so the getter never returns null; an absent element gives an
        // empty list. The list is live, so edits change this object.
        if (automatedActivities == null) {
            automatedActivities = new ArrayList<AutomatedActivity>();
        }
        return this.automatedActivities;
    }
}
