/*
 * Rewrites two comma-separated key=value settings so that each one carries a full set of default
 * keys. normalize() runs both strings through the merge helper, using a different default map for
 * each. In the result, values read from the input replace the defaults, and unknown keys are added
 * at the end. Lombok generates the accessors, toString and both constructors.
 */
package com.garravan.irt.testing.polling.pi.webpagescraping.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AgentGlobalConfiguration {

    /**
     * Each match is a key made of any characters except '=', then '=', then one or two digits,
     * then an optional comma. Pairs that do not fit this shape are skipped.
     */
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("([^=]*)=(\\d{1,2}),?");

    private static final Map<String, String> defaultIcoStagingValues = new LinkedHashMap<>();

    private static final Map<String, String> defaultIcoLoggingValues = new LinkedHashMap<>();

    static {
        defaultIcoStagingValues.put("BI", "0");
        defaultIcoStagingValues.put("VI", "0");
        defaultIcoStagingValues.put("MS", "3");
        defaultIcoStagingValues.put("AM", "0");
        defaultIcoStagingValues.put("VO", "0");

        defaultIcoLoggingValues.put("BI", "0");
        defaultIcoLoggingValues.put("MS", "0");
        defaultIcoLoggingValues.put("AM", "0");
    }

    private String globalIcoStagingConfiguration;

    private String globalIcoLoggingConfiguration;

    /**
     * Changes both fields in place. Running it again on its own output gives the same strings,
     * because each value it writes is one or two digits.
     */
    public void normalize() {
        this.globalIcoStagingConfiguration = mergeWithDefaultValuesAndConvertToString(
            this.globalIcoStagingConfiguration,
            defaultIcoStagingValues
        );

        this.globalIcoLoggingConfiguration = mergeWithDefaultValuesAndConvertToString(
            this.globalIcoLoggingConfiguration,
            defaultIcoLoggingValues
        );
    }

    private String mergeWithDefaultValuesAndConvertToString(String globalConfiguration, Map<String, String> defaultValuesMap) {
        // Works on a copy so the shared static defaults are never changed. Because it is a
        // LinkedHashMap, an overridden key keeps its default position and new keys go at the end.
        // For example, staging input "MS=5,XX=1" becomes "BI=0,VI=0,MS=5,AM=0,VO=0,XX=1".
        Map<String, String> globalConfigurationMap = new LinkedHashMap<>(defaultValuesMap);
        // Null or empty input gives null, not the defaults alone.
        if (StringUtils.isEmpty(globalConfiguration)) {
            return null;
        }

        Matcher matcher = KEY_VALUE_PATTERN.matcher(globalConfiguration);
        while (matcher.find()) {
            globalConfigurationMap.put(matcher.group(1), matcher.group(2));
        }

        return globalConfigurationMap.entrySet()
                .stream()
                .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(","));
    }
}
