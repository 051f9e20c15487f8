/*
 * Stores a new transport configuration for a tracked object on a landscape, built from the data a
 * caller sends. saveTransportConfiguration first loads the landscape, the tracked object and the
 * configuration now in effect (object first, then its group). In that order it puts stored values
 * back where the caller sent the password stub, logs missing target values, and copies stored
 * values into landscape items left out of the update. Only then does it insert a fresh
 * configuration with a random id, so earlier rows are never changed here. The caller's
 * TransportConfigurationData is changed in place and becomes the saved data.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.service.LandscapeSearchService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Saves transport configurations of CPI, PI and API Management objects. Each save stores a new
 * configuration version for the object; values sent as the password stub keep the stored value.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportConfigurationServiceLocator {

    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    private final TransportConfigurationDao transportConfigurationDao;
    private final LandscapeSearchService landscapeSearchService;

    /**
     * Runs in one transaction, so the read of the previous configuration and the insert belong
     * together. The stub restore and the landscape item copy only take effect when a previous
     * configuration with data exists. validateConfiguration never blocks the save.
     */
    @Transactional
    public TransportConfiguration saveTransportConfiguration(
        String landscapeId,
        String trackedObjectId,
        TransportConfigurationData transportConfigurationData,
        Set<String> landscapeItemIdsToUpdate,
        boolean restorePasswordsReplacedWithStub,
        boolean validateConfiguration,
        String organizationId,
        String currentUserName
    ) {
        if (transportConfigurationData == null) {
            throw new ApplicationException("Transport configuration data must be set");
        }
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId);
        TrackedObject trackedObject = transportConfigurationSimpleService.getTrackedObject(trackedObjectId, organizationId);
        // Group lookup is on, so for an object without its own configuration the previous one may
        // be its group's latest. Its values then feed the stub restore and the copy below.
        TransportConfiguration previousTransportConfiguration = transportConfigurationSimpleService
            .findTransportConfiguration(landscapeId, trackedObject, true)
            .orElse(null);

        if (restorePasswordsReplacedWithStub && previousTransportConfiguration != null && previousTransportConfiguration.getTransportConfigurationData() != null) {
            Map<String, TransportConfigurationParameterData> previousParameters = TransportConfigurationParameterData.buildMapFromList(
                previousTransportConfiguration.getTransportConfigurationData().getAllParameters()
            );
            for (TransportConfigurationParameterData parameter : transportConfigurationData.getAllParameters()) {
                // Parameters are matched by parameter key. A parameter with no stored counterpart
                // keeps whatever was sent, including a stub.
                TransportConfigurationParameterData previousParameter = previousParameters.get(parameter.getTransportConfigurationParameterMetadata().getParameterKey());
                if (previousParameter == null) {
                    continue;
                }
                // Only values equal to PASSWORD_STUB are replaced, per landscape item. Example:
                // sent {A: stub, B: 'x'} with stored {A: 'secret'} gives {A: 'secret', B: 'x'}. If
                // the stored map has no entry for A, A becomes null.
                parameter.getLandscapeItemIdToValue().replaceAll((landscapeItemId, value) ->
                    TransportConfigurationSimpleService.PASSWORD_STUB.equals(value) ? previousParameter.getLandscapeItemIdToValue().get(landscapeItemId) : value
                );
            }
        }
        // Missing target values are only logged at info level; the configuration is saved either
        // way.
        if (validateConfiguration) {
            List<String> errors = TransportConfigurationSimpleService.findMissingTargetValues(transportConfigurationData, landscape);
            if (!errors.isEmpty()) {
                log.info("Transport configuration of {} on {} is saved with validation errors: {}", trackedObject.getName(), landscape.getName(), errors);
            }
        }
        // Copying needs a non-empty selection, stored previous data and data that supports it. An
        // empty or null selection means every landscape item takes the sent values.
        if (CollectionUtils.isNotEmpty(landscapeItemIdsToUpdate) && previousTransportConfiguration != null
            && previousTransportConfiguration.getTransportConfigurationData() != null
            && transportConfigurationData.supportsCopyingOfLandscapeItemsConfiguration()) {
            // values of landscape items that were not chosen stay as they were stored
            Set<String> notUpdatedLandscapeItemIds = new java.util.HashSet<>();
            // Example: landscape items A, B and C with a selection of {B} give {A, C}, whose
            // stored values are then kept. The source item id is passed separately and is null
            // when the landscape has no source item.
            landscape.getLandscapeItems().forEach(landscapeItem -> {
                if (!landscapeItemIdsToUpdate.contains(landscapeItem.getId())) {
                    notUpdatedLandscapeItemIds.add(landscapeItem.getId());
                }
            });
            transportConfigurationData.copyLandscapeItemsConfiguration(
                previousTransportConfiguration.getTransportConfigurationData(),
                notUpdatedLandscapeItemIds,
                landscape.getSourceLandscapeItem() != null ? landscape.getSourceLandscapeItem().getId() : null
            );
        }

        TransportConfiguration transportConfiguration = new TransportConfiguration();
        // A new random id on every call means each save adds a row instead of updating one.
        transportConfiguration.setId(UUID.randomUUID().toString());
        transportConfiguration.setOrganizationId(organizationId);
        transportConfiguration.setLandscapeId(landscapeId);
        transportConfiguration.setTrackedObjectId(trackedObjectId);
        transportConfiguration.setTrackedObjectGroupId(trackedObject.getGroupId());
        // The denied flag is not part of the sent data, so it is carried over from the previous
        // configuration. It is false when there was none.
        transportConfiguration.setTransportDenied(previousTransportConfiguration != null && previousTransportConfiguration.isTransportDenied());
        transportConfiguration.setCreationDate(new Date());
        transportConfiguration.setCreatedBy(currentUserName);
        transportConfiguration.setTransportConfigurationData(transportConfigurationData);
        transportConfigurationDao.insert(transportConfiguration);
        log.debug("Saved transport configuration of {} on {}", trackedObject.getName(), landscape.getName());
        return transportConfiguration;
    }
}
