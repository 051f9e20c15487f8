/*
 * Holds one key/value setting of an organization and converts a list of settings into one map from
 * key to value, turning the strings "true" and "false" into Booleans so callers can test them
 * directly.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A key/value setting stored in the properties table.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Property implements Serializable {
    private String organizationId;
    private String key;
    private String value;

    /**
     * @return key to value of the given properties; the values "true" and "false" become Booleans
     */
    public static Map<String, Object> toObjectMap(List<Property> properties) {
        // LinkedHashMap keeps the keys in list order; when a key repeats, the later value replaces
        // the earlier one but the key keeps its first position.
        Map<String, Object> keyToValue = new LinkedHashMap<>();
        // The check ignores case, so "TRUE" or "False" become Boolean.TRUE or Boolean.FALSE;
        // "yes", "1" and a null value are stored unchanged.
        properties.forEach(property -> keyToValue.put(property.getKey(),
            "true".equalsIgnoreCase(property.getValue()) || "false".equalsIgnoreCase(property.getValue())
                ? (Object) Boolean.valueOf(property.getValue()) : property.getValue()));
        return keyToValue;
    }
}
