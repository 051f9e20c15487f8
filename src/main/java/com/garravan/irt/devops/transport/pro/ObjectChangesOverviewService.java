/*
 * Builds a TransportChangesOverviewResult with one ObjectChanges entry per source object, either
 * for a single object looked up by id or for every source object of a transport. Each entry
 * records the object's own version data and its change type against the previous version found
 * through previousVersionId. When requested, it also adds one TargetState per target landscape
 * item, with the change type against the latest object of the same name and type on that item's
 * agent. All lookups go through TrackedObjectDao.searchByCriteria with the caller's batchMode
 * passed through, and compare decides every change type.
 */
package com.garravan.irt.devops.transport.pro;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult.ChangeType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Overview of what a transport changes: each source object against its previous version and
 * against the latest object of the same name and type on the target systems of the landscape.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ObjectChangesOverviewService {

    private final TransportSearchService transportSearchService;
    private final LandscapeSearchService landscapeSearchService;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * The landscape is loaded first, then the source object; a source that cannot be found raises
     * ApplicationException. sourceTransportItemId is used only in the debug log. The target
     * comparison runs only when compareWithTargetIfPossible is set and the landscape is not null.
     */
    public TransportChangesOverviewResult prepareObjectChangesOverview(
        String landscapeId,
        String sourceTrackedObjectId,
        String sourceTransportItemId,
        String organizationId,
        boolean compareWithTargetIfPossible,
        boolean batchMode
    ) {
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId);
        TrackedObject sourceTrackedObject = findById(sourceTrackedObjectId, organizationId, batchMode);
        if (sourceTrackedObject == null) {
            throw new ApplicationException("Cannot find tracked object " + sourceTrackedObjectId);
        }
        log.debug("Changes overview of {} (transport item {})", sourceTrackedObject.getName(), sourceTransportItemId);
        TransportChangesOverviewResult result = new TransportChangesOverviewResult();
        result.setLandscapeId(landscapeId);
        result.getObjectChanges().add(buildObjectChanges(sourceTrackedObject, landscape, compareWithTargetIfPossible, organizationId, batchMode));
        return result;
    }

    /**
     * Unlike the single-object variant, this always requests the target comparison, although it
     * still needs the transport to have a landscape.
     */
    public TransportChangesOverviewResult prepareTransportObjectsChangesOverview(String transportTechnicalId, String organizationId, boolean batchMode) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportTechnicalId, organizationId);
        TransportChangesOverviewResult result = new TransportChangesOverviewResult();
        result.setTransportTechnicalId(transport.getTechnicalTransportId());
        result.setLandscapeId(transport.getLandscapeId());
        for (TrackedObject sourceTrackedObject : transport.getSourceTrackedObjects()) {
            result.getObjectChanges().add(buildObjectChanges(sourceTrackedObject, transport.getLandscape(), true, organizationId, batchMode));
        }
        return result;
    }

    private TransportChangesOverviewResult.ObjectChanges buildObjectChanges(
        TrackedObject sourceTrackedObject,
        Landscape landscape,
        boolean compareWithTarget,
        String organizationId,
        boolean batchMode
    ) {
        TransportChangesOverviewResult.ObjectChanges objectChanges = new TransportChangesOverviewResult.ObjectChanges();
        objectChanges.setTrackedObjectId(sourceTrackedObject.getId());
        objectChanges.setObjectName(sourceTrackedObject.getName());
        objectChanges.setObjectType(sourceTrackedObject.getObjectType());
        objectChanges.setVersion(sourceTrackedObject.getVersion());
        objectChanges.setLastChangeDate(sourceTrackedObject.getLastChangeDate());
        objectChanges.setChangedBy(sourceTrackedObject.getChangeBy());

        // A missing previousVersionId, or an id that no longer resolves, leaves previousVersion
        // null. The previous-version fields then stay unset, and the change type is NEW unless the
        // source itself is deleted.
        TrackedObject previousVersion = sourceTrackedObject.getPreviousVersionId() != null
            ? findById(sourceTrackedObject.getPreviousVersionId(), organizationId, batchMode)
            : null;
        if (previousVersion != null) {
            objectChanges.setPreviousVersion(previousVersion.getVersion());
            objectChanges.setPreviousVersionChangeDate(previousVersion.getLastChangeDate());
        }
        objectChanges.setChangeTypeAgainstPreviousVersion(compare(sourceTrackedObject, previousVersion));

        // Every target landscape item adds one TargetState, even when no matching object exists
        // there. Such a state has no target id or version, and its change type is NEW, or DELETED
        // for a deleted source.
        if (compareWithTarget && landscape != null) {
            for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
                TransportChangesOverviewResult.TargetState targetState = new TransportChangesOverviewResult.TargetState();
                targetState.setLandscapeItemId(targetLandscapeItem.getId());
                targetState.setSystemDescription(targetLandscapeItem.getSystemDescription());
                // Matches on agent, object type and exact name among the latest objects only; if
                // several match, the first one the DAO returns is used.
                TrackedObject targetTrackedObject = trackedObjectDao.searchByCriteria(
                        TrackedObjectSearchCriteria.builder(organizationId)
                            .agentId(targetLandscapeItem.getAgentId())
                            .isLastObjects(true)
                            .objectTypes(Collections.singletonList(sourceTrackedObject.getObjectType()))
                            .objectNames(Collections.singletonList(sourceTrackedObject.getName()))
                            .build(),
                        batchMode
                    )
                    .stream()
                    .findFirst()
                    .orElse(null);
                if (targetTrackedObject != null) {
                    targetState.setTargetTrackedObjectId(targetTrackedObject.getId());
                    targetState.setTargetVersion(targetTrackedObject.getVersion());
                    targetState.setTargetLastChangeDate(targetTrackedObject.getLastChangeDate());
                }
                targetState.setChangeTypeAgainstTarget(compare(sourceTrackedObject, targetTrackedObject));
                objectChanges.getTargetStates().add(targetState);
            }
        }
        return objectChanges;
    }

    /**
     * Same version and payload mean unchanged; a deleted source means deleted.
     */
    private static ChangeType compare(TrackedObject trackedObject, TrackedObject otherTrackedObject) {
        // The source's deleted flag is checked first, so a deleted source is DELETED even when the
        // other side is missing.
        if (trackedObject.isDeleted()) {
            return ChangeType.DELETED;
        }
        if (otherTrackedObject == null || otherTrackedObject.isDeleted()) {
            return ChangeType.NEW;
        }
        // Version equality needs both the version and the external version id to match, while
        // equal payload ids alone are enough. For example, versions 1.0 and 1.1 that share a
        // payload id count as UNCHANGED, and so do equal versions with different payload ids. Two
        // null payload ids also compare as equal.
        boolean sameVersion = Objects.equals(trackedObject.getVersion(), otherTrackedObject.getVersion())
            && Objects.equals(trackedObject.getExternalVersionId(), otherTrackedObject.getExternalVersionId());
        boolean samePayload = Objects.equals(trackedObject.getPayloadId(), otherTrackedObject.getPayloadId());
        return sameVersion || samePayload ? ChangeType.UNCHANGED : ChangeType.CHANGED;
    }

    /**
     * Returns the first match, or null when the id is unknown, so the caller decides what a
     * missing object means.
     */
    private TrackedObject findById(String trackedObjectId, String organizationId, boolean batchMode) {
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId).trackedObjectIds(Collections.singletonList(trackedObjectId)).build(),
            batchMode
        );
        return trackedObjects.isEmpty() ? null : trackedObjects.getFirst();
    }
}
