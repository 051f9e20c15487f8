/*
 * Creates and removes Event Mesh integration objects for an organization's agent. Creation
 * validates the request and rejects a name already used by a non-deleted EVENT_MESH object of the
 * same agent. It then builds a CpiIntegrationObjectData plus an IntegrationObject that points at
 * it, inserts both in one transaction, and publishes an organization progress event. Deletion acts
 * only when recording requests exist for the object: it deletes the agent's recording queue
 * through EventMeshCrudService if the queue is present, then removes the matching route through
 * EventMeshCamelManager.
 */
package com.garravan.irt.testing.eventmesh.application;

import com.garravan.integration.cpi.entity.event_mesh.QueueMetadata;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.testing.eventmesh.infrastructure.EventMeshCamelManager;
import com.garravan.irt.testing.eventmesh.infrastructure.GarravanQueueNameConfig;
import com.garravan.irt.testing.eventmesh.infrastructure.dto.CreateEventMeshIntegrationObjectRequest;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
@Slf4j
public class EventMeshIntegrationService {

    private final GarravanQueueNameConfig garravanQueueNameConfig;
    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final EventMeshCrudService eventMeshCrudService;
    private final EventMeshCamelManager eventMeshCamelManager;
    private final AgentDao agentDao;
    private final RecordingRequestDao recordingRequestDao;
    private final OrganizationProgressNotifier organizationProgressNotifier;

    @Transactional
    public IntegrationObject createEventMeshIntegrationObject(CreateEventMeshIntegrationObjectRequest createEventMeshIntegrationObjectRequest,
                                                              String organizationId, String currentUserName) {

        log.debug("#createEventMeshIntegrationObject: eventMeshIntegrationRequest = {}, organizationId = {}, currentUserName = {}",
            createEventMeshIntegrationObjectRequest, organizationId, currentUserName);

        // Both inserts below run with batch mode off.
        boolean batchMode = false;

        // Validation runs before any lookup or insert, so a rejected request writes nothing.
        createEventMeshIntegrationObjectRequest.validate();
        String eventMeshIntegrationName = createEventMeshIntegrationObjectRequest.getName();

        // The duplicate check matches the non-deleted EVENT_MESH object with this technical name
        // for the same agent and organization; the request name becomes the technical name in
        // buildEventMeshIntegrationObject.
        IntegrationObject eventMeshIntegrationObject = getEventMeshIntegrationObject(
            eventMeshIntegrationName, createEventMeshIntegrationObjectRequest.getAgentId(), organizationId, false
        );
        if (eventMeshIntegrationObject != null) {
            throw new ApplicationException(String.format("Event mesh integration object with name '%s' already exists", eventMeshIntegrationName));
        }

        IntegrationObject eventMeshIntegrationForCreation = buildEventMeshIntegrationObject(
            createEventMeshIntegrationObjectRequest, currentUserName, organizationId
        );
        // The data row is inserted before the integration object that carries its id and hash.
        // Under @Transactional, an unchecked exception from the second insert rolls back the first
        // with Spring's default rules.
        cpiIntegrationObjectDataDao.insert(
            eventMeshIntegrationForCreation.getCpiIntegrationObjectData(), batchMode
        );

        integrationObjectDao.insert(eventMeshIntegrationForCreation, batchMode);

        // Published only after both inserts succeed; a duplicate or validation failure never
        // reaches this point.
        organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(organizationId, OrganizationProgressEventType.EVENT_MESH_INT_OBJECT_CREATED));

        return eventMeshIntegrationForCreation;
    }

    public void deleteGarravanEventMeshIntegration(IntegrationObject integrationObject,
                                                String agentId) {
        log.debug("#deleteGarravanEventMeshIntegration: integrationObject={}, agent={}", integrationObject, agentId);

        // The agent is loaded by id alone, with no organization check here.
        Agent agent = agentDao.getById(agentId);

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(integrationObject.getOrganizationId());
        recordingRequestSearchCriteria.setIntegrationObjectId(integrationObject.getId());
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria);

        // Without recording requests the method returns early, so neither the queue nor the route
        // is touched.
        if (CollectionUtils.isEmpty(recordingRequests)) {
            return;
        }

        // The queue name is derived only from agentId, so every integration object of the same
        // agent maps to the same recording queue.
        String queueName = garravanQueueNameConfig.createGarravanQueueNameForRecording(agentId);
        QueueMetadata queueMetadata = eventMeshCrudService.getQueueMetadata(queueName, agent);
        // The queue is deleted only when the lookup returns metadata; route removal below runs
        // whether or not a queue existed.
        if (Objects.nonNull(queueMetadata)) {
            eventMeshCrudService.deleteQueue(queueName, agent);
        }

        eventMeshCamelManager.removeGarravanRoute(queueName, agent);
    }

    private IntegrationObject buildEventMeshIntegrationObject(CreateEventMeshIntegrationObjectRequest createEventMeshIntegrationObjectRequest,
                                                              String createdBy, String organizationId) {
        log.debug("#buildEventMeshIntegrationObject: eventMeshIntegrationRequest = {}, createdBy = {}, organizationId = {}",
            createEventMeshIntegrationObjectRequest, createdBy, organizationId);

        // A single Date is used for creation, modification and last synchronization, so all three
        // hold the same instant.
        Date creationDate = new Date();

        CpiIntegrationObjectData eventMeshCpiIntegrationObjectData = new CpiIntegrationObjectData();
        // The request name serves as both technical and displayed name; the duplicate check
        // searches by the technical one.
        eventMeshCpiIntegrationObjectData.setTechnicalName(createEventMeshIntegrationObjectRequest.getName());
        eventMeshCpiIntegrationObjectData.setDisplayedName(createEventMeshIntegrationObjectRequest.getName());
        // A random UUID with dashes removed gives a 32-character hex external id.
        eventMeshCpiIntegrationObjectData.setExternalId(UUID.randomUUID().toString().replace("-", ""));
        eventMeshCpiIntegrationObjectData.setCreationDate(creationDate);
        eventMeshCpiIntegrationObjectData.setCreatedBy(createdBy);
        eventMeshCpiIntegrationObjectData.setModificationDate(creationDate);
        eventMeshCpiIntegrationObjectData.setModifiedBy(createdBy);
        // The subscription lists and the correlation flag are set on the deserialized form, then
        // serializeAdditionalData is called. Calling it before these setters would leave them out
        // of the stored form.
        eventMeshCpiIntegrationObjectData.getDeserializedAdditionalData()
            .setSubscriptionsMetadataForInput(createEventMeshIntegrationObjectRequest.getSubscriptionsMetadataForInput());
        eventMeshCpiIntegrationObjectData.getDeserializedAdditionalData()
            .setSubscriptionsMetadataForOutput(createEventMeshIntegrationObjectRequest.getSubscriptionsMetadataForOutput());
        eventMeshCpiIntegrationObjectData.getDeserializedAdditionalData().setShouldUseMplCorrelationId(createEventMeshIntegrationObjectRequest.isShouldUseMplCorrelationId());
        eventMeshCpiIntegrationObjectData.serializeAdditionalData();


        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setAgentId(createEventMeshIntegrationObjectRequest.getAgentId());
        // Id and hash are copied from the data object as they stand at build time, before the data
        // row is inserted.
        integrationObject.setHcpObjectDataId(eventMeshCpiIntegrationObjectData.getId());
        integrationObject.setHash(eventMeshCpiIntegrationObjectData.getHash());
        integrationObject.setObjectType(IntegrationObjectType.EVENT_MESH);
        integrationObject.setLastSynchronizationDate(creationDate);
        integrationObject.setOrganizationId(organizationId);
        integrationObject.setTitle(eventMeshCpiIntegrationObjectData.getDisplayedName());
        integrationObject.setObjectData(eventMeshCpiIntegrationObjectData);

        return integrationObject;
    }

    /**
     * Callers treat a null result as "no matching object". The batchMode argument is forwarded
     * unchanged to the search service.
     */
    private IntegrationObject getEventMeshIntegrationObject(String eventMeshIntegrationName, String agentId, String organizationId, boolean batchMode) {
        log.debug(
            "#getEventMeshIntegrationObject: iflowChainTechnicalName = {}, agentId = {}, organizationId = {}, batchMode = {}",
            eventMeshIntegrationName, agentId, organizationId, batchMode
        );

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.EVENT_MESH);
        integrationObjectSearchCriteria.setTechnicalName(eventMeshIntegrationName);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        integrationObjectSearchCriteria.setDeleted(false);
        return integrationObjectSearchService.getSingleObjectByCriteria(integrationObjectSearchCriteria, true, batchMode);
    }
}
