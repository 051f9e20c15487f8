/*
 * Holds the body, properties and headers that one script run produced.
 */
package com.garravan.irt.common.model.groovyide;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What a script run produced: body, properties and headers.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ScriptTestCaseRunResult implements Serializable {

    private String body;
    /**
     * Both maps start empty, so a fresh result exposes no null map unless a setter replaces it.
     */
    private Map<String, String> properties = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
}
