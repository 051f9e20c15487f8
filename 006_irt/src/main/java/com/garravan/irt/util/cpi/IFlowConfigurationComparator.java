/*
 * Checks whether two lists of CPI external configurations hold the same settings in any order.
 * Each list is indexed into a map from parameter key plus data type to parameter value, and the
 * two maps are compared. Sizes are checked before and after indexing, so a list that repeats a key
 * and data type pair is never equal to another list.
 */
package com.garravan.irt.util.cpi;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public final class IFlowConfigurationComparator {

    private IFlowConfigurationComparator() {
    }

    public static boolean areEqual(List<CpiExternalConfiguration> firstCpiExternalConfigurations,
                                   List<CpiExternalConfiguration> secondCpiExternalConfigurations) {

        // CollectionUtils.size counts a null list as zero, so a null list matches an empty one.
        int firstSize = CollectionUtils.size(firstCpiExternalConfigurations);
        int secondSize = CollectionUtils.size(secondCpiExternalConfigurations);
        if (firstSize != secondSize) {
            return false;
        }

        Map<ConfigurationIdentity, String> firstValueByIdentity = indexByIdentity(firstCpiExternalConfigurations);
        Map<ConfigurationIdentity, String> secondValueByIdentity = indexByIdentity(secondCpiExternalConfigurations);
        // Entries with the same key and data type collapse into one map entry. Two entries of key
        // "k" with type "String" give a map of size 1 against a list of size 2, so the method
        // returns false.
        if (firstValueByIdentity.size() != firstSize || secondValueByIdentity.size() != secondSize) {
            return false;
        }
        return firstValueByIdentity.equals(secondValueByIdentity);
    }

    private static Map<ConfigurationIdentity, String> indexByIdentity(
            List<CpiExternalConfiguration> cpiExternalConfigurations
    ) {
        Map<ConfigurationIdentity, String> valueByIdentity = new HashMap<>();
        if (cpiExternalConfigurations == null) {
            return valueByIdentity;
        }
        for (CpiExternalConfiguration configuration : cpiExternalConfigurations) {
            valueByIdentity.put(
                    new ConfigurationIdentity(
                            configuration.parameterKey(),
                            configuration.dataType()
                    ),
                    configuration.parameterValue()
            );
        }
        return valueByIdentity;
    }

    private record ConfigurationIdentity(String parameterKey, String dataType) {
    }
}
