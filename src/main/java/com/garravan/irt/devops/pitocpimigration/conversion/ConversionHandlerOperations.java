/*
 * Helpers the conversion handlers use on a ConversionResult graph. They link vertices with plain
 * flow edges, choose an XSLT template with a fallback to the other default flag, and name message
 * flow edges uniquely. A template lookup logs a warning only when the fallback is used. Name
 * checks scan every outgoing edge of every vertex in the graph.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Graph operations shared by the conversion handlers.
 */
public class ConversionHandlerOperations {

    /**
     * Adds next after parentVertex with a plain flow and returns it, so calls can be chained.
     */
    protected CPIFlowComponent addNextVertex(ConversionResult conversionResult, CPIFlowComponent parentVertex, CPIFlowComponent nextVertex) {
        // Returning next allows chaining, as in v = addNextVertex(result, addNextVertex(result,
        // start, a), b), which builds start -> a -> b and sets v to b.
        conversionResult.addEdge(parentVertex, nextVertex, new CPIIFlowEdge());
        return nextVertex;
    }

    /**
     * The template for the key; without one, a template of the same direction and adapter type
     * (the other default flag) is taken and noted in the log. Null when there is none at all.
     */
    public static XsltData findXsltData(Map<XsltKey, XsltData> xsltMap,
                                        XsltKey xsltKey,
                                        MigrationLogData migrationLogData,
                                        ProfileType profileType) {
        // A null map or key returns null without writing a log entry.
        if (xsltMap == null || xsltKey == null) {
            return null;
        }
        // An exact key match is returned without any log entry.
        XsltData xsltData = xsltMap.get(xsltKey);
        if (xsltData != null) {
            return xsltData;
        }
        // Only the default flag is flipped; direction and adapter type stay the same.
        XsltKey fallbackKey = XsltKey.of(xsltKey.getDirection(), xsltKey.getAdapterType(), !xsltKey.isDefaultTemplate());
        xsltData = xsltMap.get(fallbackKey);
        // The warning is written only when the fallback exists. If neither key has a template, the
        // result is null and nothing is logged.
        if (xsltData != null) {
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.XSLT_SELECTION,
                String.format("XSLT file for '%s' is not found, '%s' is used instead (profile %s)", xsltKey, fallbackKey, profileType),
                xsltData.getMigrationTemplateName()
            );
        }
        return xsltData;
    }

    /**
     * Takes the adapter type ("ComponentType") and the name ("Name") of the message flow from the
     * template's properties. The name defaults to the adapter type and is made unique among the
     * message flows of the conversion result by a number suffix.
     */
    public static void setComponentTypeAndName(ConversionResult conversionResult,
                                               MessageFlowEdge messageFlowEdge,
                                               Map<String, String> extensionElements) {
        String componentType = extensionElements.get("ComponentType");
        messageFlowEdge.setComponentType(componentType);
        // The name is the template's "Name"; if that is blank, the component type; if that is also
        // blank, "MessageFlow". Blank or null values count as missing.
        String name = StringUtils.defaultIfBlank(extensionElements.get("Name"), StringUtils.defaultIfBlank(componentType, "MessageFlow"));
        // With no conversion result, the name is used without a uniqueness check.
        if (conversionResult != null) {
            String baseName = name;
            int suffix = 1;
            // The suffix is always added to the base name, never stacked; if "SOAP" and "SOAP_1"
            // are both taken, the result is "SOAP_2". Each attempt rescans the whole graph.
            while (isMessageFlowNameUsed(conversionResult, name)) {
                name = baseName + "_" + suffix++;
            }
        }
        messageFlowEdge.setName(name);
        // The chosen name is also stored in the edge's parameters under "Name".
        messageFlowEdge.getParameters().put("Name", name);
    }

    private static boolean isMessageFlowNameUsed(ConversionResult conversionResult, String name) {
        // Visiting the outgoing edges of every vertex reaches each edge in the graph. Only
        // MessageFlowEdge instances are compared, so plain flow edges never block a name.
        return conversionResult.vertexSet().stream()
            .flatMap(vertex -> conversionResult.outgoingEdgesOf(vertex).stream())
            .filter(MessageFlowEdge.class::isInstance)
            .anyMatch(edge -> Objects.equals(edge.getName(), name));
    }
}
