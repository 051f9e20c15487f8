/*
 * Turns manually uploaded messages into test cases, taking them either as parallel upload lists
 * (message metadata, payloads, dynamic configurations) or as an archive read from a stream or from
 * a local file path. Each public entry point opens a batch session, looks up the agent integration
 * object with the current user's organization id, makes sure the request holds message packages,
 * and then calls the private createManually. That method builds inbound and outbound Message
 * objects per package under fresh group ids, groups and filters them with MessageGroupProcessor,
 * and can compute order numbers. B2B scenario objects then go to the B2B service, while all other
 * objects have their messages persisted and their test cases built by the common creation service.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.creation.domain.ManualTestCaseCreationFactory;
import com.garravan.irt.testing.testcase.creation.domain.TestCaseArchiveParser;
import com.garravan.irt.testing.testcase.creation.dto.AbstractUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;
import com.garravan.irt.testing.testcase.creation.dto.UploadedMessageExtendedDto;
import com.garravan.irt.testing.testcase.creation.dto.UploadedMessagesPackageDto;
import com.garravan.irt.testing.testcase.creation.exception.B2BScenarioManualTestCaseCreationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class ManualTestCaseCreationService {

    private final TestCaseDao testCaseDao;

    private final TrackedObjectDao trackedObjectDao;

    private final IntegrationObjectSearchService integrationObjectSearchService;

    private final CommonTestCaseCreationService commonTestCaseCreationService;

    private final TestingTemplateProcessor testingTemplateProcessor;

    private final OrderNumberProcessor orderNumberProcessor;

    private final MessageProcessor messageProcessor;

    private final ManualB2BTestCaseCreationService manualB2BTestCaseCreationService;

    /**
     * Defaults to false. When it is true, order numbers are calculated for every upload that
     * reaches the private createManually, including the multipart path, and not only for requests
     * that set calculateOrderNumbersForcibly.
     */
    @Value("${irt.testing.always-calculate-order-numbers-during-manual-upload-from-archive:false}")
    private boolean alwaysCalculateOrderNumbersDuringManualUploadFromArchive;

    /**
     * Entry point for separate uploads, where messages, payloads and dynamicConfigurations are
     * matched by list index.
     */
    @Transactional
    public List<TestCase> createManually(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        List<UploadedMessageExtendedDto> messages,
        List<MultipartFile> payloads,
        List<MultipartFile> dynamicConfigurations,
        UserShortInfo currentUser
    ) throws IOException {
        log.debug("createManually: createTestcasesManuallyRequest={}, messages={}, currentUser={}", createTestcasesManuallyRequest, messages, currentUser);

        testCaseDao.initBatchSession();

        // All three checks run before anything is thrown, so one response can report several
        // problems. The sizes must match because enrichment calls payloads.get(index) and
        // dynamicConfigurations.get(index) for every message; for example, 3 messages with 2
        // payloads are rejected here instead of failing with an index error.
        Validator.requestValidator(true)
            .requireConditionIsMet(
                () -> payloads.size() == messages.size(),
                "List of message and list of payload must contain the same number of items"
            )
            .requireConditionIsMet(
                () -> dynamicConfigurations.size() == messages.size(),
                "List of messages and list of dynamic configuration must contain the same number of items"
            )
            .requireConditionIsMet(
                () -> createTestcasesManuallyRequest.getLandscapeId() == null || StringUtils.isNotBlank(createTestcasesManuallyRequest.getLandscapeId()),
                "Landscape id must be either null or non-blank value"
            )
            .throwIfAtLeastOneErrorRegistered();

        // Must run before the private createManually, which reads only getMessagesPackageDtos and
        // never the raw upload lists.
        enrichManualTestCaseCreationRequestWithMessagesMetadataAndPayloads(createTestcasesManuallyRequest, messages, payloads, dynamicConfigurations);

        // The object's platform, object type and agent decide how every message is processed and
        // which creation branch is taken.
        IntegrationObject agentIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(
            createTestcasesManuallyRequest.getIntegrationObjectId(),
            currentUser.getOrganizationId(),
            true,
            false
        );

        return createManually(createTestcasesManuallyRequest, agentIntegrationObject, currentUser);
    }

    /**
     * Reads the whole archive at the request's archivePath into memory and then reuses the
     * stream-based path. That method opens the batch session again on the same DAO.
     */
    @Transactional
    public List<TestCase> createManuallyByArchiveFromServer(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        UserShortInfo currentUser
    ) throws IOException {
        log.debug("createManuallyByArchiveFromServer: createTestcasesManuallyRequest={}, currentUser={})", createTestcasesManuallyRequest, currentUser);

        testCaseDao.initBatchSession();

        // Any read failure, such as a missing file or a null path, arrives here already as an
        // ApplicationException.
        byte[] payload = findArchiveInLocalFileSystem(createTestcasesManuallyRequest);
        try (InputStream inputStream = new ByteArrayInputStream(payload)) {
            return createManuallyByArchive(createTestcasesManuallyRequest, inputStream, currentUser);
        }
    }

    /**
     * Stream-based entry point. The stream is only read here and is not closed, so the caller
     * keeps ownership of it.
     */
    @Transactional
    public List<TestCase> createManuallyByArchive(
        CreateTestcasesManuallyRequest request,
        InputStream archiveWithTestCaseData,
        UserShortInfo currentUser
    ) {
        log.debug("createManually: createTestcasesManuallyRequest={}, currentUser={}", request, currentUser);

        testCaseDao.initBatchSession();

        // Fetched before parsing because the archive parser needs the object's type to fill the
        // request.
        IntegrationObject agentIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(
            request.getIntegrationObjectId(),
            currentUser.getOrganizationId(),
            true,
            false
        );

        // Fills the request's message packages from the archive contents; this path never goes
        // through the multipart enrichment.
        TestCaseArchiveParser.extractArchiveAndFillRequest(request, agentIntegrationObject.getObjectType(), archiveWithTestCaseData);

        return createManually(request, agentIntegrationObject, currentUser);
    }

    /**
     * Shared core of all entry points. It expects createTestcasesManuallyRequest to already hold
     * its message packages.
     */
    private List<TestCase> createManually(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        IntegrationObject agentIntegrationObject,
        UserShortInfo currentUser
    ) {

        // Always true here, and passed to both the B2B service and the test case creation request.
        boolean batchMode = true;

        try {
            // Every test case created in this call is attached to the single template returned
            // here.
            TestingTemplate testingTemplate = testingTemplateProcessor.createOrGetTestingTemplate(
                createTestcasesManuallyRequest.getTemplateId(),
                createTestcasesManuallyRequest.getNewTemplateTitle(),
                currentUser.getName(),
                currentUser.getOrganizationId()
            );

            // Stays null for every platform except CPI. For CPI, the tracked object is loaded by
            // the id stored in the integration object's deserialized CPI additional data.
            TrackedObject agentTrackedObject = null;
            if (Platform.CPI.equals(agentIntegrationObject.getPlatform())) {
                agentTrackedObject = trackedObjectDao.getById(agentIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId());
            }

            // Either source is enough: property false with request flag true gives true, and
            // property true gives true whatever the request says.
            boolean calculateOrderNumbersForcibly = alwaysCalculateOrderNumbersDuringManualUploadFromArchive || createTestcasesManuallyRequest.isCalculateOrderNumbersForcibly();

            List<Message> messages = new ArrayList<>();

            // The same map instance is passed to every message processing call and later to order
            // number calculation, so both work with one message-id-to-payload map.
            Map<String, byte[]> messageIdToPayload = new HashMap<>();
            for (UploadedMessagesPackageDto uploadedMessagesPackageDto : createTestcasesManuallyRequest.getMessagesPackageDtos()) {
                // Fresh ids per package make each uploaded package its own group. Every outbound
                // message of the package shares one outbound group id and also carries the inbound
                // group id.
                String inboundGroupId = UUID.randomUUID().toString();

                String outboundGroupId = UUID.randomUUID().toString();

                List<AbstractUploadedMessageDto> uploadedInboundMessageDtoList = new ArrayList<>();
                List<AbstractUploadedMessageDto> uploadedOutboundMessageDtoList = new ArrayList<>();

                // Anything whose direction is not INBOUND, including a null direction, is treated
                // as outbound.
                for (AbstractUploadedMessageDto uploadedMessageDto : uploadedMessagesPackageDto.getMessages()) {
                    if (Direction.INBOUND.equals(uploadedMessageDto.getDirection())) {
                        uploadedInboundMessageDtoList.add(uploadedMessageDto);
                    } else {
                        uploadedOutboundMessageDtoList.add(uploadedMessageDto);
                    }
                }
                // The same rule is enforced during enrichment, but it is checked again here
                // because archive uploads skip enrichment. For example, 2 inbound messages with
                // testWithAggregator false end up as an ApplicationException; the outer catch
                // wraps it again.
                if (uploadedInboundMessageDtoList.size() > 1) {
                    if (!uploadedMessagesPackageDto.isTestWithAggregator()) {
                        throw new ApplicationException(String.format(
                                "Group has %d inbound messages but testWithAggregator is false which is incorrect",
                                uploadedInboundMessageDtoList.size()
                            )
                        );
                    }
                }

                for (AbstractUploadedMessageDto uploadedInboundMessageDto : uploadedInboundMessageDtoList) {
                    // For both the message and partner expressions, the literal "AUTO" together
                    // with non-blank package info selects the package info. Otherwise the request
                    // expression is passed unchanged, including "AUTO" when the package info is
                    // blank. A null request expression fails at equals, and the outer catch wraps
                    // that failure.
                    Message inboundMessage = messageProcessor.processInboundMessage(
                        agentIntegrationObject.getAgent(),
                        uploadedInboundMessageDto,
                        inboundGroupId,
                        uploadedMessagesPackageDto.isTestWithAggregator(),
                        agentIntegrationObject,
                        agentTrackedObject,
                        currentUser,
                        createTestcasesManuallyRequest.getMessageExpr().equals("AUTO") && StringUtils.isNotBlank(uploadedMessagesPackageDto.getMessageInfo()) ?
                            uploadedMessagesPackageDto.getMessageInfo() : createTestcasesManuallyRequest.getMessageExpr(),
                        createTestcasesManuallyRequest.getPartnerExpr().equals("AUTO") && StringUtils.isNotBlank(uploadedMessagesPackageDto.getPartnerInfo()) ?
                            uploadedMessagesPackageDto.getPartnerInfo() : createTestcasesManuallyRequest.getPartnerExpr(),
                        messageIdToPayload
                    );

                    messages.add(inboundMessage);
                }
                for (AbstractUploadedMessageDto uploadedOutboundMessageDto : uploadedOutboundMessageDtoList) {
                    // Outbound messages get both group ids so that grouping can file them under
                    // their inbound group and then under their outbound sub-group.
                    Message outboundMessage = messageProcessor.processOutboundMessage(
                        agentIntegrationObject.getAgent(),
                        uploadedOutboundMessageDto,
                        inboundGroupId,
                        uploadedMessagesPackageDto.isTestWithAggregator(),
                        outboundGroupId,
                        agentIntegrationObject,
                        agentTrackedObject,
                        currentUser,
                        messageIdToPayload
                    );

                    messages.add(outboundMessage);
                }
            }

            //Map<String, Pair<List<Message>, Map<String, List<Message>>>>  -- >> [inbound groupId, Pair<List of inboundMessages, Map<ougroupId, List of outboundMessages>>>
            //now we use this structure to group all messages on specific groupIds...
            Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages =
                MessageGroupProcessor.groupAndFilterMessagesForTestCaseCreation(
                    messages,
                    createTestcasesManuallyRequest.getMessagesPackageDtos().size(),
                    agentIntegrationObject.getObjectType() != IntegrationObjectType.B2B_SCENARIO,
                    agentIntegrationObject
                );

            // Non-B2B objects already fail inside grouping when fewer groups survive than packages
            // were sent. B2B scenarios skip that count check, so this emptiness test is their only
            // guard.
            if (filteredGroupedMessages.isEmpty()) {
                throw new IllegalArgumentException("No message groups with at least one inbound message were found in the provided dataset");
            }

            // Runs on the filtered groups, so groups dropped during filtering get no order
            // numbers.
            if (calculateOrderNumbersForcibly) {
                orderNumberProcessor.calculateOrderNumbersForFilteredGroupedMessages(
                    agentIntegrationObject,
                    filteredGroupedMessages,
                    messageIdToPayload,
                    true
                );
            }

            // This branch does not call persistPreparedMessages; the grouped messages are handed
            // to the B2B service as they are.
            if (agentIntegrationObject.getObjectType() == IntegrationObjectType.B2B_SCENARIO) {
                return manualB2BTestCaseCreationService.createTestCasesForB2BScenario(
                    createTestcasesManuallyRequest,
                    agentIntegrationObject,
                    filteredGroupedMessages,
                    testingTemplate,
                    currentUser,
                    batchMode
                );
            } else {
                // Messages are persisted first, and only then is the creation request built from
                // the same grouped messages.
                messageProcessor.persistPreparedMessages(filteredGroupedMessages);

                Map<String, TestCase> testCasesMap = commonTestCaseCreationService.createTestCasesWithValidationStep(
                    ManualTestCaseCreationFactory.createTestCaseCreationRequest(
                        createTestcasesManuallyRequest,
                        agentIntegrationObject,
                        createTestcasesManuallyRequest.getTestObjectIds(),
                        filteredGroupedMessages,
                        currentUser,
                        testingTemplate,
                        batchMode
                    )
                );
                // The returned list follows the iteration order of the map returned by the common
                // service.
                return new ArrayList<>(testCasesMap.values());
            }

        } catch (B2BScenarioManualTestCaseCreationException ex) {
            // The B2B-specific exception is rethrown untouched. Every other exception, including
            // the ApplicationExceptions raised above, is wrapped with a generic message.
            throw ex;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred during manual test case creation", ex);
        }
    }

    /**
     * Attaches each payload and dynamic configuration by index, then builds one package per
     * relatedGroupNumber from the inbound messages and appends outbound messages to the package of
     * their group. Example: inbound messages in groups 1 and 2 with outbound messages in groups 1
     * and 3 give two packages; the group 3 outbound message is logged and dropped. The order of
     * packages follows HashMap iteration, not upload order.
     */
    private void enrichManualTestCaseCreationRequestWithMessagesMetadataAndPayloads(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        List<UploadedMessageExtendedDto> messages,
        List<MultipartFile> payloads,
        List<MultipartFile> dynamicConfigurations
    ) throws IOException {
        List<UploadedMessageExtendedDto> inboundMessages = new ArrayList<>();
        List<UploadedMessageExtendedDto> outboundMessages = new ArrayList<>();

        for (int index = 0; index < messages.size(); index++) {
            UploadedMessageExtendedDto message = messages.get(index);
            message.setPayload(payloads.get(index));
            message.setDynamicConfiguration(dynamicConfigurations.get(index));
            if (message.getDirection().equals(Direction.INBOUND)) {
                inboundMessages.add(message);
            } else {
                outboundMessages.add(message);
            }
        }

        Map<Integer, UploadedMessagesPackageDto> groupNumberToUploadedMessagesPackageDtoMap = new HashMap<>();

        for (UploadedMessageExtendedDto message : inboundMessages) {
            UploadedMessagesPackageDto uploadedMessagesPackageDto = groupNumberToUploadedMessagesPackageDtoMap.get(message.getRelatedGroupNumber());

            // The package's testWithAggregator flag comes from the first inbound message seen for
            // that group.
            if (uploadedMessagesPackageDto == null) {
                uploadedMessagesPackageDto = new UploadedMessagesPackageDto();
                uploadedMessagesPackageDto.setTestWithAggregator(message.isTestWithAggregator());
            }

            uploadedMessagesPackageDto.getMessages().add(message.getUploadedMessageDto());

            // Only inbound messages have been added at this point, so this triggers from the
            // second inbound message of a group when that message's flag is false. If the first
            // message has false and the second has true, this check passes, but the package flag
            // stays false, and the private createManually rejects the group later.
            if (uploadedMessagesPackageDto.getMessages().size() > 1) {
                if (!message.isTestWithAggregator()) {
                    throw new ApplicationException(
                        String.format("If there are more than 1 inbound messages in a group, all these message should have testWithAggregator=true. " +
                                "But group %d has inbound messages with testWithAggregator=false", message.getRelatedGroupNumber()
                        )
                    );
                }
            }

            groupNumberToUploadedMessagesPackageDtoMap.put(message.getRelatedGroupNumber(), uploadedMessagesPackageDto);
        }

        for (UploadedMessageExtendedDto message : outboundMessages) {
            UploadedMessagesPackageDto uploadedMessagesPackageDto = groupNumberToUploadedMessagesPackageDtoMap.getOrDefault(message.getRelatedGroupNumber(), null);

            // Outbound messages are attached only after all inbound messages, so a group that has
            // only outbound messages never gets a package.
            if (uploadedMessagesPackageDto == null) {
                log.warn(String.format("Group with number %d wasn't found.", message.getRelatedGroupNumber()));
            } else {
                uploadedMessagesPackageDto.getMessages().add(message.getUploadedMessageDto());
            }
        }

        // Replaces any packages already in the request, and only groups with at least one inbound
        // message are included.
        createTestcasesManuallyRequest.setMessagesPackageDtos(new ArrayList<>(groupNumberToUploadedMessagesPackageDtoMap.values()));
    }

    /**
     * Any failure while resolving or reading the path is logged and rethrown as an
     * ApplicationException that carries the path and the cause's message.
     */
    private byte[] findArchiveInLocalFileSystem(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest
    ) {
        try {
            Path archivePath = Paths.get(createTestcasesManuallyRequest.getArchivePath());
            return Files.readAllBytes(archivePath);
        } catch (Exception ex) {
            String message = String.format(
                "Error occurred while reading archive by path %s: %s",
                createTestcasesManuallyRequest.getArchivePath(),
                ExceptionUtils.getMessage(ex)
            );
            log.error(message, ex);
            throw new ApplicationException(message, ex);
        }
    }
}
