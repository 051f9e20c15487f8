/*
 * Adds a warning to transport items of the CPI_IFLOW type whose externalized parameters include
 * one with data type "custom:schedule". It looks only at source items and reads each item's
 * current configuration from a map the caller passes in, keyed by transport item id. Items that
 * are missing from that map, mapped to an empty Optional, or whose configuration yields no
 * parameter list are skipped. The static predicate does the metadata type check and the cast, so
 * the loop never casts metadata itself. Nothing is returned, so callers must read the items'
 * warning lists after this call.
 */
package com.garravan.irt.devops.transport.validation.cpi;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CpiExternalizedSchedulerConfigurationValidator {

    /**
     * Compared by exact, case-sensitive equality with the parameter metadata's data type, so a
     * value that differs in case or spacing is not matched.
     */
    static final String CUSTOM_SCHEDULE_DATA_TYPE = "custom:schedule";

    /**
     * Has one %s, filled with the matching parameter names joined by a comma and a space; for
     * example, names "Timer1" and "Timer2" give "[Timer1, Timer2]".
     */
    static final String WARNING_MESSAGE_TEMPLATE =
            "IFlow has an externalized parameter(s) [%s] of type 'custom:schedule'. " +
                    "Public API does not reliably support updating such parameters - not all serialized value formats " +
                    "are accepted by the endpoint, and configuration of the Basic schedule type is not supported at all " +
                    "(for example a value such as 'simple.repeat --tz=Etc/GMT' fails with HTTP 500 'Index 4 out of bounds " +
                    "for length 1'). Some combinations may transport successfully, while others will fail. Please verify " +
                    "the scheduler configuration on the target system after transport and update the configuration " +
                    "manually directly on the target object if needed.";

    public void validatePresenceOfExternalizedSchedulerConfiguration(
            Transport transport,
            Map<String, Optional<CurrentTransportConfiguration>> sourceTransportItemIdToTransportConfigurationMap
    ) {
        log.debug("#validatePresenceOfExternalizedSchedulerConfiguration: transport={}", transport.getName());

        // Each item gets at most one warning per call, listing all of its matching parameters, but
        // calling the method twice on the same transport appends a second copy.
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (!transportItem.isSourceTransportItem()
                    || !TrackedObjectType.CPI_IFLOW.equals(transportItem.getTrackedObject().getObjectType())) {
                continue;
            }

            Optional<CurrentTransportConfiguration> currentTransportConfigurationOpt =
                    sourceTransportItemIdToTransportConfigurationMap.get(transportItem.getId());

            // The null check is needed as well as isEmpty because Map.get returns null for an item
            // id that is not in the map.
            if (currentTransportConfigurationOpt == null || currentTransportConfigurationOpt.isEmpty()) {
                continue;
            }

            TransportConfigurationData transportConfigurationData = currentTransportConfigurationOpt.get().getTransportConfigurationData();
            List<TransportConfigurationParameterData> externalConfigurationParameters =
                    CpiIflowTransportConfigurationData.extractExternalConfigurationParameters(transportConfigurationData);

            if (externalConfigurationParameters == null) {
                continue;
            }

            // The predicate drops metadata that is null or of another metadata type instead of
            // throwing, so those parameters add no names.
            List<String> matchingParameterNames = externalConfigurationParameters.stream()
                    .map(TransportConfigurationParameterData::getTransportConfigurationParameterMetadata)
                    .filter(CpiExternalizedSchedulerConfigurationValidator::hasCustomScheduleDataType)
                    .map(TransportConfigurationParameterMetadata::getParameterName)
                    .toList();

            // When no parameter matches, the warning list is left untouched.
            if (!matchingParameterNames.isEmpty()) {
                transportItem.getDeserializedAdditionalData().getValidationWarnings().add(
                        String.format(WARNING_MESSAGE_TEMPLATE, String.join(", ", matchingParameterNames))
                );
            }
        }
    }

    private static boolean hasCustomScheduleDataType(TransportConfigurationParameterMetadata metadata) {
        // The type is checked before the cast, so the cast runs only on metadata that declares
        // itself CPI iflow parameter metadata.
        if (metadata == null
                || !TransportConfigurationParameterMetadataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
                .equals(metadata.getType())) {
            return false;
        }
        CpiIflowTransportConfigurationParameterMetadata cpiMetadata =
                (CpiIflowTransportConfigurationParameterMetadata) metadata;
        return CUSTOM_SCHEDULE_DATA_TYPE.equals(cpiMetadata.getDataType());
    }
}
