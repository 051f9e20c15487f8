/*
 * Collects the key/value pairs stored in a BPMN message flow's extension elements into a map.
 * Generic "key" and "value" element types are first registered in a fixed namespace on the Camunda
 * model instance, so that their children can be selected by type. Each extension element then adds
 * one entry.
 */
package com.garravan.irt.cpi.integration.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.impl.BpmnModelInstanceImpl;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;

public class CpiIFlowUtils {


    public static Map<String, String> getProperties(MessageFlow messageFlow, BpmnModelInstance bpmnModelInstance) {
        // The cast requires the Camunda BpmnModelInstanceImpl; any other BpmnModelInstance
        // implementation throws ClassCastException here.
        ModelElementType keyElementType = ((BpmnModelInstanceImpl) bpmnModelInstance).registerGenericType("http:///com.sap.ifl.model/Ifl.xsd", "key");
        ModelElementType valueElementType = ((BpmnModelInstanceImpl) bpmnModelInstance).registerGenericType("http:///com.sap.ifl.model/Ifl.xsd", "value");

        Map<String, String> properties = new HashMap<>();

        for (ModelElementInstance modelElementInstance : messageFlow.getExtensionElements().getElements()) {
            // An element lacking a key or value child keeps the empty default for that side.
            String key = "";
            String value = "";

            // Only the first matching child is read, so any further key or value children in the
            // same element are ignored.
            Collection<ModelElementInstance> keys = (modelElementInstance).getChildElementsByType(keyElementType);
            Iterator<ModelElementInstance> keysIterator = keys.iterator();
            if (keysIterator.hasNext()) {
                key = keysIterator.next().getTextContent();
            }

            Collection<ModelElementInstance> values = (modelElementInstance).getChildElementsByType(valueElementType);
            Iterator<ModelElementInstance> valuesIterator = values.iterator();
            if (valuesIterator.hasNext()) {
                value = valuesIterator.next().getTextContent();
            }

            // HashMap put overwrites, so when two extension elements carry the same key text, the
            // later one's value is kept.
            properties.put(key, value);
        }
        return properties;
    }
}
