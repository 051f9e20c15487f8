/*
 * Headers, properties and an untyped body of a message for Groovy tests; both map getters create
 * and store an empty HashMap on first access, so they never return null.
 */
package com.garravan.irt.testing.testcase.dto.groovy;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageTestData {

    private Map<String, Object> headers;
    private Map<String, Object> properties;
    private Object body;

    /**
     * Because the created map is stored, entries put on the returned map stay in this object.
     */
    public Map<String, Object> getHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }

        return headers;
    }

    public Map<String, Object> getProperties() {
        if (properties == null) {
            properties = new HashMap<>();
        }

        return properties;
    }
}
