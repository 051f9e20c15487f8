/*
 * Gives every model a string id and the static helpers that turn a JSON column into an object and
 * back. Subclasses keep the raw JSON string, call readJson with a supplier for the empty case when
 * the parsed form is first needed, and call writeJson when the parsed form must go back into the
 * column. Jackson failures are rethrown unchecked as DataDeserializationException or
 * DataSerializationException. Their messages carry the target type, plus the full input text when
 * reading.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Base of every persisted model: holds the id and the JSON mapper shared by the models that keep
 * part of their data as a serialized JSON column.
 */
@Getter
@Setter
@ToString
public abstract class AbstractEntity implements Serializable {

    /**
     * Shared by the models for their JSON columns; unknown properties are ignored so that older
     * rows stay readable after a field is dropped.
     */
    protected static final ObjectMapper jsonMapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private String id;

    /**
     * Reads a JSON column; a null or blank value gives the empty object from the supplier.
     */
    protected static <T> T readJson(String json, Class<T> type, Supplier<T> emptyValue) {
        // isBlank also treats whitespace-only text as empty, so such a column never reaches
        // Jackson.
        if (json == null || json.isBlank()) {
            // The supplier is called on each empty read, so every caller gets its own fresh
            // object.
            return emptyValue.get();
        }
        try {
            return jsonMapper.readValue(json, type);
        } catch (JsonProcessingException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing %s from %s", type.getName(), json), ex);
        }
    }

    /**
     * Reads a JSON array column; a null or blank value gives an empty list.
     */
    protected static <T> List<T> readJsonList(String json, Class<T> elementType) {
        if (json == null || json.isBlank()) {
            // A new mutable ArrayList is returned, so callers may add to it.
            return new ArrayList<>();
        }
        try {
            // The collection type carries the element class. Without it, Jackson would fill the
            // list with maps instead of elementType instances.
            return jsonMapper.readValue(json, jsonMapper.getTypeFactory().constructCollectionType(List.class, elementType));
        } catch (JsonProcessingException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing list of %s from %s", elementType.getName(), json), ex);
        }
    }

    protected static String writeJson(Object value) {
        try {
            // A null value is written as the JSON text "null" rather than an empty string.
            return jsonMapper.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing %s", value), ex);
        }
    }
}
