/*
 * Inserts steps that convert B2B EDI XML before or after a message mapping in a converted flow.
 * Both public methods look up the mapping's B2BMessageMappingData by mapping name. Only when the
 * matching flag is set do they chain a content modifier and then a Groovy script call onto the
 * given parent vertex, mark both for the mappings local process, and log a manual-action message.
 * Each method returns the last vertex it added, or the parent it received when nothing was added,
 * so callers can keep chaining from the result. Only the before method fills the modifier's
 * property table from the mapping data.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandlerOperations;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.springframework.lang.Nullable;

/**
 * Declares no fields of its own; addNextVertex, which links a new component after a parent within
 * the conversion result, comes from ConversionHandlerOperations.
 */
public class B2BFormatterHandler extends ConversionHandlerOperations {

    public CPIFlowComponent addB2BFormattingBeforeMessageMappingIfNecessary(
        MainProcessConversionResult conversionResult,
        CPIFlowComponent parentVertex,
        @Nullable Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap,
        RoutingInfo routingInfo,
        String messageMappingName,
        MigrationLogData migrationLogData
    ) {
        // MapUtils.isEmpty is true for null as well as for an empty map, which is why the nullable
        // map can be dereferenced on the next line without a further check.
        if (MapUtils.isEmpty(messageMappingNameToB2BMessageMappingDataMap)) {
            return parentVertex;
        }
        B2BMessageMappingData b2BMessageMappingData = messageMappingNameToB2BMessageMappingDataMap.get(messageMappingName);

        // A mapping name missing from the map yields null and falls through to return the parent
        // unchanged, as does an entry whose before flag is false.
        if (b2BMessageMappingData != null && b2BMessageMappingData.isAddBeforeMessageMapping()) {
            // The modifier uses an expression body with empty header table and wrap content; its
            // property table carries the target element name, namespace and, optionally, the index
            // difference.
            ContentModifier contentModifier = ContentModifier.builder()
                                                             .bodyType(ContentModifierBodyType.EXPRESSION)
                                                             .propertyTable(buildContentModifierPropertyTable(b2BMessageMappingData))
                                                             .headerTable("")
                                                             .wrapContent("")
                                                             .build();

            // Reassigning parentVertex makes the content modifier the anchor for the script step,
            // so the resulting order is modifier first, then script, then whatever the caller adds
            // next.
            parentVertex = addNextVertex(
                conversionResult,
                parentVertex,
                CPIFlowComponentUtils.createContentModifier(contentModifier, "TPM to PO B2B parameters", routingInfo)
            );
            parentVertex.setPutInMappingsLocalProcess(true);

            // Script file and function select the CPI-to-PI direction of the EDI XML conversion;
            // the after method calls the opposite function from the same script.
            CPIFlowComponent groovyScriptComponent = CPIFlowComponentUtils.createGroovyScriptComponent(
                "GarravanMigration",
                "EdiXmlConverter.groovy",
                "convertEdiXmlFromCpiToPiFormat",
                "TPM to PO B2B formatter",
                routingInfo
            );
            parentVertex = addNextVertex(conversionResult, parentVertex, groovyScriptComponent);
            parentVertex.setPutInMappingsLocalProcess(true);
            // Logged against the mapping name so the migration report shows which mapping still
            // needs its parameters completed by hand.
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.MANUAL_ACTION_REQUIRED,
                MigrationLogStage.B2B_FORMATTING,
                "Add 'TPM to PO B2B' parameters manually",
                messageMappingName
            );
            return parentVertex;
        }
        return parentVertex;
    }

    public CPIFlowComponent addB2BFormattingAfterMessageMappingIfNecessary(
        MainProcessConversionResult conversionResult,
        CPIFlowComponent parentVertex,
        @Nullable Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap,
        RoutingInfo routingInfo,
        String messageMappingName,
        MigrationLogData migrationLogData
    ) {
        if (MapUtils.isEmpty(messageMappingNameToB2BMessageMappingDataMap)) {
            return parentVertex;
        }

        B2BMessageMappingData b2BMessageMappingData = messageMappingNameToB2BMessageMappingDataMap.get(messageMappingName);

        // Same lookup as the before method but gated by the after flag; an entry with both flags
        // set gets steps on both sides of the mapping.
        if (b2BMessageMappingData != null && b2BMessageMappingData.isAddAfterMessageMapping()) {
            // Header table, property table and wrap content are all empty strings here, unlike the
            // before path, which builds its property table from the mapping data.
            ContentModifier contentModifier = ContentModifier.builder()
                                                             .bodyType(ContentModifierBodyType.EXPRESSION)
                                                             .propertyTable("")
                                                             .headerTable("")
                                                             .wrapContent("")
                                                             .build();

            parentVertex = addNextVertex(
                conversionResult,
                parentVertex,
                CPIFlowComponentUtils.createContentModifier(contentModifier, "PO B2B to TPM parameters", routingInfo)
            );
            parentVertex.setPutInMappingsLocalProcess(true);

            // Calls convertEdiXmlFromPiToCpiFormat, the reverse of the function used before the
            // mapping.
            CPIFlowComponent groovyScriptComponent = CPIFlowComponentUtils.createGroovyScriptComponent(
                "GarravanMigration",
                "EdiXmlConverter.groovy",
                "convertEdiXmlFromPiToCpiFormat",
                "PO B2B to TPM formatter",
                routingInfo
            );
            parentVertex = addNextVertex(conversionResult, parentVertex, groovyScriptComponent);
            parentVertex.setPutInMappingsLocalProcess(true);
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.MANUAL_ACTION_REQUIRED,
                MigrationLogStage.B2B_FORMATTING,
                "Add 'PO B2B to TPM' parameters manually",
                messageMappingName
            );
            return parentVertex;
        }
        return parentVertex;
    }

    private String buildContentModifierPropertyTable(B2BMessageMappingData b2BMessageMappingData) {
        // Always emits two Create rows of type constant, targetMessageElementName and
        // targetRootElementNamespace, filled in that order from the element name and namespace.
        // For example, name Order and namespace urn:a produce two rows whose Value cells hold
        // Order and urn:a.
        StringBuilder propertyTableValue = new StringBuilder(String.format("<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>targetMessageElementName</cell><cell id='Datatype'></cell></row><row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>targetRootElementNamespace</cell><cell id='Datatype'></cell></row>",
            b2BMessageMappingData.getTargetMessageElementName(),
            b2BMessageMappingData.getTargetMessageElementNamespace()
        ));
        // The third row, for indexedElementsWithFirstIndexDifference, is appended only when that
        // value is non-null, and String.format inserts it as text.
        if (b2BMessageMappingData.getIndexedElementsWithFirstIndexDifference() != null) {
            propertyTableValue.append(String.format("<row><cell id='Action'>Create</cell><cell id='Type'>constant</cell><cell id='Value'>%s</cell><cell id='Default'></cell><cell id='Name'>indexedElementsWithFirstIndexDifference</cell><cell id='Datatype'></cell></row>",
                b2BMessageMappingData.getIndexedElementsWithFirstIndexDifference()
            ));
        }
        return propertyTableValue.toString();
    }

}
