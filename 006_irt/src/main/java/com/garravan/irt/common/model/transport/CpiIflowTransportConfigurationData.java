/*
 * Transport configuration for a CPI iFlow, holding its external configuration parameters. Each
 * parameter keeps one value per landscape item id. copyLandscapeItemsConfiguration copies values
 * from a source configuration of the same type into this one. It matches parameters by parameter
 * key. It only copies a parameter when both sides have the same inherit-from-source flag, and it
 * returns the names of the parameters it skips.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.exception.ApplicationModelException;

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

@Setter
@Getter
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class CpiIflowTransportConfigurationData implements TransportConfigurationData, Serializable {

    private boolean transportDenied;

    private boolean usedForParticularVersion;

    private List<TransportConfigurationParameterData> externalConfigurationParameters;

    /**
     * Returns null when the argument is null or reports another type. Otherwise the type tag
     * guarantees the cast to this class succeeds, and the method returns that object's parameter
     * list.
     */
    public static List<TransportConfigurationParameterData> extractExternalConfigurationParameters(TransportConfigurationData transportConfigurationData) {
        if (transportConfigurationData == null) {
            return null;
        }
        if (!TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA.equals(transportConfigurationData.getType())) {
            return null;
        }
        return ((CpiIflowTransportConfigurationData) transportConfigurationData).getExternalConfigurationParameters();
    }

    @Override
    public TransportConfigurationDataType getType() {
        return TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA;
    }

    @Override
    public List<TransportConfigurationParameterData> getAllParameters() {
        // Returns a new list so callers can add or remove entries without touching this object's
        // list. The parameter objects in it are the same instances.
        return new ArrayList<>(externalConfigurationParameters);
    }

    @Override
    public boolean supportsCopyingOfLandscapeItemsConfiguration() {
        return true;
    }

    @Override
    public Set<String> copyLandscapeItemsConfiguration(
        TransportConfigurationData genericSourceTransportConfigurationData,
        Set<String> landscapeItemIds,
        String sourceLandscapeItemId
    ) {
        // The source must report the same type, because further down it is cast to this class.
        if (!genericSourceTransportConfigurationData.getType().equals(getType())) {
            throw new IllegalArgumentException(String.format(
                "Wrong type of argument: %s, expected: %s",
                genericSourceTransportConfigurationData.getType(),
                getType()
            ));
        }
        Set<String> skippedParametersWithDifferentInheritanceFlag = new HashSet<>();
        // When no landscape item ids are given, the method returns an empty set straight away and
        // changes nothing, not even the sourceLandscapeItemId value.
        if (CollectionUtils.isEmpty(landscapeItemIds)) {
            return skippedParametersWithDifferentInheritanceFlag;
        }
        CpiIflowTransportConfigurationData sourceTransportConfigurationData = (CpiIflowTransportConfigurationData) genericSourceTransportConfigurationData;
        // The source parameters are looked up below by their metadata parameter key.
        Map<String, TransportConfigurationParameterData> sourceObjectExternalConfigurationParametersMap = TransportConfigurationParameterData.buildMapFromList(
            sourceTransportConfigurationData.getExternalConfigurationParameters()
        );
        // The loop walks this object's parameters, so source parameters with no matching key here
        // are ignored, and target parameters with no source counterpart keep their values.
        for (TransportConfigurationParameterData externalConfigurationParameter : externalConfigurationParameters) {
            if (!sourceObjectExternalConfigurationParametersMap.containsKey(externalConfigurationParameter.getTransportConfigurationParameterMetadata().getParameterKey())) {
                continue;
            }
            TransportConfigurationParameterData sourceExternalConfigurationParameter = sourceObjectExternalConfigurationParametersMap.get(
                externalConfigurationParameter.getTransportConfigurationParameterMetadata().getParameterKey()
            );
            // The XOR is true when exactly one side inherits from source. For example, target true
            // and source false means the parameter is skipped and its name is recorded. True/true
            // and false/false both go on to be copied.
            if (externalConfigurationParameter.getTransportConfigurationParameterMetadata().isInheritFromSource() ^
                sourceExternalConfigurationParameter.getTransportConfigurationParameterMetadata().isInheritFromSource()) {
                skippedParametersWithDifferentInheritanceFlag.add(
                    externalConfigurationParameter.getTransportConfigurationParameterMetadata().getParameterName()
                );
                continue;
            }
            // The sourceLandscapeItemId value is copied before the ids are checked. If a later
            // check throws, this value and any earlier parameters have already been changed.
            externalConfigurationParameter.getLandscapeItemIdToValue().put(
                sourceLandscapeItemId,
                sourceExternalConfigurationParameter.getLandscapeItemIdToValue().get(sourceLandscapeItemId)
            );
            // Every requested id must already exist in both the target's and the source's value
            // maps. Otherwise an ApplicationModelException is thrown naming the keys that are
            // available.
            for (String landscapeItemId : landscapeItemIds) {
                if (!externalConfigurationParameter.getLandscapeItemIdToValue().containsKey(landscapeItemId)) {
                    throw new ApplicationModelException(String.format(
                        "Couldn't copy landscape item configuration: landscape item id %s wasn't found in the target transport configuration. Available items: %s",
                        landscapeItemId, externalConfigurationParameter.getLandscapeItemIdToValue().keySet()
                    ));
                }
                if (!sourceExternalConfigurationParameter.getLandscapeItemIdToValue().containsKey(landscapeItemId)) {
                    throw new ApplicationModelException(String.format(
                        "Couldn't copy landscape item configuration: landscape item id %s wasn't found in the source transport configuration. Available items: %s",
                        landscapeItemId, sourceExternalConfigurationParameter.getLandscapeItemIdToValue().keySet()
                    ));
                }
                externalConfigurationParameter.getLandscapeItemIdToValue().put(
                    landscapeItemId,
                    sourceExternalConfigurationParameter.getLandscapeItemIdToValue().get(landscapeItemId)
                );
            }
        }
        // The set holds parameter names, not keys. It is empty when nothing was skipped.
        return skippedParametersWithDifferentInheritanceFlag;
    }
}
