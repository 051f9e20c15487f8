/*
 * Builds web-service recording requests for one agent and sends them through the recording client,
 * and asks the client to delete recording entries to stop recording. startRecording is bound by
 * Camel: the entry comes from the message body and batch mode from the "batchMode" header. It acts
 * only for agents whose additional data selects the agent-component retrieval way, and it builds
 * one request per recordable integration object. Starting fails loudly, while stopping only logs
 * failures at debug level and returns.
 */
package com.garravan.irt.testing.testcase.recording.pi;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.pro.integration.recording.RecordingClient;
import com.garravan.irt.pro.integration.recording.ws.MessageObjectOut;
import com.garravan.irt.pro.integration.recording.ws.ObjectFactory;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.testcase.recording.dto.StartRecordingRequestEntry;
import com.garravan.irt.testing.testcase.recording.dto.StartRecordingRequestEntryItem;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ProRecordingService {

    private final RecordingClient recordingClient;
    private final WebApplicationIdSupplier webApplicationIdSupplier;

    public ProRecordingService(RecordingClient recordingClient, WebApplicationIdSupplier webApplicationIdSupplier) {
        this.recordingClient = recordingClient;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
    }

    @Transactional
    public void startRecording(
            @Body StartRecordingRequestEntry startRecordingRequestEntry,
            @Header(value = "batchMode") boolean batchMode
    ) {
        log.debug("#startRecording(StartRecordingRequestEntry startRecordingRequestEntry): {}", startRecordingRequestEntry);
        // Agents that retrieve messages any other way are skipped silently, so no client call is
        // made and nothing is thrown.
        if (!startRecordingRequestEntry.getAgent().getDeserializedAdditionalData().getProMessagesRetrievingWay().equals(ProMessagesRetrievingWay.AGENT_COMPONENT)) {
            return;
        }
        try {
            List<com.garravan.irt.pro.integration.recording.ws.RecordingRequest> recordingRequestsForWs = new ArrayList<>();
            ObjectFactory objectFactory = new ObjectFactory();
            // Flattens items and their objects into one list, so a single activation call covers
            // the whole agent; for example, two items with three and one recordable objects give
            // four requests.
            for (StartRecordingRequestEntryItem startRecordingRequestEntryItem : startRecordingRequestEntry.getStartRecordingRequestEntryItems()) {
                for (IntegrationObject integrationObjectToRecord : startRecordingRequestEntryItem.getIntegrationObjectsToRecord()) {
                    // Receiver-determination objects are left out, so they produce no request and
                    // do not count toward the non-empty check below.
                    if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObjectToRecord.getObjectType())) {
                        continue;
                    }
                    com.garravan.irt.pro.integration.recording.ws.RecordingRequest recordingRequestForWs = objectFactory.createRecordingRequest();
                    recordingRequestsForWs.add(recordingRequestForWs);
                    ProIntegrationObjectData objectData = integrationObjectToRecord.getConcreteObjectData(ProIntegrationObjectData.class);
                    // A receiver party or component given as "*" is replaced by null in the object
                    // data's header; the two fields are checked independently.
                    if ("*".equals(objectData.getHeader().getReceiverPartyID())) {
                        objectData.getHeader().setReceiverPartyID(null);
                    }
                    if ("*".equals(objectData.getHeader().getReceiverComponentID())) {
                        objectData.getHeader().setReceiverComponentID(null);
                    }
                    recordingRequestForWs.setHash(objectData.getHash());
                    recordingRequestForWs.setMessageCount(startRecordingRequestEntryItem.getRecordingRequest().getMessageCount());
                    recordingRequestForWs.setRecordingRequestId(startRecordingRequestEntryItem.getRecordingRequest().getId());
                }
            }
            // The client is called only when at least one request was built, so an entry with no
            // items, or with only receiver-determination objects, makes no call.
            if (CollectionUtils.isNotEmpty(recordingRequestsForWs)) {
                MessageObjectOut recordingActivatingResponse = recordingClient.activateRecording(
                        IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(startRecordingRequestEntry.getAgent()),
                        recordingRequestsForWs,
                        webApplicationIdSupplier.getWebApplicationId(startRecordingRequestEntry.getAgent().getOrganizationId(), batchMode)
                );
                // Any response code other than SUCCESS becomes an exception carrying the code and
                // message; the catch below logs it and wraps it again, so callers see it as the
                // cause of the outer exception.
                if (!"SUCCESS".equals(recordingActivatingResponse.getResponseCode())) {
                    throw new RuntimeException(
                            "Error occurred while activating recording. Cause: " + recordingActivatingResponse.getResponseCode()
                                    + " Original message: " + recordingActivatingResponse.getResponseMessage()
                    );
                }
            }
        } catch (Exception ex) {
            log.error("Error occurred while starting recording.", ex);
            // Every Exception in the block leaves as a RuntimeException with the original as cause
            // and its message after a line break.
            throw new RuntimeException("Error occurred while starting recording: \n" + ex.getMessage(), ex);
        }
    }

    @Transactional
    public void stopRecording(Pair<Agent, List<String>> stopRecordingRequest) {
        log.debug("#stopRecording(Pair<Agent, List<String>> stopRecordingRequest): {}", stopRecordingRequest);

        try {
            recordingClient.deleteRecordingEntries(
                    IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(stopRecordingRequest.getLeft()),
                    stopRecordingRequest.getRight()
            );
        } catch (Exception ex) {
            // Any Exception from the client call or the connection lookup is logged at debug level
            // and swallowed, so a failed stop does not propagate to the caller.
            log.debug(
                    "Couldn't stop recording for agent {} on the Agent Component side. Possible reason - agent component is not available. Cause: {}. Ignore that error if you are not using such integration type at all.",
                    stopRecordingRequest.getLeft().getSystemId(),
                    ex.getMessage()
            );
        }
    }
}
