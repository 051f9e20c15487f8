/*
 * Creates, stops and post-processes recording requests that capture integration messages into test
 * suites. Creation loads every referenced integration object and its agent up front, validates
 * licensing and platform preconditions, then builds and inserts one request per model. It groups
 * the requests to be started by agent, may send scenario update requests through a Camel route and
 * poll a Hazelcast map for their result, and finally sends the start entries. Stopping resolves
 * each request's agent, sends stop requests, then deletes the requests and their payload blobs and
 * evicts cached PRO inbound entries. Order-number calculation groups one request's recorded
 * messages and assigns each an order number, linking every changed message to a single audit
 * entry.
 */
package com.garravan.irt.testing.testcase.recording;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.initialization.IntegrationObjectModelInitializationService;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;
import com.garravan.irt.testing.api.scenariopreparation.apimgmt.AddApiProxyPoliciesRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.AddProModuleRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.ScenarioPreparationRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.UpdateLoggingConfigurationRequest;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;
import com.garravan.irt.testing.polling.MessageEntriesCache;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestModelV1;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testcase.creation.MessageGroupProcessor;
import com.garravan.irt.testing.testcase.message.ExternalBaselineOrderNumberResolver;
import com.garravan.irt.testing.testcase.message.OrderNumberHelper;
import com.garravan.irt.testing.testcase.recording.dto.StartRecordingRequestEntry;
import com.garravan.irt.testing.testcase.recording.dto.StartRecordingRequestEntryItem;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class RecordingRequestService {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final PropertyDao propertyDao;
    private final TestingTemplateDao testingTemplateDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final AgentSearchService agentSearchService;
    private final UserSearchService userSearchService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final IntegrationObjectService integrationObjectService;
    private final IntegrationObjectModelInitializationService integrationObjectModelInitializationService;
    private final SharedConfigService sharedConfigService;
    private final AuditService auditService;
    private final LicenseService licenseService;
    /**
     * Sends start, stop and scenario preparation bodies to direct Camel endpoints; only the
     * preparation call passes an explicit InOut pattern.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Used here solely to read the scenarioPreparationResultMap, which prepareIntegrationScenarios
     * polls for the outcome of its preparation request.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * stopRecording removes entries from this cache by the external id of PRO inbound messages
     * that belonged to the stopped requests.
     */
    private final MessageEntriesCache messageEntriesCache;

    /**
     * Defaults to false when the property is absent and is passed unchanged to OrderNumberHelper
     * for every calculated order number.
     */
    @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}")
    private boolean forciblyUseOnlyAlphanumericOrderNumbers;

    /**
     * Returns a pair: the left list holds the distinct ids of test suites the new requests point
     * to (existing or created here), the right list holds the new request ids in model order. Any
     * ApplicationException thrown while building a request leaves earlier requests of the same
     * call already inserted.
     */
    public Pair<List<String>, List<String>> createRecordingRequests(RecordingRequestCreationRequestV1 recordingRequestCreationRequest, String organizationId) {
        log.debug("#createRecordingRequestsNew(RecordingRequestCreationRequestV1 recordingRequestCreationRequest, String organizationId): {}, {}", recordingRequestCreationRequest, organizationId);
        boolean batchMode = true;
        // Opened before any of the reads and inserts below that pass true as batchMode.
        recordingRequestDao.initBatchSession();
        String userName = "SYSTEM";
        // With a resolved user, the user's organization replaces the caller's organizationId and
        // the user's name becomes the creator; otherwise the argument is kept and the creator is
        // "SYSTEM".
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        if (currentUser != null) {
            organizationId = currentUser.getOrganizationId();
            userName = currentUser.getName();
        }
        List<RecordingRequestModelV1> recordingRequestModels = recordingRequestCreationRequest.getRecordingRequestModels();
        Map<String, TestingTemplate> titleToTestSuiteMap = new HashMap<>();
        Map<String, TestingTemplate> idToTestSuiteMap = new HashMap<>();
        // Both maps hold every suite that exists for the organization before this call;
        // createRecordingRequest checks chosen suite ids against the id map and rejects new titles
        // found in the title map.
        attachTestSuites(titleToTestSuiteMap, idToTestSuiteMap, organizationId, true);
        // Keyed by integration object id and loaded in one search, with object data, recording and
        // test configuration initialized for the checks and request building below.
        Map<String, IntegrationObject> usedAgentObjects = getAgentObjectsForRecordingRequests(recordingRequestModels, organizationId, true);
        Map<String, Agent> usedAgents = getAgentsForRecordingRequests(usedAgentObjects.values(), organizationId, true);
        // The set of platforms of all involved agents, so a single license check covers the whole
        // batch before any request is inserted.
        Set<Platform> platforms = Utils.getValuesSet(usedAgents.values(), Agent::getPlatform);
        licenseService.validateRecordingCreation(organizationId, platforms, true);
        // All objects are validated before the first insert, so one failing object rejects the
        // whole batch without writing anything.
        for (IntegrationObject integrationObject : usedAgentObjects.values()) {
            // A CPI object flagged as having a parallel multicast that was not yet updated
            // manually blocks recording of the entire batch.
            if (integrationObject.getPlatform().isCpi() && integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet()) {
                throw new ApplicationException("IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. This can affect testing. Please re-save the IFlow and then synchronize it in the Garravan tool.");
            }
            if (integrationObject.getObjectType().equals(IntegrationObjectType.EVENT_MESH)) {
                // Event mesh objects must not share an input topic pattern with another event mesh
                // object of the same agent that is already recording.
                checkIfEventMeshRecordingHasUniqueInputTopic(integrationObject, organizationId);
            }
        }
        // Organization property read with "false" as default; Boolean.parseBoolean yields true
        // only for "true" in any letter case, and the value becomes the scheduled flag of every
        // suite created in this call.
        boolean scheduledTemplate = Boolean.parseBoolean(propertyDao.getByOrganizationIdAndName(organizationId, "isScheduleTemplates", "false", true).getValue());
        Set<String> usedTestingTemplateIds = new HashSet<>();
        List<RecordingRequest> recordingRequestsForStarting = new ArrayList<>();
        Map<String, TestingTemplate> titleToCreatedTestingTemplateMap = new HashMap<>();
        List<String> recordingRequestIds = new ArrayList<>();
        // The maps and the id set are shared across iterations, so two models naming the same new
        // suite title end up in one created suite instead of two.
        for (RecordingRequestModelV1 recordingRequestModel : recordingRequestModels) {
            RecordingRequest recordingRequest = createRecordingRequest(
                    recordingRequestModel,
                    organizationId,
                    userName,
                    usedAgentObjects,
                    usedAgents,
                    usedTestingTemplateIds,
                    idToTestSuiteMap,
                    titleToTestSuiteMap,
                    titleToCreatedTestingTemplateMap,
                    scheduledTemplate,
                    true
            );
            recordingRequestIds.add(recordingRequest.getId());
            // Each request is inserted as soon as it is built, before scenario preparation or
            // starting.
            recordingRequestDao.insert(recordingRequest, true);
            // Requests with explicit message processing log ids are stored but never started here;
            // only requests without them go on to scenario preparation and the start route.
            if (CollectionUtils.isEmpty(recordingRequestModel.getMessageProcessingLogIds())) {
                recordingRequestsForStarting.add(recordingRequest);
            }
        }
        List<ScenarioUpdateRequest> scenarioUpdateRequests = new ArrayList<>();
        List<StartRecordingRequestEntry> startRecordingRequests = new ArrayList<>();
        // Fills both output lists: at most one scenario update request per integration object, and
        // one start entry per agent holding one item per request.
        createScenarioUpdateRequestsAndStartRecordingRequests(
                scenarioUpdateRequests,
                startRecordingRequests,
                recordingRequestsForStarting,
                recordingRequestCreationRequest.isActivateChangeList(),
                organizationId
        );

        // Preparation can drop start items whose object was not updated and can redirect items
        // onto primary objects, so it has to finish before the start route receives the list; a
        // timeout or error throws and nothing is started.
        if (CollectionUtils.isNotEmpty(scenarioUpdateRequests)) {
            prepareIntegrationScenarios(
                    scenarioUpdateRequests,
                    startRecordingRequests,
                    organizationId,
                    true
            );
        }

        // Sent even when the list is empty, for example when every model carried message
        // processing log ids.
        producerTemplate.sendBodyAndHeader(
                "direct:startRecordingRequests",
                startRecordingRequests,
                "batchMode",
                true
        );
        // Only suites created during this call are audited, all in one combined entry.
        if (!titleToCreatedTestingTemplateMap.isEmpty()) {
            auditTestSuitesCreation(
                    titleToCreatedTestingTemplateMap.values(),
                    userName,
                    organizationId
            );
        }
        // The left list is copied from a HashSet, so its order does not follow the model order.
        return new MutablePair<>(new ArrayList<>(usedTestingTemplateIds), recordingRequestIds);
    }

    /**
     * Runs in one transaction and stops every found request regardless of its state; ids not found
     * for the organization are silently dropped.
     */
    @Transactional
    public void stopRecording(List<String> recordingRequestIds, String organizationId) {
        log.debug("#stopRecording(List<String> recordingRequestIds, String organizationId): {}, {}", recordingRequestIds, organizationId);
        boolean batchMode = false;
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setRecordingRequestIds(recordingRequestIds);
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        // Re-derived from the found requests, so the message query, the stop requests and both
        // deletes only touch requests that the search returned.
        recordingRequestIds = Utils.getValuesList(recordingRequests, AbstractEntity::getId);
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setRecordingRequestIds(recordingRequestIds);
        messageSearchCriteria.setDirection(Direction.INBOUND);
        // Inbound messages are read before the deletes so their external ids are still in memory
        // for the cache eviction at the end.
        List<Message> inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        // One pair per agent with the ids of that agent's requests, sent to the stop route before
        // anything is deleted.
        List<Pair<Agent, List<String>>> stopRecordingRequests = buildStopRecordingRequests(recordingRequests, organizationId, batchMode);
        producerTemplate.sendBodyAndHeader(
                "direct:stopRecordingRequests",
                stopRecordingRequests,
                "batchMode",
                batchMode
        );
        // Payload ids are selected by recording request id, so this query has to run before the
        // requests are deleted.
        List<String> messagePayloadIds = messageDao.selectPayloadIdsByRecordingRequestIds(recordingRequestIds, batchMode);
        recordingRequestDao.deleteByIds(recordingRequestIds, batchMode);
        if (CollectionUtils.isNotEmpty(messagePayloadIds)) {
            blobStoreEntryDao.deleteByIds(messagePayloadIds, batchMode);
        }

        // Only inbound messages whose source system is PRO and that carry a non-null external id
        // are evicted from the cache.
        inboundMessages
                .stream()
                .filter(it -> it.getDeserializedAdditionalData().getSourceSystemPlatform() == Platform.PRO)
                .map(it -> it.getDeserializedAdditionalData().getExternalId())
                .filter(Objects::nonNull)
                .forEach(messageEntriesCache::remove);
    }

    /**
     * Loads one request, asserting it exists, its agent object with recording configuration and
     * object data, and all its recorded messages, asserting there is at least one. Messages are
     * grouped with MessageGroupProcessor and processed group by group; inbound messages may take
     * their order number from the SAP application id, outbound messages are always calculated, and
     * every updated message is linked to one audit entry saved at the end.
     */
    @Transactional
    public void calculateOrderNumbers(String recordingRequestId, String organizationId) {
        log.debug("#calculateOrderNumbers(String recordingRequestId, String organizationId): {}, {}", recordingRequestId, organizationId);
        boolean batchMode = true;
        Assert.notNull(recordingRequestId, "Recording request id must be not null!");
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setRecordingRequestIds(Collections.singletonList(recordingRequestId));
        List<RecordingRequest> recordingRequestSearchResult = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, batchMode);
        Assert.notEmpty(recordingRequestSearchResult, "Recording request with id " + recordingRequestId + " wasn't found!");
        RecordingRequest recordingRequest = recordingRequestSearchResult.get(0);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(recordingRequest.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjectSearchResult = integrationObjectSearchService.searchByCriteria(
                integrationObjectSearchCriteria,
                batchMode
        );
        // The recording configuration taken from this object is handed to OrderNumberHelper for
        // every calculated message of the request.
        IntegrationObject agentObject = integrationObjectSearchResult.get(0);
        IntegrationObject.RecordingConfiguration recordingConfiguration = agentObject.getRecordingConfiguration();
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setRecordingRequestIds(Collections.singletonList(recordingRequestId));
        List<Message> recordedMessages = messageDao.searchByCriteria(
                messageSearchCriteria,
                batchMode
        );
        Assert.notEmpty(recordedMessages, "Recorded messages were not found for recording request " + recordingRequestId);
        // The text depends on the number of recorded messages, not on how many are changed later:
        // three recorded messages give "Messages were changed (order number update)" even if some
        // are skipped for having no payload.
        AuditEntry messageAuditEntry = AuditService.objectLifecycleAuditEntry(
                userSearchService.retrieveCurrentUserName(true),
                EventName.CHANGED,
                recordedMessages.size() > 1 ?
                        "Messages were changed (order number update)" :
                        "Message was changed (order number update)",
                organizationId
        );
        // Each value pairs a group's inbound messages with its outbound messages bucketed by a
        // string key; only the flattened outbound list is used below.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages = MessageGroupProcessor.groupAndFilterMessagesForTestCaseCreation(
                recordedMessages,
                0,
                false,
                agentObject
        );
        for (Pair<List<Message>, Map<String, List<Message>>> entry : groupedMessages.values()) {
            List<Message> inboundMessages = entry.getKey();
            List<Message> outboundMessages = new ArrayList<>();
            for (List<Message> outboundMessagesInOneOutboundGroup : entry.getValue().values()) {
                outboundMessages.addAll(outboundMessagesInOneOutboundGroup);
            }
            // True only when all buckets of the group together hold exactly one outbound message;
            // two buckets with one message each give 2 and so false.
            boolean groupHasOnlyOneOutboundMessage = CollectionUtils.size(outboundMessages) == 1;
            // Message and partner come from the group's first inbound message only, so every
            // message of the group is calculated with the same ComparisonSettings.
            String message = inboundMessages.get(0).getDeserializedAdditionalData().getMessage();
            String partner = inboundMessages.get(0).getDeserializedAdditionalData().getPartner();
            ComparisonSettings comparisonSettings = sharedConfigService.getMostSuitableComparisonSettings(
                    message,
                    partner,
                    null,
                    recordingRequest.getAgentObjectId(),
                    batchMode
            );

            // The SAP application id rule replaces the calculation for inbound messages only;
            // outbound messages below are always calculated with the comparison settings.
            if (agentObject.getPlatform().isCpi() && agentObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isInitInboundMessageOrderNumberFromSapApplicationId()) {
                for (Message inboundMessage : inboundMessages) {
                    applySapApplicationIdAsOrderNumber(inboundMessage, messageAuditEntry);
                }
            } else {
                for (Message inboundMessage : inboundMessages) {
                    calculateOrderNumberForMessage(
                            inboundMessage,
                            comparisonSettings,
                            recordingConfiguration,
                            groupHasOnlyOneOutboundMessage,
                            messageAuditEntry,
                            batchMode
                    );
                }
            }

            for (Message outboundMessage : outboundMessages) {
                calculateOrderNumberForMessage(
                        outboundMessage,
                        comparisonSettings,
                        recordingConfiguration,
                        groupHasOnlyOneOutboundMessage,
                        messageAuditEntry,
                        batchMode
                );
            }
        }
        // The single entry carries a link for every updated message of all groups and is saved
        // once after every update.
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(messageAuditEntry));
    }

    /**
     * Does not look at the payload, unlike calculateOrderNumberForMessage, because the number is
     * derived from the message's additional data alone.
     */
    private void applySapApplicationIdAsOrderNumber(Message recordedMessage,
                                                    AuditEntry messageAuditEntry) {
        String sapApplicationId = recordedMessage.getDeserializedAdditionalData().getSapApplicationId();
        recordedMessage.setOrderNumber(ExternalBaselineOrderNumberResolver.resolveFromSapApplicationId(sapApplicationId));
        persistMessageAndAudit(recordedMessage, messageAuditEntry);
    }

    private void calculateOrderNumberForMessage(Message recordedMessage,
                                                ComparisonSettings comparisonSettings,
                                                IntegrationObject.RecordingConfiguration recordingConfiguration,
                                                boolean groupHasOnlyOneOutboundMessage,
                                                AuditEntry messageAuditEntry,
                                                boolean batchMode) {
        // A message without payload is skipped entirely: its order number stays as it was, it is
        // not updated and it gets no audit link.
        if (recordedMessage.getPayloadId() == null) {
            return;
        }
        // The supplier defers the blob read, so a calculation that never asks for the payload
        // costs no blob lookup or decompression.
        String orderNumber = OrderNumberHelper.calculateOrderNumber(
                recordedMessage,
                comparisonSettings,
                recordingConfiguration,
                forciblyUseOnlyAlphanumericOrderNumbers,
                groupHasOnlyOneOutboundMessage,
                () -> {
                    // Payload is loaded only when the calculation requests it
                    BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(recordedMessage.getPayloadId(), batchMode);
                    // Decompressed content of the message's payload blob, read with the same batch
                    // mode as the rest of the calculation.
                    return payloadEntry.getDecompressedPayload();
                }
        );
        recordedMessage.setOrderNumber(orderNumber);
        persistMessageAndAudit(recordedMessage, messageAuditEntry);
    }

    /**
     * Callers pass the same audit entry for every message of one calculateOrderNumbers call, so
     * the links accumulate on that one entry.
     */
    private void persistMessageAndAudit(Message message, AuditEntry auditEntry) {
        messageDao.update(message);
        AuditService.addMessageLinkToAuditEntry(auditEntry, message);
    }

    /**
     * Builds the entity without inserting it; createRecordingRequests inserts it. Throws for PRO
     * objects whose processing type is undefined or whose default adapter module validation
     * failed, and for a chosen suite id that does not exist. The target is picked in order: test
     * run id, then existing suite id, then a suite created or reused by the new title.
     */
    private RecordingRequest createRecordingRequest(
            RecordingRequestModelV1 recordingRequestModel,
            String organizationId,
            String userName,
            Map<String, IntegrationObject> usedAgentObjects,
            Map<String, Agent> usedAgents,
            Set<String> usedTestingTemplateIds,
            Map<String, TestingTemplate> idToTestingTemplateMap,
            Map<String, TestingTemplate> titleToTestingTemplateMap,
            Map<String, TestingTemplate> titleToCreatedTestingTemplateMap,
            boolean scheduledTemplate,
            boolean batchMode
    ) {
        RecordingRequest recordingRequest = new RecordingRequest();

        recordingRequest.setOrganizationId(organizationId);
        recordingRequest.setAgentObjectId(recordingRequestModel.getAgentObjectId());
        recordingRequest.setCreationDate(new Date());
        recordingRequest.setCreatedBy(userName);
        // The message count comes from the model's recording configuration, the same configuration
        // stored below as the used recording configuration.
        recordingRequest.setMessageCount(recordingRequestModel.getRecordingConfiguration().getMessageCount());

        IntegrationObject agentObject = usedAgentObjects.get(recordingRequestModel.getAgentObjectId());
        Agent agent = usedAgents.get(agentObject.getAgentId());
        // The agent is attached to the object, which is attached to the request below;
        // createScenarioUpdateRequestsAndStartRecordingRequests later reaches the agent through
        // that chain.
        agentObject.setAgent(agent);
        // Only CPI requests carry the runtime location id, copied from the object's CPI additional
        // data.
        if (Platform.CPI.equals(agent.getPlatform())) {
            CpiIntegrationObjectData cpiIntegrationObjectData = agentObject.getCpiIntegrationObjectData();
            recordingRequest.getDeserializedAdditionalData().setRuntimeLocationId(cpiIntegrationObjectData.getDeserializedAdditionalData().getRuntimeLocationId());
        }
        if (Platform.PRO.equals(agent.getPlatform())) {
            ProIntegrationObjectData proIntegrationObjectData = agentObject.getProIntegrationObjectData();
            // The undefined check combines the scenario processing type, the object type and the
            // resolved message retrieving way of this agent and object.
            if (ProcessingType.checkIfUndefined(proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType(), agentObject.getObjectType(), ProMessagesRetrievingWayResolver.resolve(agent, agentObject))) {
                throw new ApplicationException(String.format("Processing Type of %s is undefined", agentObject.getTitle()));
            }
            if (proIntegrationObjectData.isDefaultAdapterModulesValidationFailed()) {
                throw new ApplicationException(String.format("Default adapter modules of %s are not defined", agentObject.getTitle()));
            }
        }

        recordingRequest.setAgentObject(agentObject);
        recordingRequest.getDeserializedAdditionalData().setAgentId(agentObject.getAgentId());

        recordingRequest.getDeserializedAdditionalData().setUsedRecordingConfiguration(RecordingConfigurationStructMapperV1.INSTANCE.recordingConfigurationV1ToRecordingConfiguration(recordingRequestModel.getRecordingConfiguration()));
        recordingRequest.getDeserializedAdditionalData().setUpdateChannelsWithPassword(recordingRequestModel.isUpdateChannelsWithPassword());
        recordingRequest.getDeserializedAdditionalData().setMessageProcessingLogIds(recordingRequestModel.getMessageProcessingLogIds());
        recordingRequest.setState(RecordingStatus.STARTED);
        // Confidentiality is inherited from the agent, not from the integration object.
        recordingRequest.setHasConfidentialData(agent.isHasConfidentialData());

        // The agent-component retrieving way forces FUTURE_MESSAGES and ignores the model's fetch
        // policy, historic lookup period and root message ids.
        if (ProMessagesRetrievingWay.AGENT_COMPONENT.equals(ProMessagesRetrievingWayResolver.resolve(agent, agentObject))) {
            recordingRequest.getDeserializedAdditionalData().setFetchPolicy(FetchPolicyType.FUTURE_MESSAGES);
        } else {
            recordingRequest.getDeserializedAdditionalData().setFetchPolicy(recordingRequestModel.getFetchPolicy());
            // Historic lookup period is copied only for HISTORIC_MESSAGES and root message ids
            // only for FETCH_CHOSEN_MESSAGE_GROUPS; other policies keep neither.
            if (FetchPolicyType.HISTORIC_MESSAGES.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())) {
                recordingRequest.getDeserializedAdditionalData().setHistoricLookupPeriod(recordingRequestModel.getHistoricLookupPeriod());
            } else if (FetchPolicyType.FETCH_CHOSEN_MESSAGE_GROUPS.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())) {
                recordingRequest.getDeserializedAdditionalData().setRootMessageIds(recordingRequestModel.getRootMessageIds());
            }
        }

        // PRO requests also record the retrieving way, the JMS integration flag and the
        // downloading way as they are on the agent at creation time.
        if (Platform.PRO.equals(agent.getPlatform())) {
            recordingRequest.getDeserializedAdditionalData().setProMessagesRetrievingWay(ProMessagesRetrievingWayResolver.resolve(agent, agentObject));
            recordingRequest.getDeserializedAdditionalData().setJmsIntegrationEnabled(agent.getDeserializedAdditionalData().isJmsIntegrationEnabled());
            recordingRequest.getDeserializedAdditionalData().setProMessagesDownloadingWay(agent.getDeserializedAdditionalData().getProMessagesDownloadingWay());
        }

        // The dual stack lookup period is stored only for receiver determination objects.
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(agentObject.getObjectType()))
            recordingRequest.getDeserializedAdditionalData().setDualStackHistoricLookupPeriod(recordingRequestModel.getDualStackHistoricLookupPeriod());

        recordingRequest.getDeserializedAdditionalData().setAgentObjectType(agentObject.getObjectType());
        // Serialized after the last additional-data setter; the test run and suite ids set below
        // are plain entity fields and need no second serialization.
        recordingRequest.serializeAdditionalData();

        // A model with both a test run id and a suite id gets only the test run id, and nothing is
        // added to usedTestingTemplateIds for it.
        if (recordingRequestModel.getTestRunId() != null) {
            recordingRequest.setTestRunId(recordingRequestModel.getTestRunId());
        } else if (recordingRequestModel.getTestingTemplateId() != null) {
            // Only suites loaded for the organization before this call qualify; a suite created
            // earlier in the same batch cannot be chosen by id.
            if (!idToTestingTemplateMap.containsKey(recordingRequestModel.getTestingTemplateId())) {
                throw new ApplicationException(String.format("Test suite with id '%s' wasn't found!", recordingRequestModel.getTestingTemplateId()));
            }
            recordingRequest.setTestingTemplateId(recordingRequestModel.getTestingTemplateId());
            usedTestingTemplateIds.add(recordingRequestModel.getTestingTemplateId());
        } else {
            TestingTemplate testingTemplate = createTestSuiteOrGetByTitle(
                    recordingRequestModel.getNewTestingTemplateTitle(),
                    titleToTestingTemplateMap,
                    titleToCreatedTestingTemplateMap,
                    organizationId,
                    userName,
                    scheduledTemplate,
                    batchMode
            );
            recordingRequest.setTestingTemplateId(testingTemplate.getId());
            usedTestingTemplateIds.add(testingTemplate.getId());
        }

        return recordingRequest;
    }

    /**
     * A title that belonged to an existing suite before this call is rejected; a title first
     * created during this call is reused. New suites are inserted immediately and registered in
     * the created map, which also feeds the later audit.
     */
    private TestingTemplate createTestSuiteOrGetByTitle(
            String testSuiteTitle,
            Map<String, TestingTemplate> titleToTestingTemplateMap,
            Map<String, TestingTemplate> titleToCreatedTestingTemplateMap,
            String organizationId,
            String userName,
            boolean scheduledTemplate,
            boolean batchMode
    ) {
        // The title map only holds suites loaded by attachTestSuites, so a title repeated within
        // the batch reaches the reuse branch instead of throwing.
        if (titleToTestingTemplateMap.containsKey(testSuiteTitle)) {
            throw new ApplicationException(String.format("Test suite with title '%s' already exists! Select it and try again.", testSuiteTitle));
        }

        TestingTemplate testingTemplate;
        if (titleToCreatedTestingTemplateMap.containsKey(testSuiteTitle)) {
            testingTemplate = titleToCreatedTestingTemplateMap.get(testSuiteTitle);
        } else {
            testingTemplate =
                    new TestingTemplate();
            testingTemplate.setOrganizationId(organizationId);
            testingTemplate.setTitle(testSuiteTitle);
            testingTemplate.setCreationDate(new Date());
            testingTemplate.setCreatedBy(userName);
            testingTemplate.setScheduled(scheduledTemplate);
            testingTemplateDao.insert(testingTemplate, batchMode);
            // Keyed by the title just set, so later models with the same new title get this same
            // instance.
            titleToCreatedTestingTemplateMap.put(testingTemplate.getTitle(), testingTemplate);
        }

        return testingTemplate;
    }

    /**
     * Fetches all models' objects in one search and runs initSenderScenarioIfNeeds on each before
     * collecting them by id.
     */
    private Map<String, IntegrationObject> getAgentObjectsForRecordingRequests(
            List<RecordingRequestModelV1> recordingRequestModels,
            String organizationId,
            boolean batchMode
    ) {
        return integrationObjectSearchService.searchByCriteria(
                        IntegrationObjectSearchCriteria.builder(organizationId)
                                .integrationObjectIds(
                                        recordingRequestModels
                                                .stream()
                                                .map(RecordingRequestModelV1::getAgentObjectId)
                                                .toList())
                                .initObjectData(true)
                                .initRecordingConfiguration(true)
                                .initTestConfiguration(true)
                                .build(),
                        batchMode)
                .stream()
                .peek(integrationObjectModelInitializationService::initSenderScenarioIfNeeds)
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
    }

    /**
     * Only agents on platforms available for creating and testing integration objects are
     * returned, so agents of other platforms are missing from the map.
     */
    private Map<String, Agent> getAgentsForRecordingRequests(
            Collection<IntegrationObject> integrationObjects,
            String organizationId,
            boolean batchMode
    ) {
        List<String> agentIds = integrationObjects
                .stream()
                .map(IntegrationObject::getAgentId)
                .collect(Collectors.toList());
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        agentSearchCriteria.setAgentIds(agentIds);
        return agentSearchService.searchByCriteria(agentSearchCriteria, batchMode)
                .stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
    }

    /**
     * Every request lands in its agent's start entry. A scenario update is added per object only
     * for PRO agents not limited to manual module and logging updates, with no test run, not dual
     * stack, fetch policy not FETCH_CHOSEN_MESSAGE_GROUPS and no update yet for that object, or
     * for API management agents with no test run.
     */
    private void createScenarioUpdateRequestsAndStartRecordingRequests(
            List<ScenarioUpdateRequest> scenarioUpdateRequests,
            List<StartRecordingRequestEntry> startRecordingRequests,
            List<RecordingRequest> recordingRequests,
            boolean activateChangelist,
            String organizationId) {
        Map<String, ScenarioUpdateRequest> integrationObjectIdToScenarioUpdateRequestMap = new HashMap<>();
        Map<Agent, List<RecordingRequest>> agentToRecordingRequestsMap = new HashMap<>();
        for (RecordingRequest recordingRequest : recordingRequests) {
            Agent agent = recordingRequest.getAgentObject().getAgent();
            IntegrationObject integrationObject = recordingRequest.getAgentObject();


            // The containsKey condition means the first PRO request for an object decides that
            // object's update request; later requests for the same object add none.
            if (agent.getPlatform().equals(Platform.PRO) && !agent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()
                    && recordingRequest.getTestRunId() == null && !recordingRequest.isDualStackObject()
                    && !FetchPolicyType.FETCH_CHOSEN_MESSAGE_GROUPS.equals(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())
                    && !integrationObjectIdToScenarioUpdateRequestMap.containsKey(integrationObject.getId())) {
                ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
                ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObject);
                // A logging configuration update is chosen for the PI message log way when logging
                // configuration exists in the object's model or in a related wildcard sender
                // object; otherwise a module addition is chosen for the SAP log module or agent
                // component way, and any other way gets no update.
                if (proMessagesRetrievingWay.isPiMessageLog()
                && (proIntegrationObjectData.isLoggingConfigurationPresentedInModel()
                || integrationObjectService.isLoggingConfigurationPresentedInRelatedWildcardSenderIco(integrationObject, organizationId))) {
                    UpdateLoggingConfigurationRequest request = new UpdateLoggingConfigurationRequest();
                    request.setAgentId(integrationObject.getAgentId());
                    request.setIntegrationObjectId(integrationObject.getId());
                    request.setActivateChangeList(activateChangelist);
                    integrationObjectIdToScenarioUpdateRequestMap.put(integrationObject.getId(), request);
                } else if (proMessagesRetrievingWay.isSapLogModuleOrAgentComponent()) {
                    AddProModuleRequest request = new AddProModuleRequest();
                    request.setAgentId(integrationObject.getAgentId());
                    request.setIntegrationObjectId(integrationObject.getId());
                    // Whether the third-stage module is added follows this request's recording
                    // configuration.
                    request.setAdd3rdStageModule(recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecord3rdStageMessage());
                    request.setActivateChangeList(activateChangelist);
                    request.setUpdateChannelsWithPassword(recordingRequest.getDeserializedAdditionalData().isUpdateChannelsWithPassword());
                    integrationObjectIdToScenarioUpdateRequestMap.put(integrationObject.getId(), request);
                }
            } else if (agent.getPlatform().equals(Platform.API_MANAGEMENT) && recordingRequest.getTestRunId() == null) {
                AddApiProxyPoliciesRequest request = new AddApiProxyPoliciesRequest();
                request.setAgentId(integrationObject.getAgentId());
                request.setIntegrationObjectId(integrationObject.getId());
                integrationObjectIdToScenarioUpdateRequestMap.put(integrationObject.getId(), request);
            }
            // Agent serves as a HashMap key, so requests share one start entry exactly when their
            // agents are equal by equals and hashCode.
            if (!agentToRecordingRequestsMap.containsKey(agent)) {
                agentToRecordingRequestsMap.put(agent, new ArrayList<>());
            }
            agentToRecordingRequestsMap.get(agent).add(recordingRequest);
        }
        // Taken from HashMap values, so the order of the update requests is not defined.
        scenarioUpdateRequests.addAll(integrationObjectIdToScenarioUpdateRequestMap.values());
        for (Map.Entry<Agent, List<RecordingRequest>> entry : agentToRecordingRequestsMap.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // Each item starts with its own request's object as the only object to record;
            // prepareIntegrationScenarios may later replace that list.
            StartRecordingRequestEntry startRecordingRequestEntry = new StartRecordingRequestEntry(entry.getKey());
            entry.getValue().forEach(pendingRecordingRequest -> {
                StartRecordingRequestEntryItem startRecordingRequestEntryItem = new StartRecordingRequestEntryItem(pendingRecordingRequest);
                startRecordingRequestEntryItem.getIntegrationObjectsToRecord().add(pendingRecordingRequest.getAgentObject());
                startRecordingRequestEntry.getStartRecordingRequestEntryItems().add(startRecordingRequestEntryItem);
            });
            startRecordingRequests.add(startRecordingRequestEntry);
        }
    }

    /**
     * Fills both maps from one search; suites sharing a title leave only the last one returned in
     * the title map.
     */
    private void attachTestSuites(Map<String, TestingTemplate> titleToTestSuiteMap, Map<String, TestingTemplate> idToTestSuiteMap, String organizationId, boolean batchMode) {
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        List<TestingTemplate> existedTestingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode);
        for (TestingTemplate testingTemplate : existedTestingTemplates) {
            idToTestSuiteMap.put(testingTemplate.getId(), testingTemplate);
            titleToTestSuiteMap.put(testingTemplate.getTitle(), testingTemplate);
        }
    }

    /**
     * Sends the update requests with a fresh requestId in the headers, then polls the Hazelcast
     * result map every five seconds until the result is finished or ten minutes have passed. On
     * finish it prunes the start list in place and redirects items onto primary objects; it throws
     * on timeout or when the result has an error message.
     */
    private void prepareIntegrationScenarios(
            List<ScenarioUpdateRequest> scenarioUpdateRequests,
            List<StartRecordingRequestEntry> startRecordingRequests,
            String organizationId,
            boolean batchMode
    ) {
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", organizationId);
        headers.put("executedBy", userSearchService.retrieveCurrentUserTechnicalId(batchMode));
        headers.put("manualRequest", false);
        headers.put("batchMode", batchMode);

        ScenarioPreparationRequest scenarioPreparationRequest = new ScenarioPreparationRequest();
        scenarioPreparationRequest.setRequests(scenarioUpdateRequests);
        producerTemplate.sendBodyAndHeaders(
                "direct:integrationScenarioPreparationRoute",
                ExchangePattern.InOut,
                scenarioPreparationRequest,
                headers
        );

        // At five seconds per poll and a ten-minute limit the loop checks the map about 120 times
        // (600000 / 5000) before giving up.
        long startTime = System.currentTimeMillis();
        long timeout = 10 * 60 * 1000L; // 10 minutes
        boolean scenariosUpdateIsFinished = false;
        ScenarioPreparationResult scenarioPreparationResult = null;
        while (
                !scenariosUpdateIsFinished &&
                        System.currentTimeMillis() - startTime < timeout
        ) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored and polling continues rather than aborting.
                Thread.currentThread().interrupt();
                log.warn("Interrupted exception occurred while waiting for scenarios update result: " + ex.getMessage(), ex);
            }
            // Results are keyed by the requestId placed in the headers, which ties this poll to
            // the request sent above.
            IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
            ScenarioPreparationResult resultEntry = scenarioPreparationResultMap.get(requestId);
            scenarioPreparationResult = resultEntry;
            if (resultEntry.isFinished()) {
                scenariosUpdateIsFinished = true;
                // Keeps only items whose first object to record was updated successfully or is a
                // receiver determination object, and drops entries left with no items; an entry
                // with updated object A and failed object B keeps only A.
                CollectionUtils.filter(startRecordingRequests, startRecordingRequestEntry -> {
                    CollectionUtils.filter(startRecordingRequestEntry.getStartRecordingRequestEntryItems(), startRecordingRequestEntryItem -> {
                        IntegrationObject integrationObjectToRecord = startRecordingRequestEntryItem.getIntegrationObjectsToRecord().get(0);
                        return resultEntry.getSuccessfullyUpdatedIntegrationObjectIds().contains(integrationObjectToRecord.getId()) || IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObjectToRecord.getObjectType());
                    });
                    return !startRecordingRequestEntry.getStartRecordingRequestEntryItems().isEmpty();
                });
                // Inverts the result items: for each additional object, the list of primary
                // objects whose update request named it, so primaries P1 and P2 both listing X
                // give X mapped to [P1, P2].
                Map<String, List<IntegrationObject>> additionalIntegrationObjectToPrimaryIntegrationObjectsMap = new HashMap<>();
                resultEntry.getResultItems().forEach(scenarioUpdateResultItem -> {
                    if (CollectionUtils.isEmpty(scenarioUpdateResultItem.getRequestEntry().getAdditionalIntegrationObjects())) {
                        return;
                    }
                    scenarioUpdateResultItem.getRequestEntry().getAdditionalIntegrationObjects().forEach(additionalIntegrationObject -> {
                        if (!additionalIntegrationObjectToPrimaryIntegrationObjectsMap.containsKey(additionalIntegrationObject.getId())) {
                            additionalIntegrationObjectToPrimaryIntegrationObjectsMap.put(additionalIntegrationObject.getId(), new LinkedList<>());
                        }
                        additionalIntegrationObjectToPrimaryIntegrationObjectsMap.get(additionalIntegrationObject.getId()).add(scenarioUpdateResultItem.getRequestEntry().getIntegrationObject());
                    });
                });
                // An item whose object appears as an additional object is switched to record its
                // primary objects instead; receiver determination items are never switched.
                startRecordingRequests.forEach(startRecordingRequestEntry -> startRecordingRequestEntry.getStartRecordingRequestEntryItems().forEach(startRecordingRequestEntryItem -> {
                    IntegrationObject currentLinkedIntegrationObject = startRecordingRequestEntryItem.getIntegrationObjectsToRecord().get(0);
                    if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(currentLinkedIntegrationObject.getObjectType())) {
                        return;
                    }
                    if (additionalIntegrationObjectToPrimaryIntegrationObjectsMap.containsKey(currentLinkedIntegrationObject.getId())) {
                        startRecordingRequestEntryItem.getIntegrationObjectsToRecord().clear();
                        startRecordingRequestEntryItem.getIntegrationObjectsToRecord().addAll(additionalIntegrationObjectToPrimaryIntegrationObjectsMap.get(currentLinkedIntegrationObject.getId()));
                    }
                }));
            }
        }
        if (!scenariosUpdateIsFinished) {
            throw new ApplicationException("Recording request starting failed due to timeout. ScenarioUpdateRequest: {}.", requestId);
        }

        // The error message is checked only after a finished result, so pruning and redirecting
        // have already happened when this throws.
        if (StringUtils.isNotEmpty(scenarioPreparationResult.getErrorMessage())) {
            throw new ApplicationException(String.format("Test running failed due to scenarios update failure (scenarios update request id %s): %s", requestId, scenarioPreparationResult.getErrorMessage()));
        }
    }

    /**
     * One entry links every suite created in the call; the text is plural as soon as more than one
     * suite was created.
     */
    private void auditTestSuitesCreation(
            Collection<TestingTemplate> createdTestingTemplates,
            String userName,
            String organizationId
    ) {
        AuditEntry testingTemplateAuditEntry = AuditService.objectLifecycleAuditEntry(
                userName,
                EventName.CREATED,
                createdTestingTemplates.size() > 1 ? "Test Suites were created" : "Test Suite was created",
                organizationId
        );
        createdTestingTemplates.forEach(testingTemplate ->
                AuditService.addTestingTemplateLinkToAuditEntry(
                        testingTemplateAuditEntry,
                        testingTemplate
                )
        );
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateAuditEntry));
    }

    /**
     * Loads the requests' objects and their agents, wires them into the requests with fillAgent
     * and fillAgentObjects, and groups request ids by agent into one pair per agent. Agents are
     * searched with the same platform restriction used at creation.
     */
    private List<Pair<Agent, List<String>>> buildStopRecordingRequests(
            List<RecordingRequest> recordingRequests,
            String organizationId,
            boolean batchMode) {
        Set<String> integrationObjectIds = Utils.getValuesSet(recordingRequests, RecordingRequest::getAgentObjectId);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        Set<String> agentIds = Utils.getValuesSet(integrationObjects, IntegrationObject::getAgentId);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(agentIds));
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
        List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, batchMode);
        IntegrationObject.fillAgent(integrationObjects, agents);
        RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);
        // Agent as HashMap key groups requests whose agents are equal, so each agent yields
        // exactly one stop pair.
        Map<Agent, List<String>> agentToRecordingRequestIdsMap = new HashMap<>();
        for (RecordingRequest recordingRequest : recordingRequests) {
            if (!agentToRecordingRequestIdsMap.containsKey(recordingRequest.getAgentObject().getAgent())) {
                agentToRecordingRequestIdsMap.put(recordingRequest.getAgentObject().getAgent(), new ArrayList<>());
            }
            agentToRecordingRequestIdsMap.get(recordingRequest.getAgentObject().getAgent()).add(recordingRequest.getId());
        }
        List<Pair<Agent, List<String>>> stopRecordingRequests = new ArrayList<>();
        for (Map.Entry<Agent, List<String>> entry : agentToRecordingRequestIdsMap.entrySet())
            stopRecordingRequests.add(new ImmutablePair<>(entry.getKey(), entry.getValue()));
        return stopRecordingRequests;
    }

    /**
     * Compares the input topic patterns of the given event mesh object with those of every event
     * mesh object of the same agent that has a STARTED recording, using the DAO overloads without
     * batch mode. The given object is among the candidates, so an object with its own started
     * recording conflicts with itself whenever it has an input topic.
     */
    private void checkIfEventMeshRecordingHasUniqueInputTopic(IntegrationObject integrationObject, String organizationId) {
        IntegrationObjectSearchCriteria integrationCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationCriteria.setAgentId(integrationObject.getAgentId());
        integrationCriteria.setObjectType(IntegrationObjectType.EVENT_MESH);
        integrationCriteria.setInitObjectData(true);

        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(integrationCriteria);
        // No event mesh objects on the agent, or none of them recording, means there is nothing to
        // clash with.
        if (integrationObjects.isEmpty()) {
            return;
        }
        Set<String> integrationObjectIds = integrationObjects.stream()
                .map(AbstractEntity::getId)
                .collect(Collectors.toSet());

        RecordingRequestSearchCriteria recordingCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        recordingCriteria.setRecordingStatuses(Collections.singletonList(RecordingStatus.STARTED));

        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingCriteria);
        if (recordingRequests.isEmpty()) {
            return;
        }

        Map<String, IntegrationObject> integrationObjectMap = integrationObjects.stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        Set<String> newInputTopics = integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSubscriptionsMetadataForInput().stream()
                .map(SubscriptionMetadata::getTopicPattern)
                .collect(Collectors.toSet());

        Set<String> startedIntObjIds = recordingRequests.stream()
                .map(RecordingRequest::getAgentObjectId)
                .collect(Collectors.toSet());

        for (String intObjId : startedIntObjIds) {
            IntegrationObject existingIntegrationObject = integrationObjectMap.get(intObjId);
            if (existingIntegrationObject != null) {
                Set<String> existingInputTopics = existingIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSubscriptionsMetadataForInput().stream()
                        .map(SubscriptionMetadata::getTopicPattern)
                        .collect(Collectors.toSet());
                Set<String> commonTopics = new HashSet<>(newInputTopics);
                commonTopics.retainAll(existingInputTopics);

                if (!commonTopics.isEmpty()) {
                    String errorMsg = String.format("Input topic(s) %s are already configured in integration object %s. Please deactivate this recording and try again", commonTopics, existingIntegrationObject.getTitle());
                    throw new EventMeshException(errorMsg);
                }
            }
        }
    }
}
