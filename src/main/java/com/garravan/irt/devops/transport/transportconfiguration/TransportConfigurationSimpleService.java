/*
 * Read side of transport configurations, used by the saver, the batch update and the CSV export.
 * findTransportConfiguration holds the single lookup rule: the last configuration stored for the
 * tracked object itself, or otherwise, when allowed, the latest one of its object group on the
 * landscape. The public methods resolve the landscape and tracked object, apply that rule, and
 * optionally check target values and mask passwords in the returned data, which is changed in
 * place. The static helpers for password detection, masking and missing-value checks are also
 * called by the saver.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.response.GetStoredTransportConfigurationResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Reads transport configurations. The configuration of an object is the one saved for that
 * object version, or else the latest one saved for its object group on the landscape.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportConfigurationSimpleService {

    /**
     * Mask written over non-empty password values. The saver and the batch update treat a value
     * equal to it as unchanged and keep the stored one.
     */
    public static final String PASSWORD_STUB = "********";

    private final TransportDao transportDao;
    private final TransportConfigurationDao transportConfigurationDao;
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeSearchService landscapeSearchService;

    /**
     * The configuration that applies to the source object of the transport item on the
     * transport's landscape.
     */
    public GetStoredTransportConfigurationResponse getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
        String transportItemId,
        String organizationId,
        boolean replacePasswordsWithStub,
        boolean mergeWithRelatedTransportConfiguration
    ) {
        // Items are read scoped to the organization; null means no item with that id exists in it.
        TransportItem transportItem = transportDao.getTransportItemByIdAndOrganizationId(transportItemId, organizationId);
        if (transportItem == null) {
            throw new ApplicationException("Cannot find transport item " + transportItemId);
        }
        Transport transport = transportDao.getByIdAndOrganizationId(transportItem.getTransportId(), organizationId);
        // A copied item points to its source item. The configuration is looked up for the source's
        // tracked object, while the landscape comes from this item's own transport.
        TransportItem sourceTransportItem = transportItem.getSourceTransportItemId() != null
            ? transportDao.getTransportItemByIdAndOrganizationId(transportItem.getSourceTransportItemId(), organizationId)
            : transportItem;
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(transport.getLandscapeId(), organizationId);
        TrackedObject trackedObject = getTrackedObject(sourceTransportItem.getTrackedObjectId(), organizationId);

        // mergeWithRelatedTransportConfiguration decides whether the object group fallback is
        // used. With false, only a configuration stored for this exact object is returned.
        TransportConfiguration transportConfiguration = findTransportConfiguration(landscape.getId(), trackedObject, mergeWithRelatedTransportConfiguration)
            .orElse(null);
        // Masking changes the loaded configuration's data in place before it is wrapped in the
        // response.
        if (transportConfiguration != null && replacePasswordsWithStub) {
            replacePasswordsWithStub(transportConfiguration.getTransportConfigurationData());
        }
        return new GetStoredTransportConfigurationResponse(landscape, trackedObject, transportConfiguration);
    }

    public CurrentTransportConfiguration getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(GetCurrentTransportConfigurationRequest request) {
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(request.getLandscapeId(), request.getOrganizationId());
        TrackedObject trackedObject = getTrackedObject(request.getTrackedObjectId(), request.getOrganizationId());
        // A null type in the request skips this check. A mismatch fails instead of returning the
        // configuration of another kind of object.
        if (request.getTrackedObjectType() != null && request.getTrackedObjectType() != trackedObject.getObjectType()) {
            throw new ApplicationException(String.format("Tracked object %s is not of type %s", trackedObject.getName(), request.getTrackedObjectType()));
        }
        CurrentTransportConfiguration currentTransportConfiguration = new CurrentTransportConfiguration();
        currentTransportConfiguration.setLandscape(landscape);
        currentTransportConfiguration.setTrackedObject(trackedObject);
        // When nothing is found, the id and data stay unset, and the steps below pass null data to
        // helpers that accept it.
        findTransportConfiguration(landscape.getId(), trackedObject, true).ifPresent(transportConfiguration -> {
            currentTransportConfiguration.setTransportConfigurationId(transportConfiguration.getId());
            currentTransportConfiguration.setTransportDenied(transportConfiguration.isTransportDenied());
            currentTransportConfiguration.setTransportConfigurationData(transportConfiguration.getTransportConfigurationData());
        });
        // Validation runs before masking, on real values. Masking keeps empty values empty, so the
        // errors would match either way.
        if (request.isCheckValidationErrors()) {
            currentTransportConfiguration.getValidationErrors().addAll(findMissingTargetValues(
                currentTransportConfiguration.getTransportConfigurationData(), landscape
            ));
        }
        if (request.isReplacePasswordsWithStub()) {
            replacePasswordsWithStub(currentTransportConfiguration.getTransportConfigurationData());
        }
        return currentTransportConfiguration;
    }

    /**
     * Configurations of the given objects on the landscape (object version first, then group).
     */
    public Map<String, Optional<TransportConfiguration>> getTransportConfigurations(String landscapeId, List<TrackedObject> trackedObjects) {
        // Keyed by tracked object id. An object without any configuration maps to an empty
        // Optional, and each object costs up to two DAO calls.
        Map<String, Optional<TransportConfiguration>> result = new java.util.HashMap<>();
        for (TrackedObject trackedObject : trackedObjects) {
            result.put(trackedObject.getId(), findTransportConfiguration(landscapeId, trackedObject, true));
        }
        return result;
    }

    /**
     * Example: an object with no rows of its own, in group G, with lookupByGroup true returns G's
     * latest configuration on the landscape. With lookupByGroup false, or no group, it returns
     * empty.
     */
    Optional<TransportConfiguration> findTransportConfiguration(String landscapeId, TrackedObject trackedObject, boolean lookupByGroup) {
        List<TransportConfiguration> byObject = transportConfigurationDao.getTransportConfigurationsByLandscapeIdAndTrackedObjectIds(
            landscapeId, Collections.singletonList(trackedObject.getId()), false
        );
        if (!byObject.isEmpty()) {
            // When the object has rows of its own, the last one in the DAO's list wins and the
            // group is never consulted.
            return Optional.of(byObject.getLast());
        }
        if (!lookupByGroup || trackedObject.getGroupId() == null) {
            return Optional.empty();
        }
        return transportConfigurationDao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
            landscapeId, Collections.singletonList(trackedObject.getGroupId()), false
        ).stream().findFirst();
    }

    /**
     * Resolves the id within the organization and throws ApplicationException when nothing
     * matches, so callers never get null.
     */
    TrackedObject getTrackedObject(String trackedObjectId, String organizationId) {
        return trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId).trackedObjectIds(Collections.singletonList(trackedObjectId)).build()
            )
            .stream()
            .findFirst()
            .orElseThrow(() -> new ApplicationException("Cannot find tracked object " + trackedObjectId));
    }

    static boolean isPasswordParameter(TransportConfigurationParameterData parameter) {
        // CPI iFlow parameters are judged by data type and all other parameters by name, both
        // case-insensitively; for example, a non-CPI parameter named 'ProxyPassword' counts. Null
        // metadata means the parameter is not a password.
        if (parameter.getTransportConfigurationParameterMetadata() instanceof CpiIflowTransportConfigurationParameterMetadata cpiMetadata) {
            return StringUtils.containsIgnoreCase(cpiMetadata.getDataType(), "password");
        }
        return parameter.getTransportConfigurationParameterMetadata() != null
            && StringUtils.containsIgnoreCase(parameter.getTransportConfigurationParameterMetadata().getParameterName(), "password");
    }

    static void replacePasswordsWithStub(TransportConfigurationData transportConfigurationData) {
        if (transportConfigurationData == null) {
            return;
        }
        for (TransportConfigurationParameterData parameter : transportConfigurationData.getAllParameters()) {
            if (isPasswordParameter(parameter)) {
                // Empty and null values stay as they are, so masked data still shows which
                // passwords are unset.
                parameter.getLandscapeItemIdToValue().replaceAll((landscapeItemId, value) -> StringUtils.isEmpty(value) ? value : PASSWORD_STUB);
            }
        }
    }

    /**
     * Parameters that neither inherit their value nor have one for a target landscape item.
     */
    static List<String> findMissingTargetValues(TransportConfigurationData transportConfigurationData, Landscape landscape) {
        if (transportConfigurationData == null) {
            return Collections.emptyList();
        }
        List<String> errors = new java.util.ArrayList<>();
        for (TransportConfigurationParameterData parameter : transportConfigurationData.getAllParameters()) {
            // Parameters without metadata, or that inherit from source or target, are skipped.
            // Every other parameter needs a non-empty value on each target landscape item.
            if (parameter.getTransportConfigurationParameterMetadata() == null
                || parameter.getTransportConfigurationParameterMetadata().isInheritFromSource()
                || parameter.getTransportConfigurationParameterMetadata().isInheritFromTarget()) {
                continue;
            }
            landscape.getTargetLandscapeItems().forEach(landscapeItem -> {
                // Example: a required parameter 'Host' with values '' and 'h1' on two target items
                // yields one message, naming 'Host' and the first item's system description. An
                // absent entry counts the same as ''.
                if (StringUtils.isEmpty(parameter.getLandscapeItemIdToValue().get(landscapeItem.getId()))) {
                    errors.add(String.format("Parameter %s has no value for %s",
                        parameter.getTransportConfigurationParameterMetadata().getParameterName(), landscapeItem.getSystemDescription()));
                }
            });
        }
        return errors;
    }
}
