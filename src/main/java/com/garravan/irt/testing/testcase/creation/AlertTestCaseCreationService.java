/*
 * Turns a CPI or PI/PO alert into one stored baseline test case. resolveAlertMessage reads the
 * platform's metadata into an AlertMessage, and findPayloadAttachment loads the payload
 * attachment. buildInboundMessage copies that payload into a new blob entry and inserts a new
 * inbound message that points to it. A request holding that single message group is then passed to
 * CommonTestCaseCreationService, which validates the order number, inserts the test case and
 * attaches the message. The message and its payload are inserted before the test case exists.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.commons.DocumentHelper;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.AlertTestCaseCreationServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Creates baseline test cases from a CPI or PI/PO message alert: the message payload attached to
 * the alert becomes the inbound message of the test case, for the integration object the alert was
 * raised for. The test case goes into the testing template (test suite) and main landscape of the
 * ticket the alert is attached to.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AlertTestCaseCreationService implements AlertTestCaseCreationServiceFacade {

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final CommonTestCaseCreationService commonTestCaseCreationService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageDao messageDao;
    private final MessageDataService messageDataService;

    /**
     * @param organizationId organization of the alert and the ticket (the caller passes it as the
     *                       third argument)
     */
    @Override
    public List<TestCase> createFromAlert(Alert alert, Ticket alertTicket, String organizationId) {
        // Only ids are logged, not the alert or ticket contents.
        log.debug("#createFromAlert(Alert alert, Ticket alertTicket, String organizationId): {}, {}, {}", alert.getId(), alertTicket.getId(), organizationId);
        // Fixed to false and passed to every DAO call and to the request, so all inserts of this
        // method use the same mode.
        boolean batchMode = false;

        AlertMessage alertMessage = resolveAlertMessage(alert);
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(
            alertMessage.integrationObjectId(), organizationId, true, false
        );
        // The attachment is looked up in organizationId, not in the alert's own organization
        // field.
        BlobStoreEntry attachment = findPayloadAttachment(alert, alertMessage.payloadAttachmentId(), organizationId, batchMode);

        Message inboundMessage = buildInboundMessage(alert, alertMessage, alertTicket, integrationObject, attachment, batchMode);
        // The group id of the new message is the key. The left list holds the inbound message, and
        // the right map of outbound lists stays empty because an alert carries only the inbound
        // payload. The list is an ArrayList, not the immutable List.of.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages = new LinkedHashMap<>();
        groupedMessages.put(inboundMessage.getGroupId(), Pair.of(new ArrayList<>(List.of(inboundMessage)), new HashMap<>()));

        // The integration object is both the agent object and the only test object. The source
        // creation date is the alert time, or now if the alert has no time.
        TestCaseCreationRequest request = TestCaseCreationRequest.builder()
            .filteredGroupedMessagesForTestcaseCreation(groupedMessages)
            .agentObjectId(integrationObject.getId())
            .hasConfidentialData(integrationObject.getAgent().isHasConfidentialData())
            .testObjectIds(List.of(integrationObject.getId()))
            .agent(integrationObject.getAgent())
            .creatorUserName(alertTicket.getCreatedBy())
            .testingTemplateId(alertTicket.getTestingTemplateId())
            .testcaseType(TestCaseType.BASELINE)
            .groupId(UUID.randomUUID().toString())
            .migratedFromProToCpi(false)
            .landscapeId(alertTicket.getMainLandscapeId())
            .sourceOfData(SourceOfData.builder()
                .testCaseSourceDataType(TestCaseSourceDataType.ALERT)
                .creationDate(alert.getAlertTime() != null ? alert.getAlertTime() : new Date())
                .lastChangeDate(new Date())
                .integrationObjectName(integrationObject.getTitle())
                .deployedVersion(alertMessage.deployedVersion())
                .hasManuallyAppendedMessages(false)
                .build())
            .batchMode(batchMode)
            .build();
        // One message group gives one message|partner key, so this list normally holds a single
        // test case.
        List<TestCase> testCases = new ArrayList<>(commonTestCaseCreationService.createTestCasesWithValidationStep(request).values());
        log.debug("{} test cases were created from alert {}", testCases.size(), alert.getId());
        return testCases;
    }

    /**
     * What a message alert tells about its message: the integration object, the payload attachment
     * and the message header parts.
     */
    private record AlertMessage(
        Platform platform,
        String integrationObjectId,
        String payloadAttachmentId,
        String messageId,
        String deployedVersion,
        String messageName,
        String partner,
        ProAlertMetadata.MessageMetadata proMessageMetadata,
        String iFlowTechnicalName
    ) {
    }

    /**
     * Message alerts and scenario alerts of a platform are read in the same way. Scenario metadata
     * with a related integration object id is required. Message metadata is optional, and every
     * field taken from it is null when it is absent. Any other alert type, or a missing type,
     * throws.
     */
    private static AlertMessage resolveAlertMessage(Alert alert) {
        if (alert.getAlertType() == null) {
            throw new ApplicationException(String.format("Alert %s has no type, a test case can't be created from it", alert.getId()));
        }
        switch (alert.getAlertType()) {
            case CPI_MESSAGE_ALERT, CPI_SCENARIO_ALERT -> {
                CpiAlertMetadata metadata = alert.getCpiAlertMetadata();
                CpiAlertMetadata.ScenarioMetadata scenario = metadata == null ? null : metadata.getScenarioMetadata();
                CpiAlertMetadata.MessageMetadata message = metadata == null ? null : metadata.getMessageMetadata();
                if (scenario == null || StringUtils.isBlank(scenario.getRelatedIntegrationObjectId())) {
                    throw new ApplicationException(String.format("Alert %s isn't related to an integration object", alert.getId()));
                }
                // For CPI, the restart payload attachment is preferred over the first logged one,
                // the message name falls back to the iFlow name, and the flow version becomes the
                // deployed version. No PI/PO header metadata is kept.
                return new AlertMessage(
                    Platform.CPI,
                    scenario.getRelatedIntegrationObjectId(),
                    message == null ? null : StringUtils.defaultIfBlank(message.getRestartPayloadAttachmentId(), message.getFirstLoggedPayloadAttachmentId()),
                    message == null ? null : message.getMessageId(),
                    scenario.getIntegrationFlowVersion(),
                    message == null ? null : StringUtils.defaultIfBlank(message.getApplicationMessageType(), scenario.getIntegrationFlowName()),
                    message == null ? null : message.getSender(),
                    null,
                    scenario.getIntegrationFlowName()
                );
            }
            case PRO_MESSAGE_ALERT, PRO_SCENARIO_ALERT -> {
                ProAlertMetadata metadata = alert.getProAlertMetadata();
                ProAlertMetadata.ScenarioMetadata scenario = metadata == null ? null : metadata.getScenarioMetadata();
                ProAlertMetadata.MessageMetadata message = metadata == null ? null : metadata.getMessageMetadata();
                if (scenario == null || StringUtils.isBlank(scenario.getRelatedIntegrationObjectId())) {
                    throw new ApplicationException(String.format("Alert %s isn't related to an integration object", alert.getId()));
                }
                // For PI/PO, the interface name becomes the message name and the sender service
                // becomes the partner. The whole message metadata is kept for the header parts set
                // later. There is no deployed version and no iFlow name.
                return new AlertMessage(
                    Platform.PRO,
                    scenario.getRelatedIntegrationObjectId(),
                    message == null ? null : message.getPayloadAttachmentId(),
                    message == null ? null : message.getMessageId(),
                    null,
                    message == null ? null : message.getInterfaceName(),
                    message == null ? null : message.getFromService(),
                    message,
                    null
                );
            }
            default -> throw new ApplicationException(String.format(
                "A test case can be created only from a CPI or PI/PO message alert, alert %s is of type %s", alert.getId(), alert.getAlertType()
            ));
        }
    }

    /**
     * The attachment named by the message metadata, or else the first attachment of the alert,
     * loaded with its payload.
     */
    private BlobStoreEntry findPayloadAttachment(Alert alert, String payloadAttachmentId, String organizationId, boolean batchMode) {
        // An alert without attachments cannot give a payload, so it throws before any database
        // access.
        List<BlobStoreEntry> attachments = alert.getAttachments();
        if (CollectionUtils.isEmpty(attachments)) {
            throw new ApplicationException(String.format("Alert %s has no message payload attached", alert.getId()));
        }
        // Uses the attachment whose id equals payloadAttachmentId; if the id is null or matches
        // nothing, the first attachment is used. For example, with attachments [a, b], "b" picks
        // b, while "c" or null picks a.
        String attachmentId = attachments.stream()
            .map(AbstractEntity::getId)
            .filter(id -> Objects.equals(id, payloadAttachmentId))
            .findFirst()
            .orElse(attachments.get(0).getId());
        // A missing entry and an entry without a payload are both reported as a payload that no
        // longer exists.
        BlobStoreEntry attachment = blobStoreEntryDao.getByIdAndOrganizationId(attachmentId, organizationId, batchMode);
        if (attachment == null || attachment.getPayload() == null) {
            throw new ApplicationException(String.format("Message payload of alert %s doesn't exist anymore", alert.getId()));
        }
        return attachment;
    }

    /**
     * Builds and inserts a new inbound message and a new payload entry from the alert, leaving the
     * alert's attachment unchanged.
     */
    private Message buildInboundMessage(
        Alert alert,
        AlertMessage alertMessage,
        Ticket alertTicket,
        IntegrationObject integrationObject,
        BlobStoreEntry attachment,
        boolean batchMode
    ) {
        // The decompressed bytes are used only to detect the file type. The stored copy keeps the
        // attachment's raw payload and its compressed flag.
        byte[] payload = attachment.getDecompressedPayload();
        String createdBy = alertTicket.getCreatedBy();

        Message message = new Message();
        message.setId(UUID.randomUUID().toString());
        // The message takes its organization from the alert, while the payload entry below takes
        // its organization from the attachment.
        message.setOrganizationId(alert.getOrganizationId());
        // A new group id, which createFromAlert uses as the key of the message group.
        message.setGroupId(UUID.randomUUID().toString());
        message.setDirection(Direction.INBOUND);
        message.setObjectType(integrationObject.getObjectType());
        message.setMessageType(DocumentHelper.identifyFileType(payload));
        message.setCreationDate(new Date());
        message.setCreatedBy(createdBy);
        message.setExternalId(alertMessage.messageId());
        message.setHasConfidentialData(integrationObject.getAgent().isHasConfidentialData());
        // Uses the alert's message id, or the message's own new UUID when that is blank, so the
        // order number is never blank. The order number is what validateOrderNumber checks for
        // uniqueness in baseline test cases.
        message.setOrderNumber(StringUtils.defaultIfBlank(alertMessage.messageId(), message.getId()));

        // The additional data is changed in place, the title is built from it, and
        // serializeAdditionalData runs only after the last change.
        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        additionalData.setSourceSystemPlatform(alertMessage.platform());
        additionalData.setExternalId(alertMessage.messageId());
        // the inbound message name given with the ticket wins over the one of the alert
        additionalData.setMessage(StringUtils.defaultIfBlank(alertTicket.getInboundMessage(), alertMessage.messageName()));
        additionalData.setPartner(alertMessage.partner());
        // For PI/PO, a missing message metadata still gives UNDEFINED as the processing type,
        // because resolveProcessingType matches nothing for null; the from, to and interface parts
        // are then left unset.
        if (alertMessage.platform() == Platform.PRO) {
            ProAlertMetadata.MessageMetadata proMessage = alertMessage.proMessageMetadata();
            message.setStage(MessageProcessingStage.BEFORE_SENDER_MAPPING);
            message.setProcessingType(resolveProcessingType(proMessage == null ? null : proMessage.getQualityOfService()));
            if (proMessage != null) {
                additionalData.setFrom(new CommunicationComponentID(proMessage.getFromParty(), proMessage.getFromService()));
                additionalData.setTo(new CommunicationComponentID(proMessage.getToParty(), proMessage.getToService()));
                additionalData.setInterfaceInfo(new DesignObjectID(proMessage.getInterfaceName(), proMessage.getInterfaceNamespace(), null));
            }
        } else {
            // CPI messages get no processing stage, no processing type and only the iFlow
            // technical name as header data.
            message.setStage(MessageProcessingStage.NONE);
            message.setProcessingType(ProcessingType.UNDEFINED);
            additionalData.setIflowTechnicalName(alertMessage.iFlowTechnicalName());
        }
        // Falls back to the integration object's title when no title can be built from the
        // additional data.
        message.setTitle(StringUtils.defaultIfBlank(Message.buildTitleFromAdditionalData(additionalData), integrationObject.getTitle()));
        message.serializeAdditionalData();

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setId(UUID.randomUUID().toString());
        payloadEntry.setOrganizationId(attachment.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(attachment.getPayload());
        payloadEntry.setCompressed(attachment.isCompressed());
        payloadEntry.setCreationDate(new Date());
        payloadEntry.setCreatedBy(createdBy);
        payloadEntry.setAdditionalData(attachment.getAdditionalData());
        // The payload entry is inserted first, so the message can point to its id when it is
        // inserted.
        blobStoreEntryDao.insert(payloadEntry, batchMode);
        message.setPayloadId(payloadEntry.getId());

        // Runs with the finished message, before the message itself is inserted.
        messageDataService.insertOrUpdateByMessageAdditionalData(message, batchMode);
        messageDao.insert(message, batchMode);
        return message;
    }

    /**
     * PI/PO quality of service code (BE, EO, EOIO) to processing type; unknown codes are undefined.
     */
    private static ProcessingType resolveProcessingType(String qualityOfService) {
        // Compares each type's short name with the code, ignoring case, so "eoio" matches the type
        // whose short name is "EOIO". Types without a short name are skipped, and a null code
        // matches nothing.
        return Arrays.stream(ProcessingType.values())
            .filter(processingType -> processingType.getShortName() != null && processingType.getShortName().equalsIgnoreCase(qualityOfService))
            .findFirst()
            .orElse(ProcessingType.UNDEFINED);
    }
}
