/*
 * Lombok bean whose two maps start as empty HashMaps, so a run input without headers or properties
 * still has non-null maps to iterate.
 */
package com.garravan.irt.common.dto.ide;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Input for a script run taken from a recorded message: its body, headers and properties.
 */
@Getter
@Setter
@ToString
public class ScriptTestingData {

    private String body;
    private Map<String, String> headers = new HashMap<>();
    private Map<String, String> properties = new HashMap<>();
}
