/*
 * Reports, as readable sentences, how a design-time set of external configuration parameters
 * differs from the deployed set. Each list becomes a map keyed by parameter name plus data type,
 * skipping names in the ignore set. The union of both key sets is then walked to emit one message
 * per changed, design-time-only or deployed-only property.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationComparator {

    public List<String> compareConfigurations(
        List<CpiExternalConfiguration> designTimeCpiExternalConfigurations,
        List<CpiExternalConfiguration> runtimeCpiExternalConfigurations,
        Set<String> keysToIgnore
    ) {
        // A parameter whose data type changed counts as two separate keys, so it yields one
        // design-time-only message and one deployed-only message rather than a value difference.
        Map<Key, String> designTimePropertiesMap = buildParameterNameAndDataTypeKeyToParameterValueMap(designTimeCpiExternalConfigurations, keysToIgnore);
        Map<Key, String> runtimePropertiesMap = buildParameterNameAndDataTypeKeyToParameterValueMap(runtimeCpiExternalConfigurations, keysToIgnore);
        List<String> differences = new ArrayList<>();
        Set<Key> allKeys = new HashSet<>();
        allKeys.addAll(designTimePropertiesMap.keySet());
        allKeys.addAll(runtimePropertiesMap.keySet());
        // Iteration over a HashSet has no fixed order, so the order of the returned messages can
        // vary between calls.
        for (Key key : allKeys) {
            String designTimeValue = getValueFromMap(key, designTimePropertiesMap);
            String runtimeValue = getValueFromMap(key, runtimePropertiesMap);
            String key1 = key.parameterKey();
            String dataType = key.dataType();

            if (designTimeValue != null && runtimeValue != null) {
                if (!designTimeValue.equals(runtimeValue)) {
                    differences.add(String.format(
                        "Property %s (%s) has different values: '%s' (design-time version) vs '%s' (deployed version)",
                        key1, dataType, designTimeValue, runtimeValue
                    ));
                }
            } else if (designTimeValue != null) {
                differences.add(String.format("Property %s (%s) is found only in the design-time version", key1, dataType));
            } else if (runtimeValue != null) {
                differences.add(String.format("Property %s (%s) is found only in the deployed version", key1, dataType));
            }
        }
        return differences;
    }

    private Map<Key, String> buildParameterNameAndDataTypeKeyToParameterValueMap(
        List<CpiExternalConfiguration> designTimeCpiExternalConfigurations,
        Set<String> keysToIgnore
    ) {
        Map<Key, String> map = new HashMap<>();
        for (CpiExternalConfiguration config : designTimeCpiExternalConfigurations) {
            // Ignoring matches by name alone, so every data type of an ignored name is dropped;
            // when one name and type pair repeats in a list, the later value replaces the earlier
            // one.
            if (!keysToIgnore.contains(config.parameterKey())) {
                Key key = new Key(config.parameterKey(), config.dataType());
                map.put(key, config.parameterValue());
            }
        }
        return map;
    }

    /**
     * Returns null only when the key is absent. A present key with a null or empty value yields an
     * empty string, so a design-time null and a deployed '' compare equal and produce no message.
     */
    private String getValueFromMap(Key key, Map<Key, String> map) {
        return map.containsKey(key) ? StringUtils.defaultIfEmpty(map.get(key), "") : null;
    }

    record Key(String parameterKey, String dataType) {}
}
