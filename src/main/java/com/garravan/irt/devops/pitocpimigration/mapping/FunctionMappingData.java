/*
 * Collects what is read from a PI function library: where the script goes, its class and package,
 * one shared import section and the functions in the order they appear. Callers fill it through
 * setters and then ask for the key-to-name map, which is rebuilt from the current function list on
 * each call.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Content of a PI function library: script file name, class and package, import section and the
 * functions in library order.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class FunctionMappingData {

    private String scriptFileName;
    private String className;
    private String packageName;
    /**
     * Defaults to an empty string, so the imports can be written or appended without a null check.
     */
    private String importSection = "";
    private List<FunctionData> functionData = new ArrayList<>();

    /**
     * PI function key to Groovy function name, in library order.
     */
    public Map<String, String> getPiFunctionKeyToNameMap() {
        // A LinkedHashMap keeps library order. If two functions share a key, the later name
        // replaces the earlier one, but the key keeps its first position.
        Map<String, String> piFunctionKeyToNameMap = new LinkedHashMap<>();
        for (FunctionData data : functionData) {
            piFunctionKeyToNameMap.put(data.getFunctionKey(), data.getFunctionName());
        }
        return piFunctionKeyToNameMap;
    }
}
