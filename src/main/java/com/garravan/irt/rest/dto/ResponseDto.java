/*
 * Response body built as an insertion-ordered map, so the entries appear in the JSON in the order
 * the setters were called. Each fluent method puts one fixed key and returns the same instance, so
 * calls chain after create(). Setting a key twice keeps its first position and the last value.
 */
package com.garravan.irt.rest.dto;

import java.util.LinkedHashMap;

/**
 * Body of every REST answer: a JSON object whose entries are set fluently. The standard entries
 * are "data", "message", "errorType", "traceId", "additionalData", "editable" and
 * "userPermissions"; any other entry can be added with {@link #customProperty(String, Object)}.
 */
public class ResponseDto extends LinkedHashMap<String, Object> {

    public static final String DATA = "data";
    public static final String MESSAGE = "message";
    public static final String ERROR_TYPE = "errorType";
    public static final String TRACE_ID = "traceId";
    public static final String ADDITIONAL_DATA = "additionalData";
    public static final String EDITABLE = "editable";
    public static final String USER_PERMISSIONS = "userPermissions";

    /**
     * Same as the no-argument constructor; used as the start of each chain.
     */
    public static ResponseDto create() {
        return new ResponseDto();
    }

    public ResponseDto data(Object data) {
        put(DATA, data);
        return this;
    }

    /**
     * Reads back the data entry; null when data was never set or was set to null.
     */
    public Object getData() {
        return get(DATA);
    }

    public ResponseDto message(String message) {
        put(MESSAGE, message);
        return this;
    }

    public ResponseDto errorType(String errorType) {
        put(ERROR_TYPE, errorType);
        return this;
    }

    public ResponseDto traceId(String traceId) {
        put(TRACE_ID, traceId);
        return this;
    }

    public ResponseDto additionalData(Object additionalData) {
        put(ADDITIONAL_DATA, additionalData);
        return this;
    }

    public ResponseDto editable(boolean editable) {
        put(EDITABLE, editable);
        return this;
    }

    public ResponseDto userPermissions(UserPermissions userPermissions) {
        put(USER_PERMISSIONS, userPermissions);
        return this;
    }

    public ResponseDto customProperty(String name, Object value) {
        // The name is not checked against the standard keys, so passing DATA here overwrites what
        // data() set, and the reverse.
        put(name, value);
        return this;
    }

}
