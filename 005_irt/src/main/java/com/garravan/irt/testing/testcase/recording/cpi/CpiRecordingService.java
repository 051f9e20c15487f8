package com.garravan.irt.testing.testcase.recording.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.testing.eventmesh.application.EventMeshCrudService;
import com.garravan.irt.testing.eventmesh.infrastructure.EventMeshCamelManager;
import com.garravan.irt.testing.eventmesh.infrastructure.GarravanQueueNameConfig;
import com.garravan.irt.testing.testcase.recording.dto.StartRecordingRequestEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prepares an agent for recording. It turns on trace log level for the iflows behind the recording
 * requests and sets up Event Mesh queues and listeners.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class CpiRecordingService {
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationObjectDao integrationObjectDao;
    private final RequestContextCreationService requestContextCreationService;
    private final EventMeshCamelManager eventMeshCamelManager;
    private final EventMeshCrudService eventMeshCrudService;
    private final GarravanQueueNameConfig garravanQueueNameConfig;

    /**
     * All items are handled under the entry's single agent. Trace level is set in one call for
     * everything collected.
     */
    @Transactional
    public void startRecording(@Body StartRecordingRequestEntry startRecordingRequestEntry, @Header("batchMode") boolean batchMode) {
        log.debug("#startRecording: startRecordingRequestEntry={}, batchMode={}", startRecordingRequestEntry, batchMode);
        Agent agent = startRecordingRequestEntry.getAgent();

        // A set, so an iflow reached through several requests, chains or sender scenarios is sent
        // only once. This relies on IFlowRuntimeData equality.
        Set<IFlowRuntimeData> iFlowRuntimeDataSet = new HashSet<>();
        List<RecordingRequest> recordingRequests = new ArrayList<>();
        startRecordingRequestEntry.getStartRecordingRequestEntryItems().forEach(startRecordingRequestEntryItem -> {
            recordingRequests.add(startRecordingRequestEntryItem.getRecordingRequest());
        });
        for (RecordingRequest recordingRequest : recordingRequests) {
            IntegrationObject integrationObject = recordingRequest.getAgentObject();
            // Event Mesh objects add no iflow to trace. Their input and output subscriptions are
            // routed to one recording queue instead.
            if (integrationObject.getObjectType() == IntegrationObjectType.EVENT_MESH) {
                integrationObject.throwExceptionIfQueuesAreMissedInEventMeshIntegration();
                CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
                List<SubscriptionMetadata> allSubscriptions = Stream.concat(
                                cpiIntegrationObjectData.getDeserializedAdditionalData().getSubscriptionsMetadataForInput().stream(),
                                cpiIntegrationObjectData.getDeserializedAdditionalData().getSubscriptionsMetadataForOutput().stream())
                        .toList();
                // The queue name depends only on the agent id, so every Event Mesh request of this
                // agent targets the same queue.
                String integrationQueueName = garravanQueueNameConfig.createGarravanQueueNameForRecording(agent.getId());
                eventMeshCrudService.createGarravanQueueAndSubscriptions(allSubscriptions, integrationQueueName, agent);
                eventMeshCamelManager.createEventMeshListenerForRecording(integrationQueueName, agent);
            }  else if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                // Chained iflows are loaded by the ids listed on the chain, within the chain's
                // organization. Each contributes its own runtime data.
                integrationObject.throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain();
                List<IntegrationObject> iflowChainIntegrationObjects = integrationObjectDao.selectCpiObjectsByCriteria(
                        IntegrationObjectSearchCriteria.builder(integrationObject.getOrganizationId())
                                .integrationObjectIds(
                                        Utils.getValuesList(integrationObject.getCpiIntegrationObjectData().getIflowChains(), GeneralShortInfo::getId)
                                )
                                .build(),
                        batchMode
                );

                iFlowRuntimeDataSet.addAll(Utils.getValuesList(iflowChainIntegrationObjects, iflowChainIntegrationObject -> iflowChainIntegrationObject.getCpiIntegrationObjectData().getIflowRuntimeData()));
            } else {
                // Any other object traces its own iflow, plus its sender scenario's iflow when one
                // is set.
                iFlowRuntimeDataSet.add(integrationObject.getCpiIntegrationObjectData().getIflowRuntimeData());

                if (integrationObject.getSenderScenario() != null) {
                    iFlowRuntimeDataSet.add(integrationObject.getSenderScenario().getCpiIntegrationObjectData().getIflowRuntimeData());
                    log.debug("Added IFlow {} runtime data to the list for enabling trace log level", integrationObject.getSenderScenario().getCpiIntegrationObjectData().getTechnicalName());
                }
            }
        }

        // Called even when the set is empty, for example when every request was Event Mesh.
        cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                requestContextCreationService.createRequestContext(agent),
                iFlowRuntimeDataSet
        );
    }

    @Transactional
    public void stopRecording(@Body Pair<Agent, List<String>> stopRecordingRequest) {
        log.debug("#stopRecording(Pair<Agent, List<String>> stopRecordingRequest): {}", stopRecordingRequest);
    }
}
