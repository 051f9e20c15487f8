/*
 * Holds a generated Groovy script's file name and text, the map from PI function keys to the
 * script's function names, and the related function data.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.devops.pitocpimigration.mapping.FunctionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * A Groovy script produced from a PI function library, with the PI function keys mapped to the
 * script's function names.
 */
@Getter
@ToString(exclude = "scriptContent")
public class ScriptOutput {

    private final String scriptFileName;
    private final String scriptContent;
    private final Map<String, String> piFunctionKeyToNameMap;
    private final List<FunctionData> functionData;

    public ScriptOutput(String scriptFileName, String scriptContent, Map<String, String> piFunctionKeyToNameMap) {
        // The shorter constructor always passes a new empty, mutable function data list.
        this(scriptFileName, scriptContent, piFunctionKeyToNameMap, new ArrayList<>());
    }

    public ScriptOutput(String scriptFileName, String scriptContent, Map<String, String> piFunctionKeyToNameMap, List<FunctionData> functionData) {
        this.scriptFileName = scriptFileName;
        this.scriptContent = scriptContent;
        // Null map or list arguments become new empty collections, so the getters never return
        // null for these two fields. toString leaves out scriptContent, so logging an instance
        // never prints the whole script.
        this.piFunctionKeyToNameMap = piFunctionKeyToNameMap != null ? piFunctionKeyToNameMap : new HashMap<>();
        this.functionData = functionData != null ? functionData : new ArrayList<>();
    }
}
