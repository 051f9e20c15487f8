package com.garravan.irt.pro.channeladminservlet.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ChannelType.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;complexType name="ChannelType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Party" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Service" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ChannelName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ChannelID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="AdapterType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Direction" type="{}DirectionType"/>
 *         &lt;element name="ActivationState" type="{}ActivationStateType"/>
 *         &lt;element name="ChannelState" type="{}ChannelStateType" minOccurs="0"/>
 *         &lt;element name="Control" type="{}AutomationStateType"/>
 *         &lt;element name="ShortLog" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="AdminErrorInformation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ProcessLog" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="LogEntry" maxOccurs="unbounded">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="Node" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="MessageKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="Text" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="AdminHistory" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="AdminEntry" maxOccurs="unbounded">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="User" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="Action" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="AdminErrors">
 *                               &lt;complexType>
 *                                 &lt;complexContent>
 *                                   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                                     &lt;sequence>
 *                                       &lt;element name="ErrorEntry" maxOccurs="unbounded">
 *                                         &lt;complexType>
 *                                           &lt;complexContent>
 *                                             &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                                               &lt;sequence>
 *                                                 &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                                                 &lt;element name="Node" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                                                 &lt;element name="ErrorInfo" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                                               &lt;/sequence>
 *                                             &lt;/restriction>
 *                                           &lt;/complexContent>
 *                                         &lt;/complexType>
 *                                       &lt;/element>
 *                                     &lt;/sequence>
 *                                   &lt;/restriction>
 *                                 &lt;/complexContent>
 *                               &lt;/complexType>
 *                             &lt;/element>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChannelType", propOrder = {
        "party",
        "service",
        "channelName",
        "channelID",
        "adapterType",
        "direction",
        "activationState",
        "channelState",
        "control",
        "shortLog",
        "adminErrorInformation",
        "processLog",
        "adminHistory"
})
public class ChannelType {

    // Fields are bound directly (FIELD access), so getters and setters are never consulted during
    // unmarshalling. No schema is set on the unmarshaller in the client, so required = true does
    // not reject a missing element; the field just stays null. The field names must match the
    // propOrder list exactly.
    @XmlElement(name = "Party", required = true)
    protected String party;
    // Required in the schema, but null when the element is absent, for the same reason as Party.
    @XmlElement(name = "Service", required = true)
    protected String service;
    // Required in the schema; stays null if the element is missing, since nothing validates it.
    @XmlElement(name = "ChannelName", required = true)
    protected String channelName;
    // Kept as a string; no numeric format is assumed.
    @XmlElement(name = "ChannelID", required = true)
    protected String channelID;
    // Free text; it is not restricted to a fixed set of adapter names.
    @XmlElement(name = "AdapterType", required = true)
    protected String adapterType;
    // Bound to DirectionType by constant name. @XmlSchemaType only affects a generated schema,
    // where the type appears as xs:string.
    @XmlElement(name = "Direction", required = true)
    @XmlSchemaType(name = "string")
    protected DirectionType direction;
    // Bound to ActivationStateType by constant name; the value is expected among that enum's
    // constants.
    @XmlElement(name = "ActivationState", required = true)
    @XmlSchemaType(name = "string")
    protected ActivationStateType activationState;
    // Optional (minOccurs="0"), so null is a normal value here and not a parse failure.
    @XmlElement(name = "ChannelState")
    @XmlSchemaType(name = "string")
    protected ChannelStateType channelState;
    // Maps the Control element to AutomationStateType. The field name differs from the element
    // name, so propOrder uses "control".
    @XmlElement(name = "Control", required = true)
    @XmlSchemaType(name = "string")
    protected AutomationStateType control;
    // Optional; null when the element is absent.
    @XmlElement(name = "ShortLog")
    protected String shortLog;
    // Optional; null when the element is absent.
    @XmlElement(name = "AdminErrorInformation")
    protected String adminErrorInformation;
    // Optional wrapper. It is null when ProcessLog is absent, as opposed to a ProcessLog with no
    // entries.
    @XmlElement(name = "ProcessLog")
    protected ProcessLog processLog;
    // Optional wrapper. It is null when AdminHistory is absent, as opposed to an AdminHistory with
    // no entries.
    @XmlElement(name = "AdminHistory")
    protected AdminHistory adminHistory;

    /**
     * Gets the value of the party property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getParty() {
        return party;
    }

    /**
     * Sets the value of the party property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setParty(String value) {
        this.party = value;
    }

    /**
     * Gets the value of the service property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getService() {
        return service;
    }

    /**
     * Sets the value of the service property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setService(String value) {
        this.service = value;
    }

    /**
     * Gets the value of the channelName property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getChannelName() {
        return channelName;
    }

    /**
     * Sets the value of the channelName property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setChannelName(String value) {
        this.channelName = value;
    }

    /**
     * Gets the value of the channelID property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getChannelID() {
        return channelID;
    }

    /**
     * Sets the value of the channelID property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setChannelID(String value) {
        this.channelID = value;
    }

    /**
     * Gets the value of the adapterType property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getAdapterType() {
        return adapterType;
    }

    /**
     * Sets the value of the adapterType property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setAdapterType(String value) {
        this.adapterType = value;
    }

    /**
     * Gets the value of the direction property.
     *
     * @return possible object is {@link DirectionType }
     *
     */
    public DirectionType getDirection() {
        return direction;
    }

    /**
     * Sets the value of the direction property.
     *
     * @param value allowed object is {@link DirectionType }
     *
     */
    public void setDirection(DirectionType value) {
        this.direction = value;
    }

    /**
     * Gets the value of the activationState property.
     *
     * @return possible object is {@link ActivationStateType }
     *
     */
    public ActivationStateType getActivationState() {
        return activationState;
    }

    /**
     * Sets the value of the activationState property.
     *
     * @param value allowed object is {@link ActivationStateType }
     *
     */
    public void setActivationState(ActivationStateType value) {
        this.activationState = value;
    }

    /**
     * Gets the value of the channelState property.
     *
     * @return possible object is {@link ChannelStateType }
     *
     */
    public ChannelStateType getChannelState() {
        // May return null, because ChannelState is optional in the response.
        return channelState;
    }

    /**
     * Sets the value of the channelState property.
     *
     * @param value allowed object is {@link ChannelStateType }
     *
     */
    public void setChannelState(ChannelStateType value) {
        this.channelState = value;
    }

    /**
     * Gets the value of the control property.
     *
     * @return possible object is {@link AutomationStateType }
     *
     */
    public AutomationStateType getControl() {
        return control;
    }

    /**
     * Sets the value of the control property.
     *
     * @param value allowed object is {@link AutomationStateType }
     *
     */
    public void setControl(AutomationStateType value) {
        this.control = value;
    }

    /**
     * Gets the value of the shortLog property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getShortLog() {
        return shortLog;
    }

    /**
     * Sets the value of the shortLog property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setShortLog(String value) {
        this.shortLog = value;
    }

    /**
     * Gets the value of the adminErrorInformation property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getAdminErrorInformation() {
        return adminErrorInformation;
    }

    /**
     * Sets the value of the adminErrorInformation property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setAdminErrorInformation(String value) {
        this.adminErrorInformation = value;
    }

    /**
     * Gets the value of the processLog property.
     *
     * @return possible object is {@link ProcessLog }
     *
     */
    public ProcessLog getProcessLog() {
        // Null when the response had no ProcessLog. Callers check for null before calling
        // getLogEntry().
        return processLog;
    }

    /**
     * Sets the value of the processLog property.
     *
     * @param value allowed object is {@link ProcessLog }
     *
     */
    public void setProcessLog(ProcessLog value) {
        this.processLog = value;
    }

    /**
     * Gets the value of the adminHistory property.
     *
     * @return possible object is {@link AdminHistory }
     *
     */
    public AdminHistory getAdminHistory() {
        // Null when the response had no AdminHistory. Callers check for null before calling
        // getAdminEntry().
        return adminHistory;
    }

    /**
     * Sets the value of the adminHistory property.
     *
     * @param value allowed object is {@link AdminHistory }
     *
     */
    public void setAdminHistory(AdminHistory value) {
        this.adminHistory = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     *
     * <p>The following schema fragment specifies the expected content contained within this class.
     *
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="AdminEntry" maxOccurs="unbounded">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="User" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="Action" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="AdminErrors">
     *                     &lt;complexType>
     *                       &lt;complexContent>
     *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                           &lt;sequence>
     *                             &lt;element name="ErrorEntry" maxOccurs="unbounded">
     *                               &lt;complexType>
     *                                 &lt;complexContent>
     *                                   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                                     &lt;sequence>
     *                                       &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                                       &lt;element name="Node" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                                       &lt;element name="ErrorInfo" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                                     &lt;/sequence>
     *                                   &lt;/restriction>
     *                                 &lt;/complexContent>
     *                               &lt;/complexType>
     *                             &lt;/element>
     *                           &lt;/sequence>
     *                         &lt;/restriction>
     *                       &lt;/complexContent>
     *                     &lt;/complexType>
     *                   &lt;/element>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "adminEntry"
    })
    public static class AdminHistory {

        // Repeating AdminEntry elements are collected in document order. The field is null until
        // JAXB fills it or the getter is first called.
        @XmlElement(name = "AdminEntry")
        protected List<AdminEntry> adminEntry;

        /**
         * Gets the value of the adminEntry property.
         *
         * <p>This accessor method returns a reference to the live list, not a snapshot.
         * Therefore any modification you make to the returned list will be present
         * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the adminEntry property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getAdminEntry().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link AdminEntry }
         *
         *
         */
        public List<AdminEntry> getAdminEntry() {
            // Lazy creation means the getter never returns null. An AdminHistory with no
            // AdminEntry children gives an empty list.
            if (adminEntry == null) {
                adminEntry = new ArrayList<AdminEntry>();
            }
            // The same list instance is returned on every call, so adding to it changes this
            // object.
            return this.adminEntry;
        }


        /**
         * <p>Java class for anonymous complex type.
         *
         * <p>The following schema fragment specifies the expected content contained within this class.
         *
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="User" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="Action" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="AdminErrors">
         *           &lt;complexType>
         *             &lt;complexContent>
         *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *                 &lt;sequence>
         *                   &lt;element name="ErrorEntry" maxOccurs="unbounded">
         *                     &lt;complexType>
         *                       &lt;complexContent>
         *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *                           &lt;sequence>
         *                             &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *                             &lt;element name="Node" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *                             &lt;element name="ErrorInfo" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *                           &lt;/sequence>
         *                         &lt;/restriction>
         *                       &lt;/complexContent>
         *                     &lt;/complexType>
         *                   &lt;/element>
         *                 &lt;/sequence>
         *               &lt;/restriction>
         *             &lt;/complexContent>
         *           &lt;/complexType>
         *         &lt;/element>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "time",
                "user",
                "action",
                "adminErrors"
        })
        public static class AdminEntry {

            // No schema validation applies, so each required field stays null when its element is
            // missing. Time is kept as text, and no date format is parsed.
            @XmlElement(name = "Time", required = true)
            protected String time;
            // User is kept exactly as the response gives it.
            @XmlElement(name = "User", required = true)
            protected String user;
            @XmlElement(name = "Action", required = true)
            protected String action;
            // Required in the schema, but null if AdminErrors is absent from the entry.
            @XmlElement(name = "AdminErrors", required = true)
            protected AdminErrors adminErrors;

            /**
             * Gets the value of the time property.
             *
             * @return possible object is {@link String }
             *
             */
            public String getTime() {
                return time;
            }

            /**
             * Sets the value of the time property.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setTime(String value) {
                this.time = value;
            }

            /**
             * Gets the value of the user property.
             *
             * @return possible object is {@link String }
             *
             */
            public String getUser() {
                return user;
            }

            /**
             * Sets the value of the user property.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setUser(String value) {
                this.user = value;
            }

            /**
             * Gets the value of the action property.
             *
             * @return possible object is {@link String }
             *
             */
            public String getAction() {
                return action;
            }

            /**
             * Sets the value of the action property.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setAction(String value) {
                this.action = value;
            }

            /**
             * Gets the value of the adminErrors property.
             *
             * @return possible object is {@link AdminErrors }
             *
             */
            public AdminErrors getAdminErrors() {
                // May be null, so callers check it before calling getErrorEntry().
                return adminErrors;
            }

            /**
             * Sets the value of the adminErrors property.
             *
             * @param value allowed object is {@link AdminErrors }
             *
             */
            public void setAdminErrors(AdminErrors value) {
                this.adminErrors = value;
            }


            /**
             * <p>Java class for anonymous complex type.
             *
             * <p>The following schema fragment specifies the expected content contained within this class.
             *
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element name="ErrorEntry" maxOccurs="unbounded">
             *           &lt;complexType>
             *             &lt;complexContent>
             *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *                 &lt;sequence>
             *                   &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
             *                   &lt;element name="Node" type="{http://www.w3.org/2001/XMLSchema}string"/>
             *                   &lt;element name="ErrorInfo" type="{http://www.w3.org/2001/XMLSchema}string"/>
             *                 &lt;/sequence>
             *               &lt;/restriction>
             *             &lt;/complexContent>
             *           &lt;/complexType>
             *         &lt;/element>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                    "errorEntry"
            })
            public static class AdminErrors {

                // Repeating ErrorEntry elements are kept in document order. The field stays null
                // until JAXB fills it or the getter is called.
                @XmlElement(name = "ErrorEntry")
                protected List<ErrorEntry> errorEntry;

                /**
                 * Gets the value of the errorEntry property.
                 *
                 * <p>This accessor method returns a reference to the live list, not a snapshot.
                 * Therefore any modification you make to the returned list will be present
                 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the errorEntry property.
                 *
                 * <p>For example, to add a new item, do as follows:
                 * <pre>
                 *    getErrorEntry().add(newItem);
                 * </pre>
                 *
                 *
                 * <p>Objects of the following type(s) are allowed in the list
                 * {@link ErrorEntry }
                 *
                 *
                 */
                public List<ErrorEntry> getErrorEntry() {
                    // Never returns null. An AdminErrors element with no ErrorEntry children
                    // yields an empty list.
                    if (errorEntry == null) {
                        errorEntry = new ArrayList<ErrorEntry>();
                    }
                    // Always the same live list, so changes to it are visible through this object.
                    return this.errorEntry;
                }


                /**
                 * <p>Java class for anonymous complex type.
                 *
                 * <p>The following schema fragment specifies the expected content contained within this class.
                 *
                 * <pre>
                 * &lt;complexType>
                 *   &lt;complexContent>
                 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
                 *       &lt;sequence>
                 *         &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
                 *         &lt;element name="Node" type="{http://www.w3.org/2001/XMLSchema}string"/>
                 *         &lt;element name="ErrorInfo" type="{http://www.w3.org/2001/XMLSchema}string"/>
                 *       &lt;/sequence>
                 *     &lt;/restriction>
                 *   &lt;/complexContent>
                 * &lt;/complexType>
                 * </pre>
                 */
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {
                        "time",
                        "node",
                        "errorInfo"
                })
                public static class ErrorEntry {

                    // Time is kept as plain text with no date parsing. Missing elements leave the
                    // fields null, since nothing validates them.
                    @XmlElement(name = "Time", required = true)
                    protected String time;
                    @XmlElement(name = "Node", required = true)
                    protected String node;
                    // ErrorInfo holds the error text as given, without trimming or decoding.
                    @XmlElement(name = "ErrorInfo", required = true)
                    protected String errorInfo;

                    /**
                     * Gets the value of the time property.
                     *
                     * @return possible object is {@link String }
                     *
                     */
                    public String getTime() {
                        return time;
                    }

                    /**
                     * Sets the value of the time property.
                     *
                     * @param value allowed object is {@link String }
                     *
                     */
                    public void setTime(String value) {
                        this.time = value;
                    }

                    /**
                     * Gets the value of the node property.
                     *
                     * @return possible object is {@link String }
                     *
                     */
                    public String getNode() {
                        return node;
                    }

                    /**
                     * Sets the value of the node property.
                     *
                     * @param value allowed object is {@link String }
                     *
                     */
                    public void setNode(String value) {
                        this.node = value;
                    }

                    /**
                     * Gets the value of the errorInfo property.
                     *
                     * @return possible object is {@link String }
                     *
                     */
                    public String getErrorInfo() {
                        return errorInfo;
                    }

                    /**
                     * Sets the value of the errorInfo property.
                     *
                     * @param value allowed object is {@link String }
                     *
                     */
                    public void setErrorInfo(String value) {
                        this.errorInfo = value;
                    }

                }

            }

        }

    }


    /**
     * <p>Java class for anonymous complex type.
     *
     * <p>The following schema fragment specifies the expected content contained within this class.
     *
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="LogEntry" maxOccurs="unbounded">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="Node" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="MessageKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="Text" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "logEntry"
    })
    public static class ProcessLog {

        // Repeating LogEntry elements are collected in document order. The field is null until it
        // is filled or the getter is first called.
        @XmlElement(name = "LogEntry")
        protected List<LogEntry> logEntry;

        /**
         * Gets the value of the logEntry property.
         *
         * <p>This accessor method returns a reference to the live list, not a snapshot.
         * Therefore any modification you make to the returned list will be present
         * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the logEntry property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getLogEntry().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link LogEntry }
         *
         *
         */
        public List<LogEntry> getLogEntry() {
            // Lazy creation means the getter never returns null. A ProcessLog with no LogEntry
            // children gives an empty list.
            if (logEntry == null) {
                logEntry = new ArrayList<LogEntry>();
            }
            // The same list is returned on each call, so modifications stay inside this object.
            return this.logEntry;
        }


        /**
         * <p>Java class for anonymous complex type.
         *
         * <p>The following schema fragment specifies the expected content contained within this class.
         *
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element name="Time" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="Node" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="MessageKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="Text" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "time",
                "node",
                "status",
                "messageKey",
                "text"
        })
        public static class LogEntry {

            // Time is kept as a string with no date parsing. Missing elements leave the fields
            // null, because no schema is enforced.
            @XmlElement(name = "Time", required = true)
            protected String time;
            @XmlElement(name = "Node", required = true)
            protected String node;
            // Status is free text, not bound to any of the enums in this package.
            @XmlElement(name = "Status", required = true)
            protected String status;
            // MessageKey is kept as plain text; no format or uniqueness is assumed.
            @XmlElement(name = "MessageKey", required = true)
            protected String messageKey;
            @XmlElement(name = "Text", required = true)
            protected String text;

            /**
             * Gets the value of the time property.
             *
             * @return possible object is {@link String }
             *
             */
            public String getTime() {
                return time;
            }

            /**
             * Sets the value of the time property.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setTime(String value) {
                this.time = value;
            }

            /**
             * Gets the value of the node property.
             *
             * @return possible object is {@link String }
             *
             */
            public String getNode() {
                return node;
            }

            /**
             * Sets the value of the node property.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setNode(String value) {
                this.node = value;
            }

            /**
             * Gets the value of the status property.
             *
             * @return possible object is {@link String }
             *
             */
            public String getStatus() {
                return status;
            }

            /**
             * Sets the value of the status property.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setStatus(String value) {
                this.status = value;
            }

            /**
             * Gets the value of the messageKey property.
             *
             * @return possible object is {@link String }
             *
             */
            public String getMessageKey() {
                return messageKey;
            }

            /**
             * Sets the value of the messageKey property.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setMessageKey(String value) {
                this.messageKey = value;
            }

            /**
             * Gets the value of the text property.
             *
             * @return possible object is {@link String }
             *
             */
            public String getText() {
                return text;
            }

            /**
             * Sets the value of the text property.
             *
             * @param value allowed object is {@link String }
             *
             */
            public void setText(String value) {
                this.text = value;
            }

        }

    }

}
