/*
 * Batch update of stored transport configurations from rows parsed out of the CSV report. Rows are
 * grouped by tracked object, and each object's current configuration is loaded with real values.
 * Each row's landscape item values are compared with the stored ones, and differing values are
 * written into the loaded data and listed as changes. Outside preview mode, an object with at
 * least one change is saved as a new configuration through TransportConfigurationServiceLocator. A
 * problem with one object or row becomes an error message, and the loop moves on.
 */
package com.garravan.irt.devops.transport.transportconfiguration.batchupdate;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationServiceLocator;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto.BatchTransportConfigurationUpdateRequest;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto.BatchTransportConfigurationUpdateResult;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Applies the values of a transport configuration parameters report to the stored transport
 * configurations of the landscape. In preview mode the changes are only listed. Values sent as the
 * password stub are left unchanged.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BatchUpdateTransportConfigurationsService {

    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;

    public BatchTransportConfigurationUpdateResult updateTransportConfigurations(BatchTransportConfigurationUpdateRequest request) {
        BatchTransportConfigurationUpdateResult result = new BatchTransportConfigurationUpdateResult();
        result.setPreviewMode(request.isPreviewMode());

        // LinkedHashMap keeps objects in the order they first appear in the report. Rows of one
        // object are handled together even when the file interleaves them.
        Map<String, List<BatchTransportConfigurationUpdateRequest.ParameterRow>> trackedObjectIdToRows = request.getRows()
            .stream()
            .collect(Collectors.groupingBy(BatchTransportConfigurationUpdateRequest.ParameterRow::trackedObjectId, LinkedHashMap::new, Collectors.toList()));

        for (Map.Entry<String, List<BatchTransportConfigurationUpdateRequest.ParameterRow>> entry : trackedObjectIdToRows.entrySet()) {
            String trackedObjectId = entry.getKey();
            try {
                // Masking is off so the comparison sees stored password values. Stubbed report
                // cells are skipped below instead.
                CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                    GetCurrentTransportConfigurationRequest.builder()
                        .organizationId(request.getOrganizationId())
                        .landscapeId(request.getLandscapeId())
                        .trackedObjectId(trackedObjectId)
                        .replacePasswordsWithStub(false)
                        .build()
                );
                TrackedObject trackedObject = currentTransportConfiguration.getTrackedObject();
                TransportConfigurationData transportConfigurationData = currentTransportConfiguration.getTransportConfigurationData();
                // An object with no configuration of its own or of its group cannot be edited
                // here. All its rows are dropped with a single error.
                if (transportConfigurationData == null) {
                    result.getErrors().add(String.format("%s has no transport configuration on the landscape", trackedObject.getName()));
                    continue;
                }
                // Rows are matched to parameters by parameter key; the row's parameter name is
                // only used in messages.
                Map<String, TransportConfigurationParameterData> parameters = TransportConfigurationParameterData.buildMapFromList(transportConfigurationData.getAllParameters());
                boolean changed = false;
                for (BatchTransportConfigurationUpdateRequest.ParameterRow row : entry.getValue()) {
                    TransportConfigurationParameterData parameter = parameters.get(row.parameterKey());
                    if (parameter == null) {
                        result.getErrors().add(String.format("%s has no parameter %s", trackedObject.getName(), row.parameterName()));
                        continue;
                    }
                    for (Map.Entry<String, String> value : row.landscapeItemIdToValue().entrySet()) {
                        String newValue = value.getValue();
                        // A landscape item id absent from the stored map gives null, so a report
                        // value for it is added as a new entry.
                        String oldValue = parameter.getLandscapeItemIdToValue().get(value.getKey());
                        // Empty and null count as equal, so a blank cell never changes a missing
                        // value. Example: stored null with cell '' is skipped, and stored 'a' with
                        // cell '' is a change to ''. A cell equal to the stub is skipped whatever
                        // is stored.
                        if (TransportConfigurationSimpleService.PASSWORD_STUB.equals(newValue) || Objects.equals(emptyToNull(oldValue), emptyToNull(newValue))) {
                            continue;
                        }
                        result.getChanges().add(String.format("%s / %s [%s]: '%s' -> '%s'", trackedObject.getName(), row.parameterName(), value.getKey(), oldValue, newValue));
                        // The new value goes into the data returned by the simple service, and
                        // that same object is what gets saved below.
                        parameter.getLandscapeItemIdToValue().put(value.getKey(), newValue);
                        changed = true;
                    }
                }
                if (changed && !request.isPreviewMode()) {
                    // The empty set turns off copying of untouched landscape items, so every item
                    // keeps the values now in the loaded data. Validation errors are only logged.
                    TransportConfiguration saved = transportConfigurationServiceLocator.saveTransportConfiguration(
                        request.getLandscapeId(),
                        trackedObjectId,
                        transportConfigurationData,
                        new HashSet<>(),
                        true,
                        true,
                        request.getOrganizationId(),
                        request.getCurrentUserTechnicalId()
                    );
                    log.debug("Transport configuration {} saved by batch update", saved.getId());
                }
                // The count also grows in preview mode, so it tells how many configurations would
                // change.
                if (changed) {
                    result.setUpdatedTransportConfigurationsCount(result.getUpdatedTransportConfigurationsCount() + 1);
                }
            } catch (RuntimeException ex) {
                result.getErrors().add(String.format("Object %s: %s", trackedObjectId, ExceptionUtils.getMessage(ex)));
            }
        }
        return result;
    }

    /**
     * Maps null and '' to null so the two compare equal.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
