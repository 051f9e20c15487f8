/*
 * Holds the input for a script test run: the script or function, message body, headers, properties
 * and arguments. It defaults the script type and the XSLT processing mode.
 */
package com.garravan.irt.common.dto.ide;

import com.garravan.irt.common.model.groovyide.Argument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ScriptTestingRequest {

    private ScriptType scriptType = ScriptType.GROOVY;
    private List<Argument> arguments = new ArrayList<>();
    private String script;
    private String functionName;
    private String body;
    private Map<String, String> properties;
    private Map<String, String> headers;
    private boolean allowTrimHeaders;
    private String agentId;
    private String scriptName;
    private String trackedObjectGroupId;
    private XsltProcessingMode xsltProcessingMode = XsltProcessingMode.GARRAVAN_TOOL;

    /**
     * Lazily creates an empty map, so callers get a mutable map and never null, even after the
     * setter stored null. Repeated calls return the same instance.
     */
    public Map<String, String> getProperties() {
        if (properties == null) {
            this.properties = new HashMap<>();
        }
        return properties;
    }

    /**
     * Follows the same lazy rule as getProperties, so callers can put headers straight into the
     * result.
     */
    public Map<String, String> getHeaders() {
        if (this.headers == null) {
            this.headers = new HashMap<>();
        }
        return this.headers;
    }

}
