/*
 * Flattens a web service AdapterFrameworkData, whose fields arrive as JAXBElement wrappers, into a
 * serializable record of plain strings and dates. buildFromAdapterFrameworkData is the entry point
 * and leaves a field null whenever its wrapper, the wrapped value or a nested name is missing, so
 * it never fails on absent data. The populated record then feeds two outputs: a '|'-joined
 * interface key and a ProMonitoredMessageMetadata for a caller-supplied monitored id. Equality and
 * hash code use messageId alone, so records for the same message collapse in sets and maps even
 * when status or times differ.
 */
package com.garravan.irt.pro.adaptermessagemonitor.dto;

import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;

import jakarta.xml.bind.JAXBElement;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates getters, setters, toString and an equals/hashCode limited to messageId; two
 * records both lacking a messageId are equal to each other.
 */
@Data
@ToString
@EqualsAndHashCode(of = "messageId")
public class AdapterFrameworkIrtData implements Serializable {

    private String messageId;
    private String direction;
    /**
     * startTime and endTime hold the XML calendar values converted to java.util.Date instants, or
     * null when either the wrapper or its value is absent.
     */
    private Date startTime;
    private Date endTime;
    private String messageKey;
    private String qualityOfService;
    private String referenceId;
    private String senderName;
    private String senderParty;
    private String receiverName;
    private String receiverParty;
    private String interfaceName;
    private String interfaceNamespace;
    private String senderInterfaceName;
    private String senderInterfaceNamespace;
    private String receiverInterfaceName;
    private String receiverInterfaceNamespace;
    private String status;
    private String scenarioIdentifier;
    private String parentId;
    private String protocol;
    private String connectionName;
    private String groupId;
    private String outboundGroupId;

    /**
     * Each setter reads a wrapper, checks it for null and unwraps it; a missing wrapper becomes
     * null instead of an exception. direction is taken from getValue() of the direction element,
     * not from the element itself.
     */
    public static AdapterFrameworkIrtData buildFromAdapterFrameworkData(AdapterFrameworkData adapterFrameworkData) {
        AdapterFrameworkIrtData adapterFrameworkIrtData = new AdapterFrameworkIrtData();
        adapterFrameworkIrtData.setDirection(adapterFrameworkData.getDirection() != null ? adapterFrameworkData.getDirection().getValue() : null);
        // The wrapped value is turned into a GregorianCalendar and then a Date, so the calendar's
        // time zone settles the instant and the stored Date carries no zone.
        adapterFrameworkIrtData.setStartTime(adapterFrameworkData.getStartTime() != null && adapterFrameworkData.getStartTime().getValue() != null ? adapterFrameworkData.getStartTime().getValue().toGregorianCalendar().getTime() : null);
        adapterFrameworkIrtData.setEndTime(adapterFrameworkData.getEndTime() != null && adapterFrameworkData.getEndTime().getValue() != null ? adapterFrameworkData.getEndTime().getValue().toGregorianCalendar().getTime() : null);
        adapterFrameworkIrtData.setMessageId(adapterFrameworkData.getMessageID() != null ? adapterFrameworkData.getMessageID().getValue() : null);
        adapterFrameworkIrtData.setMessageKey(adapterFrameworkData.getMessageKey() != null ? adapterFrameworkData.getMessageKey().getValue() : null);
        adapterFrameworkIrtData.setQualityOfService(adapterFrameworkData.getQualityOfService() != null ? adapterFrameworkData.getQualityOfService().getValue() : null);
        adapterFrameworkIrtData.setReferenceId(adapterFrameworkData.getReferenceID() != null ? adapterFrameworkData.getReferenceID().getValue() : null);
        adapterFrameworkIrtData.setSenderName(adapterFrameworkData.getSenderName() != null ? adapterFrameworkData.getSenderName().getValue() : null);
        // The party value needs a cast to MessageParty, and its name is itself wrapped, so three
        // null checks guard the chain; if any link is missing, senderParty stays null.
        adapterFrameworkIrtData.setSenderParty(adapterFrameworkData.getSenderParty() != null && adapterFrameworkData.getSenderParty().getValue() != null && ((MessageParty) adapterFrameworkData.getSenderParty().getValue()).getName() != null ? ((MessageParty) adapterFrameworkData.getSenderParty().getValue()).getName().getValue() : null);

        // getMessageInterface collapses a missing element or a missing value into a single null,
        // which the name and namespace helpers below then map to null.
        final MessageInterface messageInterface = getMessageInterface(adapterFrameworkData.getInterface());
        adapterFrameworkIrtData.setInterfaceName(getMessageInterfaceName(messageInterface));
        adapterFrameworkIrtData.setInterfaceNamespace(getMessageInterfaceNamespace(messageInterface));

        final MessageInterface messageSenderInterface = getMessageInterface(adapterFrameworkData.getInterface());
        adapterFrameworkIrtData.setSenderInterfaceName(getMessageInterfaceName(messageSenderInterface));
        adapterFrameworkIrtData.setSenderInterfaceNamespace(getMessageInterfaceNamespace(messageSenderInterface));

        final MessageInterface messageReceiverInterface = getMessageInterface(adapterFrameworkData.getInterface());
        adapterFrameworkIrtData.setReceiverInterfaceName(getMessageInterfaceName(messageReceiverInterface));
        adapterFrameworkIrtData.setReceiverInterfaceNamespace(getMessageInterfaceNamespace(messageReceiverInterface));

        adapterFrameworkIrtData.setReceiverName(adapterFrameworkData.getReceiverName() != null ? adapterFrameworkData.getReceiverName().getValue() : null);
        // Uses the same three-step guard as senderParty, applied to the receiver party element.
        adapterFrameworkIrtData.setReceiverParty(adapterFrameworkData.getReceiverParty() != null && adapterFrameworkData.getReceiverParty().getValue() != null && ((MessageParty) adapterFrameworkData.getReceiverParty().getValue()).getName() != null ? ((MessageParty) adapterFrameworkData.getReceiverParty().getValue()).getName().getValue() : null);
        adapterFrameworkIrtData.setStatus(adapterFrameworkData.getStatus() != null ? adapterFrameworkData.getStatus().getValue() : null);
        adapterFrameworkIrtData.setScenarioIdentifier(adapterFrameworkData.getScenarioIdentifier() != null ? adapterFrameworkData.getScenarioIdentifier().getValue() : null);
        adapterFrameworkIrtData.setParentId(adapterFrameworkData.getParentID() != null ? adapterFrameworkData.getParentID().getValue() : null);
        adapterFrameworkIrtData.setProtocol(adapterFrameworkData.getProtocol() != null ? adapterFrameworkData.getProtocol().getValue() : null);
        adapterFrameworkIrtData.setConnectionName(adapterFrameworkData.getConnectionName() != null ? adapterFrameworkData.getConnectionName().getValue() : null);
        return adapterFrameworkIrtData;
    }

    /**
     * Returns null both when the element is absent and when it is present but empty, so callers
     * need only one null check.
     */
    private static MessageInterface getMessageInterface(JAXBElement<MessageInterface> messageInterfaceJAXBElement) {
        MessageInterface messageInterface = null;
        if (messageInterfaceJAXBElement != null && messageInterfaceJAXBElement.getValue() != null) {
            messageInterface = messageInterfaceJAXBElement.getValue();
        }
        return messageInterface;
    }

    /**
     * The wrapped name is cast to String because the wrapper's value type is not declared as
     * String here; a non-String value would throw ClassCastException.
     */
    private static String getMessageInterfaceName(MessageInterface messageInterface) {
        return messageInterface != null && messageInterface.getName() != null ? (String) messageInterface.getName().getValue() : null;
    }

    /**
     * Works like getMessageInterfaceName, applied to the namespace element.
     */
    private static String getMessageInterfaceNamespace(MessageInterface messageInterface) {
        return messageInterface != null && messageInterface.getNamespace() != null ? (String) messageInterface.getNamespace().getValue() : null;
    }

    /**
     * Joins six fields in fixed order (sender party, sender name, interface name, namespace,
     * receiver party, receiver name) with '|', turning null or blank values into empty strings so
     * the result always has five separators. For example, party null, "BS_A", "SI_Out", "urn:a",
     * party "  ", "BS_B" gives "|BS_A|SI_Out|urn:a||BS_B".
     */
    public String getCompressedMessageInterface() {
        return StringUtils.join(Arrays.asList(
                StringUtils.defaultIfBlank(senderParty, ""),
                StringUtils.defaultIfBlank(senderName, ""),
                StringUtils.defaultIfBlank(interfaceName, ""),
                StringUtils.defaultIfBlank(interfaceNamespace, ""),
                StringUtils.defaultIfBlank(receiverParty, ""),
                StringUtils.defaultIfBlank(receiverName, "")
        ), "|");
    }

    /**
     * Copies the message identity, status, times, parties, components and main interface into new
     * metadata under the given monitored id. direction, qualityOfService, protocol, connectionName
     * and the separate sender and receiver interface fields are not carried over.
     */
    public ProMonitoredMessageMetadata createProMonitoredMessageMetadata(String monitoredMessageId) {
        ProMonitoredMessageMetadata proMonitoredMessageMetadata = new ProMonitoredMessageMetadata();
        proMonitoredMessageMetadata.setMonitoredMessageId(monitoredMessageId);
        proMonitoredMessageMetadata.setMessageId(messageId);
        proMonitoredMessageMetadata.setReferenceId(referenceId);
        proMonitoredMessageMetadata.setParentId(parentId);
        proMonitoredMessageMetadata.setMessageKey(messageKey);
        proMonitoredMessageMetadata.setScenarioId(scenarioIdentifier);
        proMonitoredMessageMetadata.setStatus(status);
        proMonitoredMessageMetadata.setStartTime(startTime);
        proMonitoredMessageMetadata.setEndTime(endTime);
        proMonitoredMessageMetadata.setSenderParty(senderParty);
        proMonitoredMessageMetadata.setSenderComponent(senderName);
        proMonitoredMessageMetadata.setInterfaceName(interfaceName);
        proMonitoredMessageMetadata.setInterfaceNamespace(interfaceNamespace);
        proMonitoredMessageMetadata.setReceiverParty(receiverParty);
        proMonitoredMessageMetadata.setReceiverComponent(receiverName);

        return proMonitoredMessageMetadata;
    }
}
