/*
 * Holds the target endpoint properties of an API proxy transport, each a parameter with a value
 * per landscape item, and copies those values from another configuration of the same type.
 * copyLandscapeItemsConfiguration first checks the source's type. It then matches properties by
 * parameter key and overwrites the target values for the source item and for each requested item.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Transport configuration of an API proxy: the target endpoint properties per landscape item.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class ApiProxyTransportConfigurationData implements TransportConfigurationData, Serializable {

    private List<TransportConfigurationParameterData> targetEndPointProperties = new ArrayList<>();

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.API_PROXY_TRANSPORT_CONFIGURATION_DATA;
    }

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        // Returns a copy of the list, so adding to or removing from it does not change this
        // configuration, though the parameter objects themselves are shared.
        return new ArrayList<>(targetEndPointProperties);
    }

    @Override
    public boolean supportsCopyingOfLandscapeItemsConfiguration() {
        return true;
    }

    /**
     * Copies the values of the source item and of the given items for every target endpoint
     * property that also exists, by parameter key, in the source configuration. Properties
     * without a counterpart are left unchanged; nothing is ever skipped, so the result is empty.
     */
    @Override
    public Set<String> copyLandscapeItemsConfiguration(
        TransportConfigurationData genericSourceTransportConfigurationData,
        Set<String> landscapeItemIds,
        String sourceLandscapeItemId
    ) {
        // A type mismatch throws IllegalArgumentException, and a null source throws
        // NullPointerException here; the check guards the cast below.
        if (!genericSourceTransportConfigurationData.getType().equals(getType())) {
            throw new IllegalArgumentException(String.format(
                "Wrong type of argument: %s, expected: %s",
                genericSourceTransportConfigurationData.getType(),
                getType()
            ));
        }
        Set<String> skippedParameters = new HashSet<>();
        // An empty or null set of item ids returns at once, before even the source item's value is
        // copied.
        if (CollectionUtils.isEmpty(landscapeItemIds)) {
            return skippedParameters;
        }
        // The source properties are mapped once, so each target property is looked up by its key
        // instead of searched for.
        Map<String, TransportConfigurationParameterData> sourceParameters = TransportConfigurationParameterData.buildMapFromList(
            ((ApiProxyTransportConfigurationData) genericSourceTransportConfigurationData).getTargetEndPointProperties()
        );
        for (TransportConfigurationParameterData targetParameter : targetEndPointProperties) {
            TransportConfigurationParameterData sourceParameter = sourceParameters.get(
                targetParameter.getTransportConfigurationParameterMetadata().getParameterKey()
            );
            if (sourceParameter == null) {
                continue;
            }
            // Values are overwritten, not merged: when the source has no value for an item, get
            // returns null and null is put for that item. For example, items {L2, L3} with source
            // item L1 set target property a's values for L1, L2 and L3 to source a's values for
            // L1, L2 and L3.
            targetParameter.getLandscapeItemIdToValue().put(
                sourceLandscapeItemId,
                sourceParameter.getLandscapeItemIdToValue().get(sourceLandscapeItemId)
            );
            for (String landscapeItemId : landscapeItemIds) {
                targetParameter.getLandscapeItemIdToValue().put(
                    landscapeItemId,
                    sourceParameter.getLandscapeItemIdToValue().get(landscapeItemId)
                );
            }
        }
        return skippedParameters;
    }
}
