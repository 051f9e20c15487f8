/*
 * Finds which tracked objects are connected through CPI endpoints, and maps ProcessDirect sender
 * values to the iflows that own them. For linking, the endpoints of one object's latest version
 * are split by direction. Each set of inbound type-and-value pairs is then searched among the same
 * agent's outbound endpoints to find sources, and each outbound set among inbound endpoints to
 * find targets. Every match is resolved to the latest version of its owning object. The sender map
 * gathers an agent's inbound ProcessDirect endpoints and fetches the iflows of their groups in one
 * search. The batchMode flag is handed unchanged to each DAO call.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.cpiendpoint.CpiEndpointsLinkingData;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.CpiEndpointDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiEndpointService {

    private final CpiEndpointDao cpiEndpointDao;

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Resolves the group id to its latest version first, then links it with batch mode off.
     */
    public CpiEndpointsLinkingData findObjectsLinkedViaCpiEndpoints(String groupId, String organizationId) {
        log.debug("#findObjectsLinkedViaCpiEndpoints(String groupId, String organizationId): {}, {}", groupId, organizationId);
        boolean batchMode = false;
        TrackedObject latestVersion = trackedObjectSearchService.getLastVersionOfObjectByGroupId(groupId, organizationId);
        return findObjectsLinkedViaCpiEndpoints(latestVersion, organizationId, false);
    }

    public CpiEndpointsLinkingData findObjectsLinkedViaCpiEndpoints(TrackedObject latestVersion, String organizationId, boolean batchMode) {
        // Loads the endpoints attached to this object's group id, which supply the pairs used for
        // matching below.
        List<CpiEndpoint> cpiEndpoints = cpiEndpointDao.selectCpiEndpointsByTrackedObjectGroupIds(
            Collections.singletonList(latestVersion.getGroupId()),
            batchMode
        );

        // The filters compare against the enum constant, so an endpoint with a null or other
        // direction lands in neither list rather than throwing.
        List<CpiEndpoint.TypeAndValue> inboundEndpointTypeAndValueList = cpiEndpoints
            .stream()
            .filter(cpiEndpoint -> CpiEndpoint.Direction.INBOUND.equals(cpiEndpoint.getDirection()))
            .map(CpiEndpoint::toTypeAndValue)
            .collect(Collectors.toList());

        List<CpiEndpoint.TypeAndValue> outboundEndpointTypeAndValueList = cpiEndpoints
            .stream()
            .filter(cpiEndpoint -> CpiEndpoint.Direction.OUTBOUND.equals(cpiEndpoint.getDirection()))
            .map(CpiEndpoint::toTypeAndValue)
            .collect(Collectors.toList());

        CpiEndpointsLinkingData cpiEndpointsLinkingData = new CpiEndpointsLinkingData();

        // Asks for OUTBOUND endpoints of the same agent that carry one of this object's inbound
        // type-and-value pairs, so the hits are the senders feeding this object.
        List<CpiEndpoint> sourceEndpoints = cpiEndpointDao.selectCpiEndpoints(
            latestVersion.getAgentId(),
            CpiEndpoint.Direction.OUTBOUND,
            inboundEndpointTypeAndValueList,
            batchMode
        );

        // Mirror of the source query: INBOUND endpoints matching this object's outbound pairs are
        // the receivers it feeds.
        List<CpiEndpoint> targetEndpoints = cpiEndpointDao.selectCpiEndpoints(
            latestVersion.getAgentId(),
            CpiEndpoint.Direction.INBOUND,
            outboundEndpointTypeAndValueList,
            batchMode
        );

        for (CpiEndpoint cpiEndpoint : sourceEndpoints) {
            // One lookup per matched endpoint, so two endpoints of the same object give two
            // entries holding the same tracked object.
            TrackedObject trackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
                cpiEndpoint.getTrackedObjectGroupId(), organizationId
            );
            cpiEndpointsLinkingData.getSourceTrackedObjects().add(
                new CpiEndpointsLinkingData.TrackedObjectWithCpiEndpoint(trackedObject, cpiEndpoint)
            );
        }

        for (CpiEndpoint cpiEndpoint : targetEndpoints) {
            TrackedObject trackedObject = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
                cpiEndpoint.getTrackedObjectGroupId(), organizationId
            );
            cpiEndpointsLinkingData.getTargetTrackedObjects().add(
                new CpiEndpointsLinkingData.TrackedObjectWithCpiEndpoint(trackedObject, cpiEndpoint)
            );
        }
        return cpiEndpointsLinkingData;
    }

    /**
     * Keys each inbound ProcessDirect endpoint's value to the iflow that owns it, within one
     * agent.
     */
    public Map<String, TrackedObject> getProcessDirectSenderUrlToIflowMap(Agent agent, boolean batchMode) {
        log.debug("#getProcessDirectSenderUrlToIflowMap: agent = {}, batchMode = {}", agent, batchMode);

        List<CpiEndpoint> cpiEndpoints = cpiEndpointDao.selectCpiEndpointsByAgentIdAndDirection(
            agent.getId(),
            CpiEndpoint.Direction.INBOUND,
            batchMode
        )
            .stream()
            .filter(cpiEndpoint -> "ProcessDirect".equals(cpiEndpoint.getType()))
            .toList();

        // Group ids are collected into a set, so several endpoints of one iflow add only one id to
        // the search.
        Set<String> groupIds = Utils.getValuesSet(cpiEndpoints, CpiEndpoint::getTrackedObjectGroupId);
        // Limits the search to CPI_IFLOW objects of this agent in their alive actual version, so
        // groups whose current version does not qualify are absent from the result.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .groupIds(new ArrayList<>(groupIds))
            .objectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW))
            .useAliveActualVersion()
            .build();
        List<TrackedObject> iflows = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        Map<String, TrackedObject> groupIdToIflowTrackedObject = Utils.buildIdToObjectMap(iflows, TrackedObject::getGroupId);

        Map<String, TrackedObject> senderUrlToIflow = new HashMap<>();
        for (CpiEndpoint cpiEndpoint : cpiEndpoints) {
            TrackedObject iflowTrackedObject = groupIdToIflowTrackedObject.get(cpiEndpoint.getTrackedObjectGroupId());
            // Endpoints whose group returned no iflow are skipped, so the map never holds null
            // values.
            if (iflowTrackedObject == null) {
                continue;
            }
            // If two endpoints share a value, the one later in the list overwrites the earlier
            // entry.
            senderUrlToIflow.put(cpiEndpoint.getValue(), iflowTrackedObject);
        }
        return senderUrlToIflow;
    }
}
