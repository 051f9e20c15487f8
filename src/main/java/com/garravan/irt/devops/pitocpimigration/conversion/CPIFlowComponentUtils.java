/*
 * Each factory creates a CPIFlowComponent of one type through create, attaches the routing info,
 * and puts the fixed iFlow properties for that step type into the component's property map. Start
 * and end events get no routing info. Nullable text inputs pass through nullToEmpty because Map.of
 * throws NullPointerException on a null value. putAll overwrites any properties of the same name
 * already on the component.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.util.Map;

/**
 * Creates iFlow components with the iFlow properties CPI expects for them.
 */
public final class CPIFlowComponentUtils {

    /**
     * Holds static factories only and is never instantiated.
     */
    private CPIFlowComponentUtils() {
    }

    public static CPIFlowComponent createContentModifier(ContentModifier contentModifier, String name, RoutingInfo routingInfo) {
        CPIFlowComponent component = create(CPIComponentType.CONTENT_MODIFIER, name, routingInfo);
        // A content modifier without a body type defaults to EXPRESSION.
        ContentModifierBodyType bodyType = contentModifier.getBodyType() != null ? contentModifier.getBodyType() : ContentModifierBodyType.EXPRESSION;
        // Every value must be non-null for Map.of, which is why the three tables and wrapContent
        // go through nullToEmpty.
        component.getProperties().putAll(Map.of(
            "activityType", "Enricher",
            "bodyType", bodyType.getValue(),
            "propertyTable", nullToEmpty(contentModifier.getPropertyTable()),
            "headerTable", nullToEmpty(contentModifier.getHeaderTable()),
            "wrapContent", nullToEmpty(contentModifier.getWrapContent()),
            "componentVersion", "1.5",
            "cmdVariantUri", "ctype::FlowstepVariant/cname::Enricher/version::1.5.1"
        ));
        return component;
    }

    public static CPIFlowComponent createGroovyScriptComponent(String scriptCollectionName,
                                                               String scriptName,
                                                               String scriptFunction,
                                                               String name,
                                                               RoutingInfo routingInfo) {
        CPIFlowComponent component = create(CPIComponentType.GROOVY_SCRIPT, name, routingInfo);
        component.getProperties().putAll(Map.of(
            "activityType", "Script",
            "subActivityType", "GroovyScript",
            "scriptBundleId", nullToEmpty(scriptCollectionName),
            "script", scriptName,
            "scriptFunction", nullToEmpty(scriptFunction),
            "componentVersion", "1.1",
            "cmdVariantUri", "ctype::FlowstepVariant/cname::GroovyScript/version::1.1.2"
        ));
        return component;
    }

    public static CPIFlowComponent createStartEvent(String name) {
        // Events are created with null routing info.
        CPIFlowComponent component = create(CPIComponentType.START_EVENT, name, null);
        component.getProperties().putAll(Map.of(
            "componentVersion", "1.0",
            "cmdVariantUri", "ctype::FlowstepVariant/cname::MessageStartEvent/version::1.0"
        ));
        return component;
    }

    public static CPIFlowComponent createEndEvent(String name) {
        CPIFlowComponent component = create(CPIComponentType.END_EVENT, name, null);
        component.getProperties().putAll(Map.of(
            "componentVersion", "1.1",
            "cmdVariantUri", "ctype::FlowstepVariant/cname::MessageEndEvent/version::1.1.0"
        ));
        return component;
    }

    /**
     * The process call refers to the local process by name; the BPMN converter replaces the name
     * with the process id.
     */
    public static CPIFlowComponent createProcessCall(String localProcessName, RoutingInfo routingInfo) {
        // The component is named "Call " plus the local process name; for example, "Mapping" gives
        // "Call Mapping".
        CPIFlowComponent component = create(CPIComponentType.PROCESS_CALL, "Call " + localProcessName, routingInfo);
        component.getProperties().putAll(Map.of(
            "activityType", "ProcessCallElement",
            "processId", localProcessName,
            "componentVersion", "1.0",
            "cmdVariantUri", "ctype::FlowstepVariant/cname::NonLoopingProcess/version::1.0.3"
        ));
        return component;
    }

    /**
     * Shared by every factory: creates the component, then sets the routing info, which may be
     * null.
     */
    private static CPIFlowComponent create(CPIComponentType type, String name, RoutingInfo routingInfo) {
        CPIFlowComponent component = new CPIFlowComponent(type, name);
        component.setRoutingInfo(routingInfo);
        return component;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
