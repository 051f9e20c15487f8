package com.garravan.irt.pro.bpm.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for automatedActivity complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="automatedActivity"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="activityName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="serviceInterfaceNamespace" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="serviceInterfaceName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="operation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="serviceGroupName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="logicalDestination" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "automatedActivity", propOrder = {
    "activityName",
    "serviceInterfaceNamespace",
    "serviceInterfaceName",
    "operation",
    "serviceGroupName",
    "logicalDestination"
})
public class AutomatedActivity {

    // Field access means JAXB reads and writes these fields directly and bypasses the getters and
    // setters. propOrder lists these field names and fixes the element order on output, so
    // renaming or adding a field means updating propOrder too.
    protected String activityName;
    protected String serviceInterfaceNamespace;
    protected String serviceInterfaceName;
    // Every element is optional, so any of these fields stays null when its element is absent from
    // the response.
    protected String operation;
    protected String serviceGroupName;
    protected String logicalDestination;

    /**
     * Gets the value of the activityName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getActivityName() {
        return activityName;
    }

    /**
     * Sets the value of the activityName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setActivityName(String value) {
        // Setters accept null; a null field is left out of the XML when marshalling.
        this.activityName = value;
    }

    /**
     * Gets the value of the serviceInterfaceNamespace property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getServiceInterfaceNamespace() {
        return serviceInterfaceNamespace;
    }

    /**
     * Sets the value of the serviceInterfaceNamespace property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setServiceInterfaceNamespace(String value) {
        this.serviceInterfaceNamespace = value;
    }

    /**
     * Gets the value of the serviceInterfaceName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getServiceInterfaceName() {
        return serviceInterfaceName;
    }

    /**
     * Sets the value of the serviceInterfaceName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setServiceInterfaceName(String value) {
        this.serviceInterfaceName = value;
    }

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
     * Gets the value of the serviceGroupName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getServiceGroupName() {
        return serviceGroupName;
    }

    /**
     * Sets the value of the serviceGroupName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setServiceGroupName(String value) {
        this.serviceGroupName = value;
    }

    /**
     * Gets the value of the logicalDestination property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLogicalDestination() {
        return logicalDestination;
    }

    /**
     * Sets the value of the logicalDestination property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLogicalDestination(String value) {
        this.logicalDestination = value;
    }
}
