/*
 * Collects the entities around one transport item on its way through a landscape: the transport,
 * its landscape, the source, previous and target landscape items, their transport items, tracked
 * objects and agents. init must run first. It loads the target transport item and works outward
 * from it, and every getter and findTargetTrackedObject reads the fields it set. The landscape's
 * item list is treated as an ordered chain of stages, with index 0 as the source and the previous
 * stage as the entry just before the target.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Lombok generates getters for all fields and a constructor for the four final collaborators only.
 * Every other field stays null until init runs.
 */
@Getter
@RequiredArgsConstructor
public class TransportEntitiesContext {

    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final AgentDao agentDao;

    private String organizationId;

    private Agent prevAgent;
    private Agent targetAgent;

    private Transport transport;

    private TransportItem sourceTransportItem;
    private TransportItem prevTransportItem;
    private TransportItem targetTransportItem;

    private Landscape landscape;
    private LandscapeItem sourceLandscapeItem;
    private LandscapeItem prevLandscapeItem;
    private LandscapeItem targetLandscapeItem;

    private TrackedObject sourceTrackedObject;
    private TrackedObject prevTrackedObject;

    /**
     * Fills the fields in dependency order, because each lookup uses an id taken from the entity
     * loaded before it. batchMode is passed unchanged to every DAO call. Throws
     * ApplicationException when the source tracked object can't be loaded.
     */
    public void init(String targetTransportItemId, String organizationId, boolean batchMode) {
        // A missing transport item is reported through this validator, whose exception factory is
        // IllegalArgumentException::new.
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, false, "");
        this.organizationId = organizationId;

        this.targetTransportItem = transportDao.getTransportItemByIdAndOrganizationId(targetTransportItemId, organizationId, batchMode);
        validator.requireObjectIsNotNull(targetTransportItem, "Transport item wasn't found by id " + targetTransportItemId);

        this.transport = transportDao.getByIdAndOrganizationId(this.targetTransportItem.getTransportId(), organizationId, batchMode);

        this.landscape = this.transport.getLandscape();

        List<LandscapeItem> landscapeItems = this.landscape.getLandscapeItems();
        // The first landscape item is always taken as the source stage.
        this.sourceLandscapeItem = landscapeItems.get(0);
        this.targetLandscapeItem = Utils.buildIdToObjectMap(landscapeItems, AbstractEntity::getId).get(this.targetTransportItem.getLandscapeItemId());
        // Precondition: the target landscape item is in the list and is not its first entry.
        // Otherwise the index is -1 or -2 and get throws. Example: items [A, B, C] with target C
        // gives index 2 - 1 = 1, so the previous item is B.
        this.prevLandscapeItem = landscapeItems.get(landscapeItems.indexOf(this.targetLandscapeItem) - 1);


        // Groups the transport's items by landscape item id, so the source stage's items can be
        // picked out directly.
        Map<String, List<TransportItem>> landscapeItemToTransportItemsMap = Utils.buildMultiValueMapFromList(
                transport.getTransportItems(),
                TransportItem::getLandscapeItemId,
                TransportItem::getSelf
        );

        // The source item is the one on the first landscape item whose id equals the target's
        // sourceTransportItemId.
        this.sourceTransportItem = defineSourceTransportItem(sourceLandscapeItem, targetTransportItem, landscapeItemToTransportItemsMap);
        this.sourceTrackedObject = trackedObjectDao.getById(this.sourceTransportItem.getTrackedObjectId(), batchMode);
        if (sourceTrackedObject == null) {
            throw new ApplicationException("Source tracked object is null so the objects can't be compared");
        }

        this.prevTrackedObject = definePrevTrackedObject(prevLandscapeItem, sourceTransportItem, transport, targetTransportItem, batchMode);

        // The loaded agents are attached to the landscape item objects themselves, which changes
        // the items held by the transport's landscape.
        this.prevAgent = agentDao.getById(prevLandscapeItem.getAgentId(), batchMode);
        this.prevLandscapeItem.setAgent(prevAgent);

        this.targetAgent = agentDao.getById(targetLandscapeItem.getAgentId(), batchMode);
        this.targetLandscapeItem.setAgent(targetAgent);
    }

    private TransportItem defineSourceTransportItem(LandscapeItem sourceLandscapeItem, TransportItem targetTransportItem, Map<String, List<TransportItem>> landscapeItemToTransportItemsMap) {
        List<TransportItem> sourceTransportItems = landscapeItemToTransportItemsMap.get(sourceLandscapeItem.getId());
        Map<String, TransportItem> sourceStringTransportItemsMap = Utils.buildIdToObjectMap(sourceTransportItems, AbstractEntity::getId);
        return sourceStringTransportItemsMap.get(targetTransportItem.getSourceTransportItemId());
    }

    private TrackedObject definePrevTrackedObject(LandscapeItem prevLandscapeItem, TransportItem sourceTransportItem, Transport transport, TransportItem targetTransportItem, boolean batchMode) {
        // Cleared so that a value left by an earlier init can't skip the fallback below.
        this.prevTransportItem = null;
        // find transport items of middle landscape item
        for (TransportItem transportItem : transport.getTransportItems()) {
            // The first item on the previous stage that shares the target's originating source
            // transport item is taken.
            if (
                    transportItem.getLandscapeItemId().equals(prevLandscapeItem.getId()) &&
                            transportItem.getSourceTransportItemId() != null &&
                            transportItem.getSourceTransportItemId().equals(targetTransportItem.getSourceTransportItemId())
            ) {
                prevTransportItem = transportItem;
                break;
            }
        }

        // When nothing on the previous stage matched, the source transport item is used instead,
        // so the previous tracked object is the source object loaded again.
        if (prevTransportItem == null) {
            this.prevTransportItem = sourceTransportItem;
        }

        return trackedObjectDao.getById(this.prevTransportItem.getTrackedObjectId(), batchMode);
    }

    /**
     * Needs init first, because it reads the source object, organization id and target agent. It
     * searches the alive actual versions on the target agent for the source object's type under
     * the given name. It returns null when nothing is found and throws ApplicationException on
     * more than one match.
     */
    public TrackedObject findTargetTrackedObject(String newCpiObjectId, boolean initPayload, boolean batchMode) {
        TrackedObject sourceTrackedObject = getSourceTrackedObject();
        TrackedObject targetTrackedObject = null;
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(getOrganizationId());
        trackedObjectSearchCriteria.useAliveActualVersion();
        trackedObjectSearchCriteria.setAgentId(getTargetAgent().getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(sourceTrackedObject.getObjectType()));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(newCpiObjectId));

        List<TrackedObject> targetTrackedObjectsResult = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        if (CollectionUtils.size(targetTrackedObjectsResult) > 1) {
            throw new ApplicationException(String.format("Unexpected error. Found %d latest versions of %s", CollectionUtils.size(targetTrackedObjectsResult), newCpiObjectId));
        }

        // if target tracked object is null it means that the object wasn't deployed into the target system yet
        if (CollectionUtils.size(targetTrackedObjectsResult) == 1) {
            targetTrackedObject = targetTrackedObjectsResult.get(0);
        }

        // initPayload is called even when no target object was found, in which case it receives
        // null.
        if (initPayload) {
            trackedObjectModelInitializationService.initPayload(targetTrackedObject, batchMode);
        }

        return targetTrackedObject;
    }
}
