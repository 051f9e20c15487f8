/*
 * Builds the message-flow edge for a JMS sender or receiver in a local integration process from an
 * XSLT migration template. The template is looked up by direction and adapter type; if none is
 * found, the edge comes back flagged as not found and a manual action is logged. Otherwise the
 * payload is parsed, its extension-element properties become the edge's parameters, a queue-name
 * placeholder is resolved into the caller's external-properties map, and the component type and
 * name are set from the same properties.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandlerOperations;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

class LocalIntegrationProcessOperations {

    protected MessageFlowEdge createJmsMessageFlowEdge(
        Map<String, String> iflowExternalProperties,
        LocalProcessConversionResult localProcessConversionResult,
        Map<XsltKey, XsltData> xsltMap,
        String jmsQueueName,
        boolean sender,
        MigrationLogData migrationLogData
    ) {
        MessageFlowEdge messageFlowEdge = new MessageFlowEdge();
        // The sender flag picks the direction: true gives SENDER, false gives RECEIVER.
        XsltKey xsltKey = XsltKey.of(sender ? CommunicationChannelDirection.SENDER : CommunicationChannelDirection.RECEIVER, AdapterType.JMS, true);
        XsltData xsltData = ConversionHandlerOperations.findXsltData(xsltMap, xsltKey, migrationLogData, ProfileType.LOCAL_PROCESSES);
        // Callers must check isXsltFound; on this path the edge has no parameters, type or name
        // set.
        if (xsltData == null) {
            messageFlowEdge.setXsltFound(false);
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.MANUAL_ACTION_REQUIRED,
                MigrationLogStage.LOCAL_PROCESSES_CREATION,
                String.format(
                    "XSLT file is not found by '%s'. Message Flow will be skipped. You either need to prepare a corresponding XSLT file or add a Message Flow manually after migration",
                    xsltKey
                ),
                sender ? "JMS_Sender" : "JMS_Receiver"
            );
            return messageFlowEdge;
        }
        byte[] xsltPayload = xsltData.getXsltPayload();
        Document document;
        // Any parse failure is rethrown as ApplicationException with the cause attached, stopping
        // the conversion instead of logging it.
        try {
            document = XmlJdom2Utils.getDocument(xsltPayload);
        } catch (Exception e) {
            throw new ApplicationException("Can't parse xslt payload", e);
        }
        // local-name() matches property elements under any namespace prefix; each one is read
        // through its key and value children.
        List<Element> properties = XmlJdom2Utils.getElementsByXPath(document, "//ExtensionElements/*[local-name()='property']");
        Map<String, String> extensionElements = new HashMap<>();

        // A repeated key keeps the value of the last property in document order, since HashMap.put
        // overwrites.
        for (Element property : properties) {
            String key = property.getChild("key").getValue();
            String value = property.getChild("value").getValue();
            extensionElements.put(key, value);
        }
        messageFlowEdge.getParameters().putAll(extensionElements);
        List<Element> externalPropertiesList = XmlJdom2Utils.getElementsByXPath(document, "//ExternalProperties/item");
        for (Element externalPropertyElement : externalPropertiesList) {
            String name = externalPropertyElement.getChild("name").getValue();
            String value = externalPropertyElement.getChild("value").getValue();
            // Only the exact placeholder pair is resolved; for example, item name jmsQueueName
            // with value #jmsQueueName# and queue Q1 puts jmsQueueName=Q1 into the caller's
            // iflowExternalProperties, while other items are ignored.
            if ("jmsQueueName".equals(name) && "#jmsQueueName#".equals(value)) {
                iflowExternalProperties.put("jmsQueueName", jmsQueueName);
            }
        }

        ConversionHandlerOperations.setComponentTypeAndName(localProcessConversionResult, messageFlowEdge, extensionElements);
        return messageFlowEdge;
    }
}
