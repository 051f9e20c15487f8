/*
 * Holds source-to-target value pairs and turns the whole configuration into JSON through one
 * shared Jackson mapper; MappingEntry is the pair type.
 */
package com.garravan.irt.common.model.mappingconfiguration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * How the messages of a testing template are mapped between systems: pairs of source and target
 * values that replace each other when the template is run.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MappingConfiguration implements Serializable {

    /**
     * One mapper serves all calls; a Jackson ObjectMapper can be shared across threads once
     * configured, and this private final one is only ever used for writing.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    private List<MappingEntry> entries = new ArrayList<>();

    /**
     * JSON form of the configuration, as stored with a testing template run.
     */
    public static String serializeMappingConfiguration(MappingConfiguration mappingConfiguration) {
        try {
            // Jackson reads the Lombok getters, so a single pair "a" to "b" gives
            // {"entries":[{"sourceValue":"a","targetValue":"b"}]}.
            return jsonMapper.writeValueAsString(mappingConfiguration);
        } catch (JsonProcessingException ex) {
            // The checked Jackson error is rethrown unchecked, with the configuration's toString
            // in the message.
            throw new DataSerializationException(String.format("Error occurred while serializing mapping configuration %s", mappingConfiguration), ex);
        }
    }

    /**
     * The no-argument constructor and setters let Jackson build entries field by field when
     * reading such JSON.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class MappingEntry implements Serializable {

        private String sourceValue;
        private String targetValue;
    }
}
