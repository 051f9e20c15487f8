/*
 * Works out the sender URL and component type used to send a B2B test message. The agent's
 * selected B2B package and the scenario's sender adapter type choose an iflow technical name. That
 * name is looked up as the latest CPI_IFLOW tracked object for the agent. The URL of the iflow's
 * first sender metadata entry is then passed through the iflow parameter resolver together with
 * the iflow's configuration object. If the iflow is missing or has no sender metadata, an
 * ApplicationException is thrown. The batchMode flag is forwarded unchanged to every lookup.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi;

import com.garravan.irt.changetracking.iflowconfiguration.IFlowParameterResolverService;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class B2BSenderMetadataResolver {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final IFlowParameterResolverService iflowParameterResolverService;

    /**
     * The iflow name and the component type are derived separately from the same adapter type. For
     * example, a COMMUNITY package with adapter "SOAP" and standard "SAP_S4HANA_Cloud_SOA" looks
     * up "Step_1a_-_SOAP_Cloud_Sender" with component type "SOAP". The returned object is freshly
     * built rather than the stored metadata entry.
     */
    public SenderMetadata resolveSenderMetadata(
            B2BScenarioObjectData b2BScenarioObjectData,
            Agent agent,
            boolean batchMode
    ) {
        String iFlowTechnicalName = resolveIFlowTechnicalName(
                agent.getDeserializedAdditionalData().getB2bPackageForTestCaseRunning(),
                b2BScenarioObjectData
        );
        String componentType = resolveComponentType(b2BScenarioObjectData.getSenderAdapterType());
        TrackedObject iflowTrackedObject = trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(
                iFlowTechnicalName,
                TrackedObjectType.CPI_IFLOW,
                agent.getId(),
                agent.getOrganizationId(),
                true,
                batchMode
        );

        if (iflowTrackedObject == null) {
            throw new ApplicationException(
                    "IFlow %s is not found in the Acme Workbench. Probably you need to install 'Trading Partner Management' packages on the Integration Suite and synchronize the agent in the Acme Workbench".formatted(
                            iFlowTechnicalName
                    )
            );
        }

        // Only the first entry's URL is used below; any further entries are ignored. Both a null
        // list and an empty list raise the exception.
        List<SenderMetadata> senderMetadataList = iflowTrackedObject.getDeserializedAdditionalData().getSenderMetadataList();

        if (CollectionUtils.isEmpty(senderMetadataList)) {
            throw new ApplicationException("No sender metadata found for IFlow '%s'".formatted(iFlowTechnicalName));
        }

        TrackedObject iFlowConfigurationTrackedObject = trackedObjectSearchService.getIFlowConfigurationTrackedObject(
                iflowTrackedObject,
                batchMode
        );

        // The stored URL is handed to the parameter resolver along with the iflow's configuration
        // object, and the value that comes back is what gets sent.
        String resolvedUrl = iflowParameterResolverService.resolveIFlowParameter(
                iFlowConfigurationTrackedObject,
                senderMetadataList.getFirst().getUrl(),
                batchMode
        );

        // Only url and componentType are set; every other field keeps its default.
        SenderMetadata senderMetadata =  new SenderMetadata();
        senderMetadata.setUrl(resolvedUrl);
        senderMetadata.setComponentType(componentType);

        log.debug("resolved sender URL to send a B2B message: {}, componentType: {}", resolvedUrl, componentType);

        return senderMetadata;
    }

    private static String resolveIFlowTechnicalName(
            Agent.B2BPackageForTestCaseRunning b2bPackage,
            B2BScenarioObjectData b2BScenarioObjectData
    ) {
        // This switch covers the enum with no default branch, so a new package constant needs its
        // own case here. A null package makes the switch throw a NullPointerException.
        return switch (b2bPackage) {
            case SAP_V2 -> resolveIFlowTechnicalNameForSapV2Package(b2BScenarioObjectData);
            case COMMUNITY -> resolveIFlowTechnicalNameForCommunityPackage(b2BScenarioObjectData);
        };
    }

    /**
     * Only "HTTPS", "SOAP" and "IDOC" map to themselves; every other value, including
     * "Process_Direct", becomes "ProcessDirect". A null adapter type throws a NullPointerException
     * because there is no null case.
     */
    private static String resolveComponentType(String senderAdapterType) {
        return switch (senderAdapterType) {
            case "HTTPS" -> "HTTPS";
            case "SOAP" -> "SOAP";
            case "IDOC" -> "IDOC";
            default -> "ProcessDirect";
        };
    }

    /**
     * This package has no HTTPS case, so "HTTPS" and any unknown type both fall to the
     * message-queue flow name.
     */
    private static String resolveIFlowTechnicalNameForSapV2Package(
            B2BScenarioObjectData b2BScenarioObjectData
    ) {
        return switch (b2BScenarioObjectData.getSenderAdapterType()) {
            case "SOAP" -> "Step_1_-_Sender_SOAP_Communication_Flow_V2";
            case "Process_Direct" -> "Step_1_-_Sender_Process_Direct_Communication_Flow_V2";
            case "IDOC" -> "Step_1_-_Sender_IDOC_Communication_Flow_V2";
            default -> "Step_1b_-_Write_message_to_message_queue";
        };
    }

    /**
     * For SOAP, the document standard also has to match one of two values; a null or any other
     * standard fails instead of falling back to a default.
     */
    private static String resolveIFlowTechnicalNameForCommunityPackage(
            B2BScenarioObjectData b2BScenarioObjectData
    ) {
        return switch (b2BScenarioObjectData.getSenderAdapterType()) {
            case "HTTPS" -> "Step_1a_-_HTTP.Sender";
            case "SOAP" ->
                    switch (b2BScenarioObjectData.getSenderDocumentStandard()) {
                        case "SAP_S4HANA_Cloud_SOA" -> "Step_1a_-_SOAP_Cloud_Sender";
                        case "SAP_S4HANA_OnPremise_SOA" -> "Step_1a_-_SOAP.Sender";
                        case null, default -> throw new ApplicationException(
                                "Unsupported sender document standard '%s' for SOAP adapter type in community package. Expected 'SAP_S4HANA_Cloud_SOA' or 'SAP_S4HANA_OnPremise_SOA'".formatted(
                                        b2BScenarioObjectData.getSenderDocumentStandard()
                                )
                        );
                    };
            case "IDOC" -> "Step_1a_-_IDOC.Sender";
            default -> "Step_1b_-_Sender_Interchange_Extraction_Flow";
        };
    }
}
