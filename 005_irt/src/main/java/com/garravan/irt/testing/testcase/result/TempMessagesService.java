/*
 * Matches temporarily stored recorded messages to the test run results that expect them, one
 * active organization at a time, and removes the messages once they are consumed or expired.
 * distributeTempMessages loops over the organizations and calls distributeMessagesForOrganization,
 * which groups an organization's temp messages into one inbound message and its outbound messages
 * per group. For each group it resolves recording request, test run and integration object, then
 * finds or creates the inbound result and matches each outbound message through
 * findTestRunResultForMessage. Matches become RECEIVED through updateTestRunResult; misses become
 * UNEXPECTED through createUnexpectedTestRunResult. Both record links on two shared audit entries,
 * which are saved once per organization at the end.
 */
package com.garravan.irt.testing.testcase.result;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.message.MessageDataService;
import com.garravan.irt.testing.testcase.message.OrderNumberHelper;
import com.garravan.irt.util.CpiRunStepsFilterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class TempMessagesService {

    /**
     * Age limit for temp messages that cannot be matched yet: deleteExpiredMessages removes one
     * only once its creation date plus this many days lies before the current time.
     */
    private static final int MAX_TEMP_MESSAGE_PERSISTENCE_PERIOD_IN_DAYS = 3;
    private final OrganizationDao organizationDao;
    private final MessageDao messageDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageDataDao messageDataDao;
    private final RecordingRequestDao recordingRequestDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    private final AuditService auditService;
    private final MessageDataService messageDataService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Read from configuration, false when the property is absent; handed unchanged to
     * OrderNumberHelper.calculateOrderNumber for every inbound and outbound message.
     */
    @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}")
    private boolean forciblyUseOnlyAlphanumericOrderNumbers;

    /**
     * Returns organization id to the list of (test run id, test run result id) pairs that turned
     * RECEIVED during this run; organizations whose processing threw have no entry at all.
     */
    @Transactional
    public Map<String, List<Pair<String, String>>> distributeTempMessages() {
        log.debug("#distributeTempMessages");

        boolean batchMode = true;
        // The batch session is started once, before the organization loop, so every DAO call made
        // later with batchMode true comes after it.
        testRunResultDao.initBatchSession();

        Map<String, List<Pair<String, String>>> organizationIdToReceivedTestRunResultIds = new HashMap<>();

        List<String> activeOrganizationIds = organizationDao.getActiveOrganizationIds(true);
        for (String organizationId : activeOrganizationIds) {
            // Each organization is wrapped separately, so an exception, such as the recording
            // request mismatch thrown further down, abandons only that organization's remaining
            // groups and unsaved audit entries while the loop goes on to the next one.
            try {
                organizationIdToReceivedTestRunResultIds.put(organizationId,
                    distributeMessagesForOrganization(organizationId, true));
            } catch (Exception e) {
                log.error("Cannot distribute temp messages for organization {}", organizationId);
            }
        }
        return organizationIdToReceivedTestRunResultIds;
    }

    /**
     * Result list holds one (testRunId, resultId) pair per result changed to RECEIVED; it is
     * returned empty when the organization has no temp messages.
     */
    private List<Pair<String, String>> distributeMessagesForOrganization(String organizationId, boolean batchMode) {
        List<Pair<String, String>> receivedTestRunResultIds = new ArrayList<>();

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTempMessage(true);
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria);

        if (messages.isEmpty()) {
            return receivedTestRunResultIds;
        }

        log.info("Found {} temp messages for organization {}", messages.size(), organizationId);

        // Left list of each pair is read as the group's inbound messages and the right list as its
        // outbound messages; only the first inbound message of a group is used.
        Map<String, MutablePair<List<Message>, List<Message>>> groupIdToMessages = Message.splitMessagesByGroup(messages);

        // These two entries are shared by every group of the organization; each created or changed
        // result adds a link to one of them, and they are only persisted at the end if they gained
        // links.
        AuditEntry createdUnexpectedTestRunResultAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CREATED, organizationId);
        AuditEntry changedTestRunResultAuditEntry = AuditService.objectLifecycleAuditEntry("SYSTEM", EventName.CHANGED, organizationId);

        for (Map.Entry<String, MutablePair<List<Message>, List<Message>>> entry : groupIdToMessages.entrySet()) {
            MutablePair<List<Message>, List<Message>> inboundToOutboundMessages = entry.getValue();
            Message inboundMessage = CollectionUtils.size(inboundToOutboundMessages.getLeft()) > 0 ? inboundToOutboundMessages.getLeft().get(0) : null;
            List<Message> outboundMessages = inboundToOutboundMessages.getRight();

            // A group with no inbound message, or with no outbound messages and an inbound message
            // whose payload was already taken, has nothing to match; only its messages past the
            // age limit are removed and the rest wait for a later run.
            if (inboundMessage == null || (CollectionUtils.isEmpty(outboundMessages) && inboundMessage.getPayloadId() == null)) {
                deleteExpiredMessages(inboundMessage, outboundMessages, batchMode);
                continue;
            }

            log.debug("looking for recordingRequestForInboundMessage request for {}", inboundMessage);
            // The chain recording request, test run, integration object supplies the test
            // configuration and, for CPI, the tracked iflow objects used to filter outbound steps.
            var recordingRequestForInboundMessage = recordingRequestDao.getById(inboundMessage.getRecordingRequestId());
            log.debug("recordingRequestForInboundMessage = {}", recordingRequestForInboundMessage);

            var testRun = testRunDao.getById(recordingRequestForInboundMessage.getTestRunId());
            log.debug("testRun = {}", testRun);

            var integrationObject = integrationObjectSearchService.getIntegrationObjectById(testRun.getTestObjectId(), organizationId);
            // Non-CPI objects keep this empty map, so the lookup in the outbound loop returns null
            // and no outbound message is filtered out.
            Map<String, TrackedObject> iflowTrackedObjectMap = Collections.emptyMap();
            if (integrationObject.getPlatform() == Platform.CPI) {
                iflowTrackedObjectMap = trackedObjectsUtilsService.getIflowTrackedObjectsMap(integrationObject, batchMode);
            }

            IntegrationObject.TestConfiguration usedTestConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();

            TestRunResult testRunResultForInboundMessage;
            // A payload id still on the inbound message means it has not been attached to a result
            // yet; a null payload means an earlier run attached it and only outbound messages
            // remain to match.
            if (inboundMessage.getPayloadId() != null) {
                // The inbound message is never treated as the only outbound message of its group,
                // so false is passed here.
                calculateOrderNumberAndUpdateMessageIfNecessary(
                    inboundMessage,
                    usedTestConfiguration,
                    false,
                    batchMode
                );
                testRunResultForInboundMessage = findTestRunResultForMessage(inboundMessage, recordingRequestForInboundMessage, null, organizationId);
                log.debug("testRunResultForInboundMessage = {}", testRunResultForInboundMessage);

                // With no matching result the inbound message becomes an unexpected result and is
                // deleted; the continue also skips this group's outbound messages, which stay
                // stored and untouched.
                if (testRunResultForInboundMessage == null) {
                    log.debug("creating UnexpectedTestRunResult");
                    createUnexpectedTestRunResult(inboundMessage, recordingRequestForInboundMessage, null, null, createdUnexpectedTestRunResultAuditEntry, organizationId);
                    messageDao.deleteByIds(Collections.singletonList(inboundMessage.getId()), batchMode);
                    messageDataDao.deleteByIds(Collections.singletonList(inboundMessage.getMessageDataId()), batchMode);
                    continue;
                }

                String expectedInboundMessageId = testRunResultForInboundMessage.getInboundMessageId();
                log.debug("expectedInboundMessageId = {}", expectedInboundMessageId);
                // A result that already carries a payload was filled by an earlier message, so
                // this inbound message becomes an unexpected result attached to that result's
                // inbound message id and group, and is deleted.
                if (inboundMessage.getPayloadId() != null && testRunResultForInboundMessage.getPayloadId() != null) {
                    log.debug("inbound message hasn't been processed yet but we found test run result which was processed");
                    createUnexpectedTestRunResult(inboundMessage, recordingRequestForInboundMessage, expectedInboundMessageId, testRunResultForInboundMessage.getGroupId(), createdUnexpectedTestRunResultAuditEntry, organizationId);
                    messageDao.deleteByIds(Collections.singletonList(inboundMessage.getId()), batchMode);
                    messageDataDao.deleteByIds(Collections.singletonList(inboundMessage.getMessageDataId()), batchMode);
                    continue;
                } else if (inboundMessage.getPayloadId() != null && testRunResultForInboundMessage.getPayloadId() == null) {
                    log.debug("the correct test run result is found for the inbound message");
                    // On a match the payload moves to the result and is cleared on the message,
                    // which is kept; a later run then reaches the external id branch below for
                    // further outbound messages of the same group.
                    updateTestRunResult(testRunResultForInboundMessage, inboundMessage, inboundMessage.getPayloadId(), changedTestRunResultAuditEntry);
                    receivedTestRunResultIds.add(new ImmutablePair<>(testRunResultForInboundMessage.getTestRunId(), testRunResultForInboundMessage.getId()));

                    inboundMessage.setPayloadId(null);
                    messageDao.update(inboundMessage);
                }
            } else {
                // Second path for an inbound message whose payload is already consumed: its result
                // is located by external id, and exactly one hit is required.
                TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
                testRunResultSearchCriteria.setExternalId(inboundMessage.getExternalId());
                List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);
                // Zero or several hits skip the whole group without deleting anything, so its
                // outbound messages are retried on the next run.
                if (CollectionUtils.isEmpty(testRunResults) || testRunResults.size() > 1) {
                    log.error("Cannot find one testRunResult by external id {}, found test run results: {}", inboundMessage.getExternalId(), testRunResults.size());
                    continue;
                }
                testRunResultForInboundMessage = testRunResults.get(0);
                log.debug("testRunResultForInboundMessage found by external id {}: {}", inboundMessage.getExternalId(), testRunResultForInboundMessage);
            }

            // Outbound results are looked up by this expected message id, and unexpected outbound
            // results get this id and the group id of the inbound result.
            String expectedInboundMessageId = testRunResultForInboundMessage.getExpectedMessageId();
            String groupId  = testRunResultForInboundMessage.getGroupId();

            // Stored outbound count for the expected inbound message; for example a count of 1
            // makes the flag true, while 0 or 3 make it false, and the flag only influences order
            // number calculation.
            Integer countOfOutboundMessagesInTheGroup = messageDao.selectCountOfOutboundMessagesByInboundMessageId(expectedInboundMessageId, batchMode);
            boolean groupHasOnlyOneOutboundMessage = countOfOutboundMessagesInTheGroup == 1;

            for (Message outboundMessage : outboundMessages) {
                String modelStepId = outboundMessage.getDeserializedAdditionalData().getModelStepId();
                String activity = outboundMessage.getDeserializedAdditionalData().getActivity();

                // For CPI, the tracked object is found by the message's iflow technical name; when
                // the step and activity fail the configured filter the message is not matched, yet
                // it is still deleted with the rest of the group below.
                TrackedObject cpiTrackedObject = iflowTrackedObjectMap.get(outboundMessage.getDeserializedAdditionalData().getIflowTechnicalName());
                if (cpiTrackedObject != null && !CpiRunStepsFilterUtils.checkIfParametersSatisfyToFilter(
                        testRun.getDeserializedAdditionalData().getUsedTestConfiguration(),
                        cpiTrackedObject,
                        modelStepId,
                        activity
                )) {
                    log.debug("Skipping recorded temp message {}, because step {}|{} is ignored.", outboundMessage, modelStepId, activity);
                    continue;
                }

                // All messages of a group must come from the same recording request; a mismatch
                // throws, ending this organization's run at the catch in distributeTempMessages.
                if (!recordingRequestForInboundMessage.getId().equals(outboundMessage.getRecordingRequestId())) {
                    throw new ApplicationException(String.format("Recording request ids for messages from the same group should be the same: %s != %s", inboundMessage.getRecordingRequestId(), outboundMessage.getRecordingRequestId()));
                }

                // The order number is recalculated before the lookup because
                // findTestRunResultForMessage searches by the message's order number.
                calculateOrderNumberAndUpdateMessageIfNecessary(
                    outboundMessage,
                    usedTestConfiguration,
                    groupHasOnlyOneOutboundMessage,
                    batchMode
                );
                TestRunResult testRunResultForOutboundMessage = findTestRunResultForMessage(outboundMessage, recordingRequestForInboundMessage, expectedInboundMessageId, organizationId);
                log.debug("testRunResultForOutboundMessage = {}", testRunResultForOutboundMessage);

                // No single matching result, either none or several for an outbound message,
                // produces an unexpected result.
                if (testRunResultForOutboundMessage == null) {
                    createUnexpectedTestRunResult(outboundMessage, recordingRequestForInboundMessage, expectedInboundMessageId, groupId, createdUnexpectedTestRunResultAuditEntry, organizationId);
                    continue;
                }
                // An already filled result cannot take a second payload, so the message is
                // recorded as unexpected instead of overwriting it.
                if (testRunResultForOutboundMessage.getPayloadId() != null) {
                    log.debug("outbound message hasn't been processed yet but we found test run result which was processed");
                    createUnexpectedTestRunResult(outboundMessage, recordingRequestForInboundMessage, expectedInboundMessageId, groupId, createdUnexpectedTestRunResultAuditEntry, organizationId);
                } else {
                    log.debug("the correct test run result is found for the outbound message");
                    testRunResultForOutboundMessage.setPayloadId(outboundMessage.getPayloadId());
                    updateTestRunResult(testRunResultForOutboundMessage, outboundMessage, outboundMessage.getPayloadId(), changedTestRunResultAuditEntry);
                    receivedTestRunResultIds.add(new ImmutablePair<>(testRunResultForOutboundMessage.getTestRunId(), testRunResultForOutboundMessage.getId()));
                }
            }
            // Every outbound message of the group is deleted here, whether matched, unexpected or
            // filtered out, together with its message data.
            messageDao.deleteByIds(Utils.getValuesList(outboundMessages, Message::getId), batchMode);
            messageDataDao.deleteByIds(Utils.getValuesList(outboundMessages, Message::getMessageDataId), batchMode);
        }

        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        // Header wording follows the number of linked results, for example 3 links give
        // "Unexpected Test Run Results were created" and 1 link gives the singular form; entries
        // without links are not saved.
        if (CollectionUtils.isNotEmpty(createdUnexpectedTestRunResultAuditEntry.getEntityToAuditEntryLinks())) {
            createdUnexpectedTestRunResultAuditEntry.setMessageHeader(
                createdUnexpectedTestRunResultAuditEntry.getEntityToAuditEntryLinks().size() > 1
                    ? "Unexpected Test Run Results were created"
                    : "Unexpected Test Run Result was created"
            );
            auditEntriesToInsert.add(createdUnexpectedTestRunResultAuditEntry);
        }
        if (CollectionUtils.isNotEmpty(changedTestRunResultAuditEntry.getEntityToAuditEntryLinks())) {
            changedTestRunResultAuditEntry.setMessageHeader(
                changedTestRunResultAuditEntry.getEntityToAuditEntryLinks().size() > 1
                    ? "Test Run Results were changed"
                    : "Test Run Result was changed"
            );
            auditEntriesToInsert.add(changedTestRunResultAuditEntry);
        }

        // Saved inside the current transaction and may be called with an empty list when nothing
        // was created or changed.
        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);

        return receivedTestRunResultIds;
    }

    /**
     * Expiry is judged per message, so within one group some messages may be deleted while younger
     * ones remain; a null inbound message is skipped.
     */
    private void deleteExpiredMessages(Message inboundMessage, List<Message> outboundMessages, boolean batchMode) {
        List<String> messageIdsToDelete = new ArrayList<>();
        List<String> messageDataIdsToDelete = new ArrayList<>();

        // Example: a message created at noon on day 1 expires once the current time passes noon on
        // day 4, since three days are added to its creation date before comparing.
        boolean inboundMessageExpired = inboundMessage != null && DateUtils.addDays(inboundMessage.getCreationDate(), MAX_TEMP_MESSAGE_PERSISTENCE_PERIOD_IN_DAYS)
            .before(new Date());

        if (inboundMessageExpired) {
            messageIdsToDelete.add(inboundMessage.getId());
            messageDataIdsToDelete.add(inboundMessage.getMessageDataId());
        }

        for (Message message : outboundMessages) {
            boolean outboundMessageIsExpired = DateUtils.addDays(message.getCreationDate(), MAX_TEMP_MESSAGE_PERSISTENCE_PERIOD_IN_DAYS)
                .before(new Date());

            if (!outboundMessageIsExpired) {
                continue;
            }

            messageIdsToDelete.add(message.getId());
            messageDataIdsToDelete.add(message.getMessageDataId());
        }

        // Delete calls are made only when something expired, so an all-young group causes no DAO
        // calls.
        if (!messageIdsToDelete.isEmpty()) {
            messageDao.deleteByIds(messageIdsToDelete, batchMode);
        }

        if (!messageDataIdsToDelete.isEmpty()) {
            messageDataDao.deleteByIds(messageDataIdsToDelete, batchMode);
        }
    }

    /**
     * Stores the message only when the helper returns an order number that differs from the
     * current one; the current order number must not be null because equals is called on it.
     */
    private void calculateOrderNumberAndUpdateMessageIfNecessary(Message message,
                                                                 IntegrationObject.TestConfiguration usedTestConfiguration,
                                                                 boolean groupHasOnlyOneOutboundMessage,
                                                                 boolean batchMode) {
        String calculatedOrderNumber = OrderNumberHelper.calculateOrderNumber(
            usedTestConfiguration,
            message.getMessageType(),
            message.getOrderNumber(),
            forciblyUseOnlyAlphanumericOrderNumbers,
            groupHasOnlyOneOutboundMessage,
            () -> {
                BlobStoreEntry messagePayloadEntry = blobStoreEntryDao.getById(message.getPayloadId(), batchMode);
                return messagePayloadEntry.getDecompressedPayload();
            }
        );
        if (!message.getOrderNumber().equals(calculatedOrderNumber)) {
            message.setOrderNumber(calculatedOrderNumber);
            messageDao.update(message, batchMode);
        }
    }

    /**
     * Searches for a NOT_RECEIVED result of the recording request's test run with the message's
     * receiver hash, order number, stage and the given inbound message id, returning null unless
     * one result can be chosen.
     */
    private TestRunResult findTestRunResultForMessage(Message message,
                                                      RecordingRequest recordingRequest,
                                                      String expectedInboundMessageId,
                                                      String organizationId) {
        String receiverHash = Message.buildHash(message);

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(recordingRequest.getTestRunId()));
        testRunResultSearchCriteria.setReceiverHash(receiverHash);
        testRunResultSearchCriteria.setOrderNumber(message.getOrderNumber());
        testRunResultSearchCriteria.setStage(message.getStage());
        testRunResultSearchCriteria.setInboundMessageId(expectedInboundMessageId);
        testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.NOT_RECEIVED);
        // This search always runs with batch mode true regardless of the caller's flag.
        List<TestRunResult> foundTestRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, true);

        TestRunResult testRunResult = null;

        if (CollectionUtils.isEmpty(foundTestRunResults)) {
            log.error(
                "Testing result\n{}\nwas received, but testing result entity with  testRunId: {}, inboundMessageId: {}, receiverHash: {}, orderNum: {} and stage: {}  wasn't found.",
                message,
                recordingRequest.getTestRunId(),
                expectedInboundMessageId,
                receiverHash,
                message.getOrderNumber(),
                message.getStage().name()
            );
        } else if (foundTestRunResults.size() > 1) {
            // Several candidates are accepted for an inbound message by taking the first one; for
            // an outbound message several candidates are logged and null is returned, which makes
            // the caller create an unexpected result.
            if (message.getDirection().equals(Direction.INBOUND)) {
                return foundTestRunResults.get(0);
            }
            log.error(
                "Testing result\n{}\nwas received, but several testing results with testRunId: {}, inboundMessageId: {}, receiverHash: {}, orderNumber: {} and stage: {} were found:\n{}.",
                message,
                recordingRequest.getTestRunId(),
                expectedInboundMessageId,
                receiverHash,
                message.getOrderNumber(),
                message.getStage().name(),
                foundTestRunResults
            );
        } else {
            testRunResult = foundTestRunResults.get(0);
        }

        return testRunResult;
    }

    /**
     * Fills a found result from the received message and marks it RECEIVED; results whose status
     * is no longer NOT_RECEIVED are left unchanged and get no audit link.
     */
    private void updateTestRunResult(TestRunResult testRunResult, Message message, String payloadId, AuditEntry changedTestRunResultAuditEntry) {
        if (testRunResult != null && !TestRunResultStatus.NOT_RECEIVED.equals(testRunResult.getResultStatus())) {
            log.debug("Skipping repeated received testing result {}.", testRunResult);
            return;
        }

        testRunResult.setPayloadId(payloadId);

        Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        Message.AdditionalData foundTestRunResultAdditionalData = testRunResult.getDeserializedAdditionalData();

        // Message metadata is copied field by field into the result's own additional data object,
        // replacing any earlier values of these fields.
        foundTestRunResultAdditionalData.setSourceSystemPlatform(deserializedAdditionalData.getSourceSystemPlatform());
        foundTestRunResultAdditionalData.setSerializedDynamicConfiguration(deserializedAdditionalData.getSerializedDynamicConfiguration());
        foundTestRunResultAdditionalData.setSerializedTraceMessageProperties(deserializedAdditionalData.getSerializedTraceMessageProperties());
        foundTestRunResultAdditionalData.setRefToMessageId(deserializedAdditionalData.getRefToMessageId());
        foundTestRunResultAdditionalData.setCorrelationId(deserializedAdditionalData.getCorrelationId());
        foundTestRunResultAdditionalData.setChildCount(deserializedAdditionalData.getChildCount());
        foundTestRunResultAdditionalData.setMessageProcessingLogId(deserializedAdditionalData.getMessageProcessingLogId());
        foundTestRunResultAdditionalData.setRunId(deserializedAdditionalData.getRunId());
        foundTestRunResultAdditionalData.setModelStepId(deserializedAdditionalData.getModelStepId());
        foundTestRunResultAdditionalData.setStepName(deserializedAdditionalData.getStepName());
        foundTestRunResultAdditionalData.setActivity(deserializedAdditionalData.getActivity());
        foundTestRunResultAdditionalData.setBranchId(deserializedAdditionalData.getBranchId());
        foundTestRunResultAdditionalData.setSplitIndex(deserializedAdditionalData.getSplitIndex());
        foundTestRunResultAdditionalData.setMulticastIndex(deserializedAdditionalData.getMulticastIndex());
        foundTestRunResultAdditionalData.setGarravanSplitIndex(deserializedAdditionalData.getGarravanSplitIndex());
        foundTestRunResultAdditionalData.setGarravanMulticastIndex(deserializedAdditionalData.getGarravanMulticastIndex());
        foundTestRunResultAdditionalData.setIflowTechnicalName(deserializedAdditionalData.getIflowTechnicalName());
        foundTestRunResultAdditionalData.setRelatesToFirstMpl(deserializedAdditionalData.isRelatesToFirstMpl());
        foundTestRunResultAdditionalData.setAfdStatus(deserializedAdditionalData.getAfdStatus());
        // The B2B flag is derived from the message's object type rather than copied from its
        // additional data.
        foundTestRunResultAdditionalData.setRelatedToB2bScenario(message.getObjectType() == IntegrationObjectType.B2B_SCENARIO);

        // Must run after the copies above, because setCommonFieldsToTestRunResult serializes the
        // additional data first and later changes to the deserialized object would not be
        // serialized.
        setCommonFieldsToTestRunResult(testRunResult, message);
        testRunResult.setResultStatus(TestRunResultStatus.RECEIVED);
        // Message data is written from the result before the result row itself is updated.
        messageDataService.insertOrUpdateByTestRunResultAdditionalDataBatchMode(testRunResult);
        testRunResultDao.update(testRunResult);

        AuditService.addTestRunResultLinkToAuditEntry(changedTestRunResultAuditEntry, testRunResult);
    }

    /**
     * Builds and inserts a new UNEXPECTED result for a message that matched no expected result;
     * the inbound message id and group id are null when called for an unmatched inbound message.
     */
    private void createUnexpectedTestRunResult(Message message,
                                               RecordingRequest recordingRequest,
                                               String expectedInboundMessageId,
                                               String groupId,
                                               AuditEntry createdUnexpectedTestRunResultAuditEntry, String organizationId) {
        Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();

        TestRunResult testRunResult = new TestRunResult();
        testRunResult.setOrganizationId(organizationId);
        testRunResult.setTestRunId(recordingRequest.getTestRunId());
        testRunResult.setInboundMessageId(expectedInboundMessageId);
        testRunResult.setGroupId(groupId);
        // Receiver hash, order number and stage are the same values findTestRunResultForMessage
        // searches by, so the new result records why it failed to match.
        testRunResult.setReceiverHash(Message.buildHash(message));
        testRunResult.setOrderNumber(message.getOrderNumber());
        testRunResult.setStage(message.getStage());
        testRunResult.setResultStatus(TestRunResultStatus.UNEXPECTED);
        testRunResult.setHasConfidentialData(recordingRequest.isHasConfidentialData());
        testRunResult.setMplAttachment(message.isMplAttachment());

        // The message's additional data object itself is given to the new result before
        // serialization in setCommonFieldsToTestRunResult.
        testRunResult.setDeserializedAdditionalData(deserializedAdditionalData);
        setCommonFieldsToTestRunResult(testRunResult, message);
        // As with updates, message data is written before the result is inserted, and the audit
        // link is added only after the insert.
        messageDataService.insertOrUpdateByTestRunResultAdditionalDataBatchMode(testRunResult);
        testRunResultDao.insert(testRunResult);

        AuditService.addTestRunResultLinkToAuditEntry(createdUnexpectedTestRunResultAuditEntry, testRunResult);
    }

    /**
     * Shared by both result paths; serializes the additional data first, then copies payload, type
     * and id fields from the message and stamps the receiving date with the current time.
     */
    private void setCommonFieldsToTestRunResult(TestRunResult testRunResult, Message message) {
        testRunResult.serializeAdditionalData();
        testRunResult.setPayloadId(message.getPayloadId());
        testRunResult.setMessageType(message.getMessageType());
        testRunResult.setExternalId(message.getExternalId());
        testRunResult.setRemotePayloadId(message.getRemotePayloadId());
        testRunResult.setProcessingType(message.getProcessingType());
        testRunResult.setReceivingDate(new Date());
    }
}
