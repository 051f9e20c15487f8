/*
 * Carries one synchronization from its request to its end: the constructor copies the request and
 * assigns a random id, callers register object types with addObjectTypes, and the checkIf helpers
 * classify the run by those registered types. isCoveredBy compares two runs' registries, forced
 * flags and filters to decide whether one run already does all the other asks for. The
 * finished-event headers are grouped by destination route so several requesters can be notified
 * when the run ends.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * State of one synchronization run, shared across the cluster in the Hazelcast map
 * "cttAgentSynchronizationResults" under its synchronizationResultId. It carries the request it
 * was started for, the per object type progress (keyed by the type title) and the lock statistics
 * kept by TrackedObjectsSynchronizationProcessManager (times in nanoseconds).
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class CttSynchronizationResult extends CttSynchronizationRequest {

    /**
     * Random UUID string set by the request constructor; the no-argument constructor leaves it
     * null.
     */
    private String synchronizationResultId;
    private CttSynchronizationStage stage;

    /**
     * Keyed by the type's title, so addObjectTypes and getObjectInfoByObjectType must both key by
     * getTitle.
     */
    private Map<String, CttSynchronizationResultItem> objectsInfo = new HashMap<>();
    private List<String> synchronizationWarnings = new ArrayList<>();

    /**
     * Finished-event headers per destination route; joined requests add theirs here so that every
     * requester is notified when this run ends.
     */
    private Map<String, List<Map<String, Object>>> destinationRouteIdToEventHeadersList = new HashMap<>();

    /**
     * Ids of partner directory and security content objects changed by this run; as sets they keep
     * a repeated id once.
     */
    private Set<String> modifiedPartnerDirectoryObjectIds = new HashSet<>();
    private Set<String> modifiedSecurityContentObjectIds = new HashSet<>();

    /**
     * Excluded from toString, as is linkedObjectsToSynchronize below.
     */
    @ToString.Exclude
    private List<TaggingRule> taggingRules = new ArrayList<>();

    /**
     * PI/PO: "id|swcId" keys of the repository objects already processed in this run, and the
     * linked repository objects still to be synchronized.
     */
    private Set<String> processedExternalObjectAndSwcIds = new HashSet<>();
    @ToString.Exclude
    private Set<ESRepositoryObject> linkedObjectsToSynchronize = new HashSet<>();

    /**
     * Lock statistics, all zero until set; the averages are separate fields and are not recomputed
     * here from the totals.
     */
    private long lockCount;
    private long lockOverhead;
    private long averageOverheadPerOneLock;
    private long maxWaitTimeForLock;
    private long totalTimeInSynchronizationBlock;
    private long averageTimeInSynchronizationBlock;
    private long maxTimeInSynchronizationBlock;

    /**
     * Starts the result of the given request under a new id. The request's finished-event headers
     * are registered for the route named by their DESTINATION header.
     */
    public CttSynchronizationResult(CttSynchronizationRequest cttSynchronizationRequest) {
        // A new UUID per result, so two results built from the same request still get different
        // ids.
        this.synchronizationResultId = UUID.randomUUID().toString();
        setAgentId(cttSynchronizationRequest.getAgentId());
        // Lists and maps are copied into new collections so later changes to the request do not
        // alter this result; the filter object is taken as is and stays shared with the request.
        setRegistryTypes(new ArrayList<>(cttSynchronizationRequest.getRegistryTypes()));
        setTrackedObjectsSynchronizationFilter(cttSynchronizationRequest.getTrackedObjectsSynchronizationFilter());
        setSynchronizationFinishedEventHeaders(new HashMap<>(cttSynchronizationRequest.getSynchronizationFinishedEventHeaders()));
        setSynchronizeTrackedObjectsForcibly(cttSynchronizationRequest.isSynchronizeTrackedObjectsForcibly());
        setRebuildLinksForcefully(cttSynchronizationRequest.isRebuildLinksForcefully());
        setDontJoinAnotherSynchronizationRequest(cttSynchronizationRequest.isDontJoinAnotherSynchronizationRequest());
        setDontUpdateCpiIFlowDistributionConfigurationAutomatically(cttSynchronizationRequest.isDontUpdateCpiIFlowDistributionConfigurationAutomatically());
        // Looked up by the enum constant's name; without that header
        // destinationRouteIdToEventHeadersList stays empty.
        Object destinationRouteId = getSynchronizationFinishedEventHeaders().get(SynchronizationFinishedEvent.EventHeader.DESTINATION.name());
        if (destinationRouteId != null) {
            List<Map<String, Object>> eventHeadersList = new ArrayList<>();
            // A copy of the headers, independent of synchronizationFinishedEventHeaders: e.g.
            // headers with DESTINATION set to routeA give the map entry routeA pointing to a
            // one-element list holding those headers.
            eventHeadersList.add(new HashMap<>(getSynchronizationFinishedEventHeaders()));
            // The route id's toString is the key, whatever type the header value has.
            destinationRouteIdToEventHeadersList.put(destinationRouteId.toString(), eventHeadersList);
        }
    }

    /**
     * Null for a type that addObjectTypes never registered.
     */
    public CttSynchronizationResultItem getObjectInfoByObjectType(TrackedObjectType objectType) {
        return objectsInfo.get(objectType.getTitle());
    }

    /**
     * True when the other synchronization already does everything this one asks for: all of its
     * registries, at least the same forced steps and a filter that includes this one (no filter
     * includes everything).
     */
    public boolean isCoveredBy(CttSynchronizationResult anotherCttSynchronizationResult) {
        // Checks run cheapest first; any failed condition returns false right away.
        if (anotherCttSynchronizationResult == null) {
            return false;
        }
        // containsAll ignores order and duplicates: a run over registries A and B covers a request
        // for A alone, but not the reverse.
        if (!anotherCttSynchronizationResult.getRegistryTypes().containsAll(getRegistryTypes())) {
            return false;
        }
        // A forced flag set here needs the same flag set on the other run; a forced run still
        // covers an unforced request.
        if (isSynchronizeTrackedObjectsForcibly() && !anotherCttSynchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
            return false;
        }
        if (isRebuildLinksForcefully() && !anotherCttSynchronizationResult.isRebuildLinksForcefully()) {
            return false;
        }
        TrackedObjectsSynchronizationFilter anotherFilter = anotherCttSynchronizationResult.getTrackedObjectsSynchronizationFilter();
        // No filter on the other run means it takes every object, whatever this request's filter
        // is.
        if (anotherFilter == null) {
            return true;
        }
        // When the other run is filtered, this request needs a filter too, since a null filter
        // here asks for everything; the filter's own isCoveredBy then decides.
        return getTrackedObjectsSynchronizationFilter() != null && getTrackedObjectsSynchronizationFilter().isCoveredBy(anotherFilter);
    }

    /**
     * Registers a progress item for each type that has none yet.
     */
    public static void addObjectTypes(CttSynchronizationResult cttSynchronizationResult, Collection<TrackedObjectType> objectTypes) {
        // computeIfAbsent keeps an existing item and its progress, so registering the same types
        // again leaves earlier progress intact.
        for (TrackedObjectType objectType : objectTypes) {
            cttSynchronizationResult.getObjectsInfo().computeIfAbsent(objectType.getTitle(), title -> {
                CttSynchronizationResultItem resultItem = new CttSynchronizationResultItem();
                resultItem.setObjectType(objectType);
                return resultItem;
            });
        }
    }

    /**
     * The Includes helpers use anyMatch and the Only helpers use allMatch over the same registered
     * types; this pair tests isTpmObject.
     */
    public static boolean checkIfSyncIncludesTmp(CttSynchronizationResult cttSynchronizationResult) {
        return anyObjectType(cttSynchronizationResult, TrackedObjectType::isTpmObject);
    }

    /**
     * Every registered type must pass isTpmObject, and an empty objectsInfo gives false.
     */
    public static boolean checkIfSyncIsOnlyTmp(CttSynchronizationResult cttSynchronizationResult) {
        return allObjectTypes(cttSynchronizationResult, TrackedObjectType::isTpmObject);
    }

    /**
     * Same any/all pair as above, using isPartnerDirectoryObject.
     */
    public static boolean checkIfSyncIncludesPD(CttSynchronizationResult cttSynchronizationResult) {
        return anyObjectType(cttSynchronizationResult, CttSynchronizationResult::isPartnerDirectoryObject);
    }

    public static boolean checkIfSyncIsOnlyPD(CttSynchronizationResult cttSynchronizationResult) {
        return allObjectTypes(cttSynchronizationResult, CttSynchronizationResult::isPartnerDirectoryObject);
    }

    /**
     * Same any/all pair, using isSecurityContentObject.
     */
    public static boolean checkIfSyncIncludesSecurityContent(CttSynchronizationResult cttSynchronizationResult) {
        return anyObjectType(cttSynchronizationResult, TrackedObjectType::isSecurityContentObject);
    }

    public static boolean checkIfSyncIsOnlySecurityContent(CttSynchronizationResult cttSynchronizationResult) {
        return allObjectTypes(cttSynchronizationResult, TrackedObjectType::isSecurityContentObject);
    }

    /**
     * The combined group minus security content: a security content type passes the first test but
     * fails the second, so it gives false.
     */
    private static boolean isPartnerDirectoryObject(TrackedObjectType objectType) {
        return TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType) && !TrackedObjectType.isSecurityContentObject(objectType);
    }

    private static boolean anyObjectType(CttSynchronizationResult cttSynchronizationResult, Predicate<TrackedObjectType> condition) {
        // Maps each item to its object type; an empty objectsInfo gives false, as anyMatch does on
        // an empty stream.
        return cttSynchronizationResult.getObjectsInfo().values().stream()
            .map(CttSynchronizationResultItem::getObjectType)
            .anyMatch(condition);
    }

    /**
     * False for a result without object types, so an empty run never counts as "only" one kind.
     */
    private static boolean allObjectTypes(CttSynchronizationResult cttSynchronizationResult, Predicate<TrackedObjectType> condition) {
        // The isEmpty check is needed because allMatch returns true on an empty stream.
        return !cttSynchronizationResult.getObjectsInfo().isEmpty()
            && cttSynchronizationResult.getObjectsInfo().values().stream()
                .map(CttSynchronizationResultItem::getObjectType)
                .allMatch(condition);
    }
}
