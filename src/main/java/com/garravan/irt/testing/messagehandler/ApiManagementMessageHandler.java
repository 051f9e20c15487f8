/*
 * Turns a request/response pair captured at the API proxy into a Message by implementing the hooks
 * of AbstractReceivedMessageHandler. fillMessage copies the display data and the HTTP headers onto
 * the message. The resolve methods return the recording request and test run that the received
 * message already carries. Nothing here goes through the DAOs; everything comes from the received
 * message itself.
 */
package com.garravan.irt.testing.messagehandler;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.messagehandler.dto.ApiManagementReceivedMessage;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.DynamicProperty;

import java.io.UncheckedIOException;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Stores request/response pairs recorded at an API proxy, as recorded messages or as testing
 * results. The HTTP headers are kept as the message's dynamic configuration.
 */
@Service
public class ApiManagementMessageHandler extends AbstractReceivedMessageHandler<ApiManagementReceivedMessage> {

    /**
     * One shared instance, used only to write JSON. A Jackson ObjectMapper that is configured once
     * may serialize from many threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public ApiManagementMessageHandler(MessageDao messageDao, TestRunResultDao testRunResultDao, BlobStoreEntryDao blobStoreEntryDao,
                                       RecordingRequestDao recordingRequestDao, TestRunDao testRunDao, MessageDataService messageDataService) {
        super(messageDao, testRunResultDao, blobStoreEntryDao, recordingRequestDao, testRunDao, messageDataService);
    }

    @Override
    protected void fillMessage(Message message, ApiManagementReceivedMessage receivedMessage) {
        RecordingRequest recordingRequest = receivedMessage.getRecordingRequest();
        // Object type and title come from the recording request's agent object. Without a
        // recording request, or when it has no agent object, both stay as they were on the
        // message.
        if (recordingRequest != null && recordingRequest.getAgentObject() != null) {
            message.setObjectType(recordingRequest.getAgentObject().getObjectType());
            message.setTitle(recordingRequest.getAgentObject().getTitle());
        }
        // These values go on the message's deserialized additional data, not on its own columns.
        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        additionalData.setSourceSystemPlatform(Platform.API_MANAGEMENT);
        // With no header map, the dynamic configuration is not written at all and keeps what it
        // held. An empty map is written as the JSON text "[]".
        if (receivedMessage.getHeaders() != null) {
            // Each header becomes one name/value DynamicProperty, in the map's iteration order.
            // For example, headers {Accept: text/xml} give a one-element list with name Accept and
            // value text/xml.
            List<DynamicProperty> properties = receivedMessage.getHeaders().entrySet().stream()
                .map(header -> {
                    DynamicProperty property = new DynamicProperty();
                    property.setName(header.getKey());
                    property.setValue(header.getValue());
                    return property;
                })
                .toList();
            try {
                additionalData.setSerializedDynamicConfiguration(OBJECT_MAPPER.writeValueAsString(properties));
            } catch (JsonProcessingException ex) {
                // The checked Jackson exception is rethrown unchecked, so the hook keeps its
                // signature without a throws clause. The exception leaves fillMessage, and nothing
                // after it runs.
                throw new UncheckedIOException(ex);
            }
        }
    }

    @Override
    protected RecordingRequest resolveRecordingRequest(ApiManagementReceivedMessage receivedMessage) {
        return receivedMessage.getRecordingRequest();
    }

    @Override
    protected TestRun resolveTestRun(ApiManagementReceivedMessage receivedMessage) {
        return receivedMessage.getTestRun();
    }

    @Override
    protected String resolveExternalId(ApiManagementReceivedMessage receivedMessage) {
        // Proxy-recorded pairs carry no external id, so this returns null for every message.
        return null;
    }
}
