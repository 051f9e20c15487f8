/*
 * Loads one recording request for an organization and enriches it for display. It fetches the
 * request, then looks up its agent integration object with object data and recording configuration
 * initialized, then attaches inbound, outbound and remotely stored message counts. The single
 * request is wrapped in a one-element list so that the list-based static fill helpers on
 * RecordingRequest and the id-list count queries on the message DAO can be reused unchanged. Every
 * DAO call here runs with batch mode off.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class RecordingRequestSearchService {

    private final RecordingRequestDao recordingRequestDao;

    private final MessageDao messageDao;

    private final IntegrationObjectSearchService integrationObjectSearchService;

    public RecordingRequest getRecordingRequestByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getRecordingRequestByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);

        //search
        boolean batchMode = false;
        RecordingRequest recordingRequest = recordingRequestDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        // The same object is both in this list and returned, so the fill calls below mutate the
        // returned request in place.
        List<RecordingRequest> recordingRequests = Collections.singletonList(recordingRequest);

        //agent object
        String integrationObjectId = recordingRequest.getAgentObjectId();
        // The criteria are scoped to the same organization and restricted to the request's single
        // agent object id.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);
        // Attaches the found integration objects to the request in the list, which is the request
        // returned at the end.
        RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);

        // Produces a one-element id list, and each of the three count queries below takes it and
        // hands its result to the matching fill helper.
        List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, RecordingRequest::getId);
        RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(recordingRequestIds, batchMode));
        RecordingRequest.fillOutboundCount(recordingRequests, messageDao.selectOutboundCountByRecordingRequestIds(recordingRequestIds, batchMode));
        RecordingRequest.fillAllPayloadsLoaded(recordingRequests, messageDao.selectStoredRemotelyCountByRecordingRequestIds(recordingRequestIds, batchMode));
        return recordingRequest;
    }

}
