/*
 * Works out which tracked objects must not be transported to a landscape. It removes each such
 * object from the caller's list in place and returns it paired with a human-readable reason. Three
 * passes share that one list in a fixed order: landscape denying rules, then transport
 * configurations, then, on CPI and API Management landscapes only, resources of iFlows or API
 * proxies denied by the first two passes. Because each pass removes what it denies, a later pass
 * never sees an object an earlier pass already rejected. Every DAO call receives the caller's
 * batchMode flag unchanged.
 */
package com.garravan.irt.devops.transport;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.TransportDenyingRules.CheckResult;
import com.garravan.irt.common.model.devops.TransportDenyingRules.CriteriaType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.transport.dto.DeniedTrackedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.enumeration.Platform.API_MANAGEMENT;
import static com.garravan.irt.common.model.enumeration.Platform.CPI;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.isPartnerDirectoryOrSecurityContentObject;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.isTpmObject;
import static java.lang.String.format;
import static java.util.Arrays.asList;
import static java.util.function.Function.identity;

@Slf4j
@Service
@AllArgsConstructor
public class DenyingRulesFilteringService {

    /**
     * Returned in place of any description whenever the rule text reported by the matching check
     * is blank.
     */
    private static final String DENIED_BY_UNRECOGNIZED_RULE = "Denied by unrecognized rule";
    private static final String REASON_MATCHES_DENY_RULE = "Matches deny rule";
    private static final String REASON_DOES_NOT_MATCH_ALLOW_RULE = "Doesn't match allow rule";
    private static final String REASON_OBJECT_EXISTS_ON_TARGET_LANDSCAPE
        = "Object exists on target landscape and matches deny rule";

    private final LandscapeDao landscapeDao;

    private final TransportConfigurationDao transportConfigurationDao;

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    /**
     * Loads the landscape by id within the organization, then delegates to the landscape overload
     * below. The caller's list is shrunk by every object that gets denied.
     */
    public List<DeniedTrackedObject> filterTrackedObjectsThatAreDeniedForTransport(
        List<TrackedObject> trackedObjectsToFilter,
        Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
        String landscapeId,
        String organizationId,
        boolean batchMode
    ) {
        return filterTrackedObjectsThatAreDeniedForTransport(
            trackedObjectsToFilter,
            trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
            landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode),
            batchMode
        );
    }

    /**
     * The list must support removal through its iterator, because every pass deletes denied
     * objects from it. The returned list is the rule-pass result extended by the later passes, so
     * its order follows the order of the passes.
     */
    public List<DeniedTrackedObject> filterTrackedObjectsThatAreDeniedForTransport(
        List<TrackedObject> trackedObjectsToFilter,
        Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
        Landscape landscape,
        boolean batchMode
    ) {
        List<DeniedTrackedObject> filteredOutTrackedObjects = filterByTransportDenyingRules(
            trackedObjectsToFilter,
            trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
            landscape,
            batchMode
        );
        filteredOutTrackedObjects.addAll(filterByTransportConfigurations(trackedObjectsToFilter, landscape, batchMode));
        // The resource pass reads the denials gathered so far, so it must run after the other two
        // passes. On other platforms resources are not tied to their parent objects this way.
        if (asList(CPI, API_MANAGEMENT).contains(landscape.getPlatform())) {
            filteredOutTrackedObjects.addAll(filterResourcesOfAlreadyFilteredIFlowsOrApiProxies(trackedObjectsToFilter, filteredOutTrackedObjects));
        }

        return filteredOutTrackedObjects;
    }

    /**
     * Applies the landscape's denying rules to each object that is transportable and in scope.
     * Denied objects are removed from the input and returned with their reason.
     */
    protected List<DeniedTrackedObject> filterByTransportDenyingRules(
        List<TrackedObject> trackedObjectsToFilter,
        Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
        Landscape landscape,
        boolean batchMode
    ) {
        List<DeniedTrackedObject> filteredOutTrackedObjects = new ArrayList<>();
        ListIterator<TrackedObject> trackedObjectListIterator = trackedObjectsToFilter.listIterator();
        while (trackedObjectListIterator.hasNext()) {
            TrackedObject trackedObjectToCheck = trackedObjectListIterator.next();
            // Object types outside the transportable set are passed over, not denied, so they stay
            // in the list for the later passes.
            boolean objectIsNotAllowedForTransport =
                !TrackedObjectType.getAllowedForTransport().contains(trackedObjectToCheck.getObjectType());
            // A null or empty group-id set puts every object in scope. With the set {"g1"}, an
            // object in group "g2" is skipped and left in the list.
            boolean objectShouldNotBeCheckedDuringFiltering = CollectionUtils.isNotEmpty(trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering)
                && !trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering.contains(trackedObjectToCheck.getGroupId());
            if (objectIsNotAllowedForTransport || objectShouldNotBeCheckedDuringFiltering) {
                continue;
            }
            // Without denying rules on the landscape, this pass denies nothing, including the
            // global denial inside resolveDenialReason.
            Optional<TransportDenyingRules> transportDenyingRules = landscape.getDeserializedAdditionalData().getTransportDenyingRules();
            if (transportDenyingRules.isEmpty()) {
                continue;
            }

            Optional<String> denialReason = resolveDenialReason(trackedObjectToCheck, transportDenyingRules.get(), landscape, batchMode);
            if (denialReason.isPresent()) {
                filteredOutTrackedObjects.add(new DeniedTrackedObject(trackedObjectToCheck, denialReason.get()));
                // Removing through the iterator keeps the loop valid while the list shrinks under
                // it.
                trackedObjectListIterator.remove();
            }
        }

        return filteredOutTrackedObjects;
    }

    private List<DeniedTrackedObject> filterByTransportConfigurations(
        List<TrackedObject> trackedObjectsToFilter, Landscape landscape, boolean batchMode
    ) {
        // Both lookups are built once, from all remaining objects, before the loop. The first is
        // keyed by object id, the second by group id using the latest configuration per group.
        Map<String, TransportConfiguration> trackedObjectIdToTransportConfigurationMap =
            Utils.buildMapFromList(
                transportConfigurationDao.getTransportConfigurationsByLandscapeIdAndTrackedObjectIds(
                    landscape.getId(), Utils.getValuesList(trackedObjectsToFilter, AbstractEntity::getId), batchMode
                ),
                TransportConfiguration::getTrackedObjectId,
                identity()
            );
        Map<String, TransportConfiguration> trackedObjectGroupIdToTransportConfigurationMap =
            Utils.buildMapFromList(
                transportConfigurationDao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                    landscape.getId(), Utils.getValuesList(trackedObjectsToFilter, TrackedObject::getGroupId), batchMode
                ),
                TransportConfiguration::getTrackedObjectGroupId,
                identity()
            );
        List<DeniedTrackedObject> filteredTrackedObjects = new ArrayList<>();
        ListIterator<TrackedObject> trackedObjectListIterator = trackedObjectsToFilter.listIterator();
        while (trackedObjectListIterator.hasNext()) {
            TrackedObject trackedObjectToCheck = trackedObjectListIterator.next();
            TransportConfiguration transportConfigurationForCurrentTrackedObject = null;
            // A configuration for the exact object overrides the group's configuration. The group
            // map is only a fallback for objects that have no configuration of their own.
            if (trackedObjectIdToTransportConfigurationMap.containsKey(trackedObjectToCheck.getId())) {
                transportConfigurationForCurrentTrackedObject = trackedObjectIdToTransportConfigurationMap.get(trackedObjectToCheck.getId());
            } else if (trackedObjectGroupIdToTransportConfigurationMap.containsKey(trackedObjectToCheck.getGroupId())) {
                transportConfigurationForCurrentTrackedObject = trackedObjectGroupIdToTransportConfigurationMap.get(trackedObjectToCheck.getGroupId());
            }
            // An object with no configuration, or one whose configuration does not deny transport,
            // stays in the list.
            if (transportConfigurationForCurrentTrackedObject != null && transportConfigurationForCurrentTrackedObject.isTransportDenied()) {
                filteredTrackedObjects.add(new DeniedTrackedObject(trackedObjectToCheck, "Transport denied on Transport Configuration of this object"));
                trackedObjectListIterator.remove();
            }
        }
        return filteredTrackedObjects;
    }

    /**
     * The global check runs before the rules are evaluated. On a non-binary landscape, partner
     * directory, security content and TPM objects are therefore denied whatever the rules say. An
     * empty result means the object may be transported.
     */
    private Optional<String> resolveDenialReason(
        TrackedObject trackedObjectToCheck, TransportDenyingRules transportDenyingRules, Landscape landscape, boolean batchMode
    ) {
        if (checkIfDeniedGlobally(trackedObjectToCheck, landscape)) {
            return Optional.of(format(
                "Globally denied: object type %s is not transportable on a non-binary landscape",
                trackedObjectToCheck.getObjectType()
            ));
        }
        CheckResult checkResult = transportDenyingRules.checkIfObjectMatches(trackedObjectToCheck);
        CriteriaType criteriaType = checkResult.getCriteriaType();
        // A COMMON match denies without further checks.
        if (CriteriaType.COMMON.equals(criteriaType)) {
            return Optional.of(buildDenialReason(REASON_MATCHES_DENY_RULE, checkResult.getMatchedRule()));
        } else if (CriteriaType.ALLOW_IF_MATCHES.equals(criteriaType) && !checkResult.isMatches()) {
            return Optional.of(buildDenialReason(REASON_DOES_NOT_MATCH_ALLOW_RULE, checkResult.getMatchedRule()));
        } else if (CriteriaType.DENY_IF_OBJECT_EXISTS.equals(criteriaType)) {
            if (doesObjectExistsOnTargetLandscape(landscape, batchMode, trackedObjectToCheck)) {
                return Optional.of(buildDenialReason(REASON_OBJECT_EXISTS_ON_TARGET_LANDSCAPE, checkResult.getMatchedRule()));
            }
        }
        return Optional.empty();
    }

    /**
     * A blank rule drops the description and returns the generic text. For "[x]" the result is
     * "Matches deny rule: [x]", and for "x" it is "Matches deny rule [x]", so brackets are added
     * only when missing.
     */
    private String buildDenialReason(String description, String matchedRule) {
        if (StringUtils.isBlank(matchedRule)) {
            return DENIED_BY_UNRECOGNIZED_RULE;
        } else if (matchedRule.startsWith("[")) {
            return format("%s: %s", description, matchedRule);
        } else {
            return format("%s [%s]", description, matchedRule);
        }
    }

    /**
     * Binary landscapes are exempt from this check. On all other landscapes the partner directory,
     * security content and TPM types are always denied.
     */
    private boolean checkIfDeniedGlobally(TrackedObject trackedObjectToCheck, Landscape landscape) {
        return !landscape.isBinary() && (
            isPartnerDirectoryOrSecurityContentObject(trackedObjectToCheck.getObjectType()) || isTpmObject(trackedObjectToCheck.getObjectType())
        );
    }

    /**
     * Needs at least one target landscape item and uses only the first one. The name mapping on
     * that item is checked first, and tracked objects are searched only when no mapping entry
     * exists.
     */
    protected boolean doesObjectExistsOnTargetLandscape(Landscape landscape, boolean batchMode, TrackedObject trackedObjectToCheck) {
        boolean objectExists = false;
        LandscapeItem targetLandscapeItem = landscape.getTargetLandscapeItems().get(0);
        TrackedObjectNameMapping objectNameMappingEntry = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            landscape.getOrganizationId(),
            targetLandscapeItem.getId(),
            trackedObjectToCheck.getObjectType(),
            trackedObjectToCheck.getName(),
            landscape.getSourceLandscapeItem().getId(),
            batchMode
        );
        // A found mapping decides the outcome alone. The object counts as existing only if the
        // related object is not deleted and the mapping has a group id, and no search runs even
        // when the mapping says the object does not exist.
        if (objectNameMappingEntry != null) {
            objectExists = !objectNameMappingEntry.isRelatedObjectDeleted()
                && objectNameMappingEntry.getTrackedObjectGroupId() != null;
        } else {
            // Searches the latest objects on the target item's agent by exact type and name. Any
            // hit counts as existing.
            List<TrackedObjectProjectionWithAllForeignKeys> targetObjectSearchResult =
                trackedObjectDao.searchTrackedObjectProjectionWithAllForeignKeysByCriteria(
                    TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                        .agentId(targetLandscapeItem.getAgentId())
                        .objectTypes(Collections.singletonList(trackedObjectToCheck.getObjectType()))
                        .objectNames(Collections.singletonList(trackedObjectToCheck.getName()))
                        .isLastObjects(true)
                        .build(),
                    batchMode
                );
            if (CollectionUtils.isNotEmpty(targetObjectSearchResult)) {
                objectExists = true;
            }
        }
        return objectExists;
    }

    private List<DeniedTrackedObject> filterResourcesOfAlreadyFilteredIFlowsOrApiProxies(
        List<TrackedObject> trackedObjectsToFilter, List<DeniedTrackedObject> alreadyFilteredTrackedObjects
    ) {
        // Collects the names of every iFlow and API proxy denied so far, whether by a rule or by a
        // transport configuration.
        Set<String> alreadyFilteredIFlowOrApiProxyNames = alreadyFilteredTrackedObjects.stream()
            .map(DeniedTrackedObject::trackedObject)
            .filter(trackedObject -> asList(
                TrackedObjectType.CPI_IFLOW,
                TrackedObjectType.API_PROXY
            ).contains(trackedObject.getObjectType())
            )
            .map(TrackedObject::getName)
            .collect(Collectors.toSet());
        List<DeniedTrackedObject> filteredResourceTrackedObjects = new ArrayList<>();
        ListIterator<TrackedObject> trackedObjectListIterator = trackedObjectsToFilter.listIterator();
        while (trackedObjectListIterator.hasNext()) {
            TrackedObject trackedObjectToCheck = trackedObjectListIterator.next();
            // Only CPI local resource types and API Management object types are checked. Every
            // other object is left as it is.
            if (TrackedObjectType.getCpiLocalResourceTypes().contains(trackedObjectToCheck.getObjectType())
                || TrackedObjectType.getApiManagementObjectTypes().contains(trackedObjectToCheck.getObjectType())) {
                String iFlowOrApiProxyName;
                // Configuration names use their own naming scheme, so the parent iFlow name is
                // extracted with a separate helper from the one used for other resources.
                if (trackedObjectToCheck.getObjectType().equals(TrackedObjectType.CPI_IFLOW_CONFIGURATION)) {
                    iFlowOrApiProxyName = TrackedObject.extractIFlowNameFromIFlowConfigurationName(trackedObjectToCheck.getName());
                } else {
                    iFlowOrApiProxyName = TrackedObject.extractIFlowOrApiProxyNameFromResourceName(trackedObjectToCheck.getName());
                }
                // Objects are matched by name alone, not by type. A resource whose extracted
                // parent name equals any denied iFlow or proxy name is denied.
                if (alreadyFilteredIFlowOrApiProxyNames.contains(iFlowOrApiProxyName)) {
                    filteredResourceTrackedObjects.add(
                        new DeniedTrackedObject(
                            trackedObjectToCheck,
                            format("Resource of denied iFlow / API Proxy: %s", iFlowOrApiProxyName)
                        )
                    );
                    // Removed here as well, so the caller's list ends up holding only the objects
                    // that passed all three passes.
                    trackedObjectListIterator.remove();
                }
            }
        }
        return filteredResourceTrackedObjects;
    }
}
