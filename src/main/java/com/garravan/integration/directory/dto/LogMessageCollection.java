/*
 * Groups log entries by the kind of directory object they refer to, with one repeated XML element
 * per kind, written in the propOrder sequence. Several kinds share an element class: business
 * systems, business components and integration processes all use LogMessageCommunicationComponent,
 * and six header-keyed kinds use LogMessageMessageHeader, so only the element name tells them
 * apart. JAXB fills the fields directly while reading. Java code reaches each list only through
 * its lazy getter and adds to it there, since there are no setters. A kind absent from the XML
 * leaves its field null until its getter is first called.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for LogMessageCollection complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageCollection", propOrder = {
        "logMessage",
        "logMessageChangeList",
        "logMessageParty",
        "logMessageProcessComponent",
        "logMessageBusinessSystem",
        "logMessageBusinessComponent",
        "logMessageIntegrationProcess",
        "logMessageCommunicationChannel",
        "logMessageSenderAgreement",
        "logMessageReceiverAgreement",
        "logMessageDirectConnection",
        "logMessageIntegratedConfiguration",
        "logMessageReceiverDetermination",
        "logMessageReceiverRule",
        "logMessageInterfaceDetermination",
        "logMessageValueMapping",
        "logMessageConfigurationScenario"
})
public class LogMessageCollection implements Serializable {

    // Entries that carry no object key at all, only a LogMessageItem.
    @XmlElement(name = "LogMessage")
    protected List<LogMessage> logMessage;
    // Entries keyed by a single ChangeListID token.
    @XmlElement(name = "LogMessageChangeList")
    protected List<LogMessageChangeList> logMessageChangeList;
    // The element name LogMessageParty differs from the class name LogMessageCommunicationParty;
    // these entries are keyed by a PartyID token.
    @XmlElement(name = "LogMessageParty")
    protected List<LogMessageCommunicationParty> logMessageParty;
    // Entries keyed by a single ProcessComponentID token, held apart from the
    // communication-component lists below.
    @XmlElement(name = "LogMessageProcessComponent")
    protected List<LogMessageProcessComponent> logMessageProcessComponent;
    // This list and the next two share LogMessageCommunicationComponent. On reading, JAXB places
    // each entry by its element name, and moving an instance into another of these lists changes
    // the element it is written as.
    @XmlElement(name = "LogMessageBusinessSystem")
    protected List<LogMessageCommunicationComponent> logMessageBusinessSystem;
    @XmlElement(name = "LogMessageBusinessComponent")
    protected List<LogMessageCommunicationComponent> logMessageBusinessComponent;
    @XmlElement(name = "LogMessageIntegrationProcess")
    protected List<LogMessageCommunicationComponent> logMessageIntegrationProcess;
    // Channel entries carry a structured CommunicationChannelID rather than a plain token.
    @XmlElement(name = "LogMessageCommunicationChannel")
    protected List<LogMessageCommunicationChannel> logMessageCommunicationChannel;
    // Header-keyed entries start here. ReceiverRule sits between ReceiverDetermination and
    // InterfaceDetermination with its own class, so the header-keyed kinds are not contiguous in
    // the output order.
    @XmlElement(name = "LogMessageSenderAgreement")
    protected List<LogMessageMessageHeader> logMessageSenderAgreement;
    @XmlElement(name = "LogMessageReceiverAgreement")
    protected List<LogMessageMessageHeader> logMessageReceiverAgreement;
    @XmlElement(name = "LogMessageDirectConnection")
    protected List<LogMessageMessageHeader> logMessageDirectConnection;
    @XmlElement(name = "LogMessageIntegratedConfiguration")
    protected List<LogMessageMessageHeader> logMessageIntegratedConfiguration;
    @XmlElement(name = "LogMessageReceiverDetermination")
    protected List<LogMessageMessageHeader> logMessageReceiverDetermination;
    // Receiver rules are keyed by a plain ReceiverRuleID token instead of a six-part header.
    @XmlElement(name = "LogMessageReceiverRule")
    protected List<LogMessageReceiverRule> logMessageReceiverRule;
    @XmlElement(name = "LogMessageInterfaceDetermination")
    protected List<LogMessageMessageHeader> logMessageInterfaceDetermination;
    // Entries keyed by a single ValueMappingID token.
    @XmlElement(name = "LogMessageValueMapping")
    protected List<LogMessageValueMapping> logMessageValueMapping;
    // This is the last name in the propOrder, so configuration-scenario entries are always written
    // after every other kind.
    @XmlElement(name = "LogMessageConfigurationScenario")
    protected List<LogMessageConfigurationScenario> logMessageConfigurationScenario;

    /**
     * Returns the live list of logMessage entries, created on first use; there is no setter.
     */
    public List<LogMessage> getLogMessage() {
        // The null check runs on each call, so the list is created once and later calls return the
        // same instance. A null list and an empty one both produce no LogMessage elements when
        // marshalled, so an early getter call does not change the output.
        if (logMessage == null) {
            logMessage = new ArrayList<>();
        }
        // The field itself is returned, so getLogMessage().add(...) or clear() changes what is
        // marshalled. A caller that needs a snapshot must copy the list.
        return this.logMessage;
    }

    /**
     * Returns the live list of logMessageChangeList entries, created on first use; there is no setter.
     */
    public List<LogMessageChangeList> getLogMessageChangeList() {
        if (logMessageChangeList == null) {
            logMessageChangeList = new ArrayList<>();
        }
        return this.logMessageChangeList;
    }

    /**
     * Returns the live list of logMessageParty entries, created on first use; there is no setter.
     */
    public List<LogMessageCommunicationParty> getLogMessageParty() {
        if (logMessageParty == null) {
            logMessageParty = new ArrayList<>();
        }
        // The JAXB element for these entries is LogMessageParty, even though the list holds
        // LogMessageCommunicationParty objects.
        return this.logMessageParty;
    }

    /**
     * Returns the live list of logMessageProcessComponent entries, created on first use; there is no setter.
     */
    public List<LogMessageProcessComponent> getLogMessageProcessComponent() {
        if (logMessageProcessComponent == null) {
            logMessageProcessComponent = new ArrayList<>();
        }
        return this.logMessageProcessComponent;
    }

    /**
     * Returns the live list of logMessageBusinessSystem entries, created on first use; there is no setter.
     */
    public List<LogMessageCommunicationComponent> getLogMessageBusinessSystem() {
        // Example: after reading a document with two LogMessageBusinessSystem elements, this
        // returns those two entries. getLogMessageBusinessComponent() on the same object returns a
        // new empty list, although both lists hold the same class.
        if (logMessageBusinessSystem == null) {
            logMessageBusinessSystem = new ArrayList<>();
        }
        return this.logMessageBusinessSystem;
    }

    /**
     * Returns the live list of logMessageBusinessComponent entries, created on first use; there is no setter.
     */
    public List<LogMessageCommunicationComponent> getLogMessageBusinessComponent() {
        if (logMessageBusinessComponent == null) {
            logMessageBusinessComponent = new ArrayList<>();
        }
        return this.logMessageBusinessComponent;
    }

    /**
     * Returns the live list of logMessageIntegrationProcess entries, created on first use; there is no setter.
     */
    public List<LogMessageCommunicationComponent> getLogMessageIntegrationProcess() {
        if (logMessageIntegrationProcess == null) {
            logMessageIntegrationProcess = new ArrayList<>();
        }
        return this.logMessageIntegrationProcess;
    }

    /**
     * Returns the live list of logMessageCommunicationChannel entries, created on first use; there is no setter.
     */
    public List<LogMessageCommunicationChannel> getLogMessageCommunicationChannel() {
        if (logMessageCommunicationChannel == null) {
            logMessageCommunicationChannel = new ArrayList<>();
        }
        return this.logMessageCommunicationChannel;
    }

    /**
     * Returns the live list of logMessageSenderAgreement entries, created on first use; there is no setter.
     */
    public List<LogMessageMessageHeader> getLogMessageSenderAgreement() {
        // The same LogMessageMessageHeader instance can be added to several of these lists.
        // Marshalling then writes it once under each element name.
        if (logMessageSenderAgreement == null) {
            logMessageSenderAgreement = new ArrayList<>();
        }
        return this.logMessageSenderAgreement;
    }

    /**
     * Returns the live list of logMessageReceiverAgreement entries, created on first use; there is no setter.
     */
    public List<LogMessageMessageHeader> getLogMessageReceiverAgreement() {
        if (logMessageReceiverAgreement == null) {
            logMessageReceiverAgreement = new ArrayList<>();
        }
        return this.logMessageReceiverAgreement;
    }

    /**
     * Returns the live list of logMessageDirectConnection entries, created on first use; there is no setter.
     */
    public List<LogMessageMessageHeader> getLogMessageDirectConnection() {
        if (logMessageDirectConnection == null) {
            logMessageDirectConnection = new ArrayList<>();
        }
        return this.logMessageDirectConnection;
    }

    /**
     * Returns the live list of logMessageIntegratedConfiguration entries, created on first use; there is no setter.
     */
    public List<LogMessageMessageHeader> getLogMessageIntegratedConfiguration() {
        if (logMessageIntegratedConfiguration == null) {
            logMessageIntegratedConfiguration = new ArrayList<>();
        }
        return this.logMessageIntegratedConfiguration;
    }

    /**
     * Returns the live list of logMessageReceiverDetermination entries, created on first use; there is no setter.
     */
    public List<LogMessageMessageHeader> getLogMessageReceiverDetermination() {
        if (logMessageReceiverDetermination == null) {
            logMessageReceiverDetermination = new ArrayList<>();
        }
        return this.logMessageReceiverDetermination;
    }

    /**
     * Returns the live list of logMessageReceiverRule entries, created on first use; there is no setter.
     */
    public List<LogMessageReceiverRule> getLogMessageReceiverRule() {
        if (logMessageReceiverRule == null) {
            logMessageReceiverRule = new ArrayList<>();
        }
        // Returns the live list, so entries added here are written as LogMessageReceiverRule
        // elements between the receiver-determination and interface-determination groups.
        return this.logMessageReceiverRule;
    }

    /**
     * Returns the live list of logMessageInterfaceDetermination entries, created on first use; there is no setter.
     */
    public List<LogMessageMessageHeader> getLogMessageInterfaceDetermination() {
        if (logMessageInterfaceDetermination == null) {
            logMessageInterfaceDetermination = new ArrayList<>();
        }
        return this.logMessageInterfaceDetermination;
    }

    /**
     * Returns the live list of logMessageValueMapping entries, created on first use; there is no setter.
     */
    public List<LogMessageValueMapping> getLogMessageValueMapping() {
        if (logMessageValueMapping == null) {
            logMessageValueMapping = new ArrayList<>();
        }
        return this.logMessageValueMapping;
    }

    /**
     * Returns the live list of logMessageConfigurationScenario entries, created on first use; there is no setter.
     */
    public List<LogMessageConfigurationScenario> getLogMessageConfigurationScenario() {
        if (logMessageConfigurationScenario == null) {
            logMessageConfigurationScenario = new ArrayList<>();
        }
        // After reading, this list is empty unless the XML carried LogMessageConfigurationScenario
        // elements. The output sequence is fixed by propOrder, not by the order of these getters.
        return this.logMessageConfigurationScenario;
    }

}
