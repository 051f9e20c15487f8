/*
 * Renames property elements in iFlow BPMN XML by regular expression, without parsing the XML. The
 * public method runs one renaming pass for the key element and one for the value element.
 */
package com.garravan.irt.common.model.ctt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the BPMN XML of CPI iFlows.
 */
public final class IFlowBpmnModelInstance {

    /**
     * Static helpers only, so no instances.
     */
    private IFlowBpmnModelInstance() {
    }

    /**
     * Renames the key and value elements of iFlow properties, e.g. with ("ifl:key", "key",
     * "ifl:value", "value") {@code <ifl:key>a</ifl:key>} becomes {@code <key>a</key>}. Opening,
     * closing and empty elements are renamed; attributes are kept.
     */
    public static String replaceNamespaceForKeyAndValueProperties(String bpmnXml,
                                                                  String oldKeyElementName, String newKeyElementName,
                                                                  String oldValueElementName, String newValueElementName) {
        // A null document passes through as null rather than failing.
        if (bpmnXml == null) {
            return null;
        }
        // The key pass runs first, so if the new key name equals the old value name, the value
        // pass renames those elements again.
        String result = renameElement(bpmnXml, oldKeyElementName, newKeyElementName);
        return renameElement(result, oldValueElementName, newValueElementName);
    }

    private static String renameElement(String xml, String oldElementName, String newElementName) {
        // The optional group keeps a leading slash for closing tags, Pattern.quote treats ':' and
        // dots literally, and the lookahead needs whitespace, '/' or '>' next, so "ifl:keyword" is
        // not touched when renaming "ifl:key".
        Pattern pattern = Pattern.compile("<(/?)" + Pattern.quote(oldElementName) + "(?=[\\s/>])");
        Matcher matcher = pattern.matcher(xml);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps '$' or '\' in the new name from being read as group
            // references; "</ifl:key>" becomes "</key>".
            matcher.appendReplacement(result, Matcher.quoteReplacement("<" + matcher.group(1) + newElementName));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
