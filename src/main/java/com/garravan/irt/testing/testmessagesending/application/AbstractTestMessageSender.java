/*
 * Shared base of the platform test message senders. prepareHttpHeaders builds the request headers
 * in a fixed order, where later steps replace earlier values of the same name.
 * logErrorAndUpdateMessageRun is the common catch path that writes a failed send onto the message
 * run. The two DAOs are handed to subclasses, which use them for the payload and the message run
 * around each send.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.utils.HttpHeadersFilterUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpHeaders;

/**
 * Common parts of the test message senders: the DAOs for the payload and the message run, the
 * HTTP headers of a test message and the error handling of a failed send.
 */
@Slf4j
public abstract class AbstractTestMessageSender {

    /**
     * Header name under which the correlation id is sent with every test message.
     */
    protected static final String SAP_MPL_CORRELATION_ID = "SAP_MplCorrelationId";

    /**
     * A single static mapper, shared by all senders, used only to read the recorded headers JSON.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final MessageRunDao messageRunDao;

    protected AbstractTestMessageSender(BlobStoreEntryDao blobStoreEntryDao, MessageRunDao messageRunDao) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.messageRunDao = messageRunDao;
    }

    /**
     * Headers of a test message: the correlation id, the recorded content type, for API Management
     * the recorded request headers (filtered like at recording), and the additional message
     * properties of the used test configuration (they win over recorded headers of the same name).
     */
    protected HttpHeaders prepareHttpHeaders(
        Platform platform,
        String correlationId,
        Message.AdditionalData inboundMessageAdditionalData,
        IntegrationObject.TestConfiguration usedTestConfiguration
    ) {
        // Order matters: recorded headers are added first, then the content type, the configured
        // properties and the correlation id each replace any earlier value of the same name. For
        // example, a recorded Content-Type of text/plain with a stored content type of
        // application/json ends as application/json. A configured property named
        // SAP_MplCorrelationId is overwritten by the correlation id.
        HttpHeaders httpHeaders = new HttpHeaders();
        if (Platform.API_MANAGEMENT.equals(platform)) {
            Map<String, String> recordedHeaders = new LinkedHashMap<>();
            // Entries with a null name or value are skipped. A repeated name keeps its last value,
            // because the linked map overwrites the value but keeps the first position.
            for (DynamicProperty property : readDynamicProperties(inboundMessageAdditionalData.getSerializedDynamicConfiguration())) {
                if (property != null && property.getName() != null && property.getValue() != null) {
                    recordedHeaders.put(property.getName(), property.getValue());
                }
            }
            httpHeaders.addAll(HttpHeadersFilterUtils.filterHeaders(recordedHeaders));
        }
        // inboundMessageAdditionalData is read for every platform, so it must not be null. A blank
        // content type leaves any recorded one in place.
        if (StringUtils.isNotBlank(inboundMessageAdditionalData.getContentType())) {
            httpHeaders.set(HttpHeaders.CONTENT_TYPE, inboundMessageAdditionalData.getContentType());
        }
        if (usedTestConfiguration != null && usedTestConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage() != null) {
            for (DynamicProperty property : usedTestConfiguration.getAdditionalMessagePropertiesToSendWithTestMessage()) {
                if (property != null && StringUtils.isNotBlank(property.getName())) {
                    // Properties with a blank name are skipped, and a null value is sent as an
                    // empty string.
                    httpHeaders.set(property.getName(), StringUtils.defaultString(property.getValue()));
                }
            }
        }
        if (correlationId != null) {
            httpHeaders.set(SAP_MPL_CORRELATION_ID, correlationId);
        }
        return httpHeaders;
    }

    /**
     * Marks the message run as SENT_WITH_ERROR with the error message and keeps the correlation id
     * (may be null when the failure happened before it was built).
     */
    protected void logErrorAndUpdateMessageRun(String inboundMessageId, String testRunId, Exception ex, String correlationId, boolean batchMode) {
        // ExceptionUtils.getMessage gives the exception's simple class name followed by its
        // message, so the text stays informative even when the message is null.
        String errorMessage = String.format(
            "Error occurred while sending message %s for test run %s: %s",
            inboundMessageId,
            testRunId,
            ExceptionUtils.getMessage(ex)
        );
        log.error(errorMessage, ex);
        MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
        // When no message run row is found, only the error message is saved through the id-based
        // DAO call. The status and the correlation id are not written by this method in that case.
        if (messageRun == null) {
            messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, batchMode);
            return;
        }
        messageRun.setErrorMessage(errorMessage);
        // The correlation id is set on the deserialized additional data and serialized back before
        // the update, the same order the senders use on success.
        messageRun.setRunStatus(MessageRunStatus.SENT_WITH_ERROR);
        messageRun.getDeserializedAdditionalData().setCorrelationId(correlationId);
        messageRun.serializeAdditionalData();
        messageRunDao.update(messageRun, batchMode);
    }

    /**
     * Blank input, or JSON that can't be read, gives an empty list. A bad recording therefore only
     * loses the recorded headers and does not fail the send.
     */
    private static List<DynamicProperty> readDynamicProperties(String json) {
        if (StringUtils.isBlank(json)) {
            return List.of();
        }
        try {
            return OBJECT_MAPPER.readValue(json, new TypeReference<List<DynamicProperty>>() {
            });
        } catch (Exception ex) {
            log.warn("Can't read recorded headers: {}", ExceptionUtils.getMessage(ex));
            return List.of();
        }
    }
}
