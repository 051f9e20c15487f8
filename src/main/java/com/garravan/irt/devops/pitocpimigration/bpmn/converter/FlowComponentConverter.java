/*
 * Turns one CPI flow component into BPMN elements and diagram shapes, using the conversion result
 * currently set in BpmnConverterContext. convert finds the component's first incoming edge and
 * that edge's source (the parent), computes the row, then dispatches by type. Senders and
 * receivers become endpoint pools. Every other type becomes a flow node that is created, named,
 * given iFlow properties, drawn and recorded in the context maps. The link to the parent comes
 * from those maps, so a parent must be converted before its children; an unconverted parent gives
 * no link and a fresh row. Request-reply steps in a timer-started main process also record ids in
 * the context.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.CallActivity;
import org.camunda.bpm.model.bpmn.instance.ConditionExpression;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.ErrorEventDefinition;
import org.camunda.bpm.model.bpmn.instance.ExclusiveGateway;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.InteractionNode;
import org.camunda.bpm.model.bpmn.instance.MessageEventDefinition;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.bpmn.instance.ParallelGateway;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;
import org.camunda.bpm.model.bpmn.instance.StartEvent;
import org.camunda.bpm.model.bpmn.instance.TimerEventDefinition;

/**
 * Converts one component: senders and receivers become pools joined by message flows, the other
 * components become flow nodes of the current process (or exception subprocess), joined to their
 * predecessor by a sequence flow. Components are placed by depth (x) and branch row (y): the first
 * successor stays on its predecessor's row, every further branch gets the next free row.
 */
public class FlowComponentConverter extends AbstractConverter {

    private static final int PARTICIPANT_WIDTH = 100;
    private static final int PARTICIPANT_HEIGHT = 140;

    @Override
    public void convert(BpmnConverterContext context, CPIFlowComponent component) {
        ConversionResult conversionResult = context.getCurrentConversionResult();
        // Only the first incoming edge counts: with several predecessors, placement and the
        // connecting flow use that edge's source alone. No incoming edge means no parent.
        CPIIFlowEdge incomingEdge = conversionResult.incomingEdgesOf(component).stream().findFirst().orElse(null);
        CPIFlowComponent parent = incomingEdge != null ? conversionResult.getEdgeSource(incomingEdge) : null;
        int rowY = calculateRowY(context, conversionResult, component, parent);

        switch (component.getCpiComponentType()) {
            case SENDER -> convertSender(context, component, rowY);
            case RECEIVER -> convertReceiver(context, component, parent, incomingEdge, rowY);
            default -> convertFlowNode(context, conversionResult, component, parent, incomingEdge, rowY);
        }
    }

    /**
     * Example: a router on row 100 with edges to receiver R, task A and task B puts R and A on row
     * 100 and B on the next free row. A is on row 100 because it is the first non-receiver child.
     * A component whose parent is missing or not yet placed also starts on the next free row.
     */
    private int calculateRowY(BpmnConverterContext context, ConversionResult conversionResult, CPIFlowComponent component, CPIFlowComponent parent) {
        int[] parentPosition = parent != null ? context.getComponentToPosition().get(parent) : null;
        if (parentPosition == null) {
            return context.getNextRowY();
        }
        if (component.getCpiComponentType() == CPIComponentType.RECEIVER) {
            return parentPosition[1];
        }
        // Receivers are skipped here, so a request-reply's receiver pool never takes the row that
        // its following step should keep.
        CPIFlowComponent firstFlowChild = conversionResult.outgoingEdgesOf(parent).stream()
            .map(conversionResult::getEdgeTarget)
            .filter(child -> child.getCpiComponentType() != CPIComponentType.RECEIVER)
            .findFirst()
            .orElse(null);
        // This is an identity comparison: the first child must be this very component object.
        return firstFlowChild == component ? parentPosition[1] : context.getNextRowY();
    }

    private void convertSender(BpmnConverterContext context, CPIFlowComponent component, int rowY) {
        Participant sender = createEndpointParticipant(context, component.getName(), "EndpointSender");
        // The -40 moves the pool left of its depth column: at depth 0 with xOffset 40 the pool
        // starts at x 0, and it is drawn 40 above the row.
        int x = context.getXOffset() + component.getDepth() * context.getXStep() - 40;
        DrawShape.drawElementShape(context, sender, x, rowY - 40, PARTICIPANT_HEIGHT, PARTICIPANT_WIDTH);
        context.getComponentToElement().put(component, sender);
        // Recorded directly rather than through placeComponent, so a sender pool does not move
        // nextRowY or grow the canvas.
        context.getComponentToPosition().put(component, new int[]{x, rowY, PARTICIPANT_WIDTH});
    }

    /**
     * Receivers with the same name share one pool, drawn right of the process pool.
     */
    private void convertReceiver(BpmnConverterContext context, CPIFlowComponent component, CPIFlowComponent parent, CPIIFlowEdge incomingEdge, int rowY) {
        Participant receiver = context.getReceiverNameToParticipant().get(component.getName());
        // Receiver pools sit 270 to the right of xOffset plus canvasWidth, e.g. 40 + 800 + 270 =
        // 1110. The canvasWidth used is the value it has when the receiver is converted.
        int x = context.getXOffset() + context.getCanvasWidth() + 270;
        if (receiver == null) {
            receiver = createEndpointParticipant(context, component.getName(), "EndpointRecevier");
            context.getReceiverNameToParticipant().put(component.getName(), receiver);
            DrawShape.drawElementShape(context, receiver, x, rowY - 40, PARTICIPANT_HEIGHT, PARTICIPANT_WIDTH);
            context.getComponentToPosition().put(component, new int[]{x, rowY, PARTICIPANT_WIDTH});
        } else {
            // A repeated receiver reuses the position array stored for a component already mapped
            // to that pool, so edges to it end at the same place. No new shape is drawn, and the
            // computed fallback is used only when no such component is found.
            context.getComponentToPosition().put(component, context.getComponentToPosition().entrySet().stream()
                .filter(entry -> context.getComponentToElement().get(entry.getKey()) == context.getReceiverNameToParticipant().get(component.getName()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(new int[]{x, rowY, PARTICIPANT_WIDTH}));
        }
        context.getComponentToElement().put(component, receiver);
        if (component.getPiReceiverInfo() != null) {
            // A later receiver with the same PI receiver info replaces the stored pool id, while
            // the key keeps its first position in the map.
            context.getPiReceiverInfoToIFlowElementId().put(component.getPiReceiverInfo(), receiver.getId());
        }
        BaseElement parentElement = parent != null ? context.getComponentToElement().get(parent) : null;
        // Only a parent that can take part in a message flow gets one; otherwise the receiver
        // stays unconnected.
        if (parentElement instanceof InteractionNode interactionNode) {
            MessageFlow messageFlow = createMessageFlow(context, interactionNode, receiver, incomingEdge, "Receiver", parent, component);
            // Records only the first request-reply message flow in the main result, and only when
            // that result has at least one timer start event. createMessageFlow returns null when
            // no XSLT was found, so such a flow is never recorded.
            if (messageFlow != null
                && parent.getCpiComponentType() == CPIComponentType.REQUEST_REPLY
                && context.getMessageFlowIdOfRequestReplyRelatedToScheduler() == null
                && context.getCurrentConversionResult() == context.getMainProcessConversionResult()
                && context.getMainProcessConversionResult().calculateCountOfComponentsByType(CPIComponentType.TIMER_START_EVENT) > 0) {
                context.setMessageFlowIdOfRequestReplyRelatedToScheduler(messageFlow.getId());
            }
        }
    }

    private void convertFlowNode(BpmnConverterContext context,
                                 ConversionResult conversionResult,
                                 CPIFlowComponent component,
                                 CPIFlowComponent parent,
                                 CPIIFlowEdge incomingEdge,
                                 int rowY) {
        BpmnModelInstance modelInstance = context.getModelInstance();
        boolean inExceptionSubprocess = conversionResult.getIntegrationProcessType() == ConversionResult.IntegrationProcessType.EXCEPTION_SUBPROCESS;
        // A copy, so the defaults added below never change the component's own map. putIfAbsent
        // keeps values the component already has, while put always overrides them.
        Map<String, String> properties = new LinkedHashMap<>(component.getProperties());
        FlowNode flowNode;
        int width;
        int height;
        switch (component.getCpiComponentType()) {
            case START_EVENT, TIMER_START_EVENT -> {
                StartEvent startEvent = modelInstance.newInstance(StartEvent.class);
                // Inside an exception subprocess every start event, timer or not, becomes an error
                // start event.
                if (inExceptionSubprocess) {
                    startEvent.getEventDefinitions().add(modelInstance.newInstance(ErrorEventDefinition.class));
                    properties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::ErrorStartEvent/version::1.0");
                } else if (component.getCpiComponentType() == CPIComponentType.TIMER_START_EVENT) {
                    startEvent.getEventDefinitions().add(modelInstance.newInstance(TimerEventDefinition.class));
                    properties.putIfAbsent("activityType", "StartTimerEvent");
                } else {
                    startEvent.getEventDefinitions().add(modelInstance.newInstance(MessageEventDefinition.class));
                }
                flowNode = startEvent;
                width = 32;
                height = 32;
            }
            case END_EVENT -> {
                EndEvent endEvent = modelInstance.newInstance(EndEvent.class);
                endEvent.getEventDefinitions().add(modelInstance.newInstance(MessageEventDefinition.class));
                flowNode = endEvent;
                width = 32;
                height = 32;
            }
            case REQUEST_REPLY, SEND -> {
                flowNode = modelInstance.newInstance(ServiceTask.class);
                properties.putIfAbsent("activityType", component.getCpiComponentType() == CPIComponentType.SEND ? "Send" : "ExternalCall");
                width = 100;
                height = 60;
            }
            case ROUTER -> {
                flowNode = modelInstance.newInstance(ExclusiveGateway.class);
                properties.putIfAbsent("activityType", "ExclusiveGateway");
                properties.putIfAbsent("throwException", "false");
                properties.putIfAbsent("cmdVariantUri", "ctype::FlowstepVariant/cname::GatewayRoute/version::1.0.0");
                width = 40;
                height = 40;
            }
            case PARALLEL_MULTICAST -> {
                flowNode = modelInstance.newInstance(ParallelGateway.class);
                properties.putIfAbsent("activityType", "Multicast");
                properties.putIfAbsent("cmdVariantUri", "ctype::FlowstepVariant/cname::ParallelMulticast/version::1.0.1");
                width = 40;
                height = 40;
            }
            case PROCESS_CALL -> {
                flowNode = modelInstance.newInstance(CallActivity.class);
                // The processId property holds the local process name on input and is replaced by
                // a generated id. The same name always maps to the same id, e.g. two calls to one
                // local process both get Process_5.
                String localProcessName = properties.get("processId");
                properties.put("processId", context.getLocalProcessNameToProcessId()
                    .computeIfAbsent(localProcessName, name -> context.nextId("Process")));
                width = 100;
                height = 60;
            }
            default -> {
                flowNode = modelInstance.newInstance(CallActivity.class);
                width = 100;
                height = 60;
            }
        }
        // The id prefix is the element type name with its first letter upper-cased, e.g.
        // "serviceTask" gives ServiceTask_7.
        flowNode.setId(context.nextId(flowNode.getElementType().getTypeName().substring(0, 1).toUpperCase() + flowNode.getElementType().getTypeName().substring(1)));
        flowNode.setName(component.getName());
        // The current scope is the active process or, after ExceptionSubprocessConverter ran, the
        // exception subprocess.
        context.getCurrentScope().addChildElement(flowNode);
        addProperties(context, flowNode, properties);

        // Example: depth 2 with xOffset 40 and xStep 200 gives x 440. In the main process's
        // exception subprocess, where xOffset is 250 and xStep 150, it gives 550.
        int x = context.getXOffset() + component.getDepth() * context.getXStep();
        // Centers the shape in the 60-pixel row: a 32-high event sits 14 below the row top, a
        // 40-high gateway 10, and a task 0.
        int shapeY = rowY + (60 - height) / 2;
        DrawShape.drawElementShape(context, flowNode, x, shapeY, height, width);
        context.getComponentToElement().put(component, flowNode);
        // The height passed is the 60-pixel row slot, not the shape height, so every flow node
        // grows the canvas and the next free row by the same amount.
        context.placeComponent(component, x, rowY, width, 60);

        BaseElement parentElement = parent != null ? context.getComponentToElement().get(parent) : null;
        // Any Participant parent is treated as a sender and gives a message flow, but only into an
        // interaction node; a FlowNode parent gives a sequence flow. Any other parent, or one not
        // yet converted, gives no link.
        if (parentElement instanceof Participant sender && flowNode instanceof InteractionNode interactionNode) {
            createMessageFlow(context, sender, interactionNode, incomingEdge, "Sender", parent, component);
        } else if (parentElement instanceof FlowNode parentFlowNode) {
            createSequenceFlow(context, parent, parentFlowNode, component, flowNode, incomingEdge);
            // Once the scheduler's request-reply message flow is known, the first flow node
            // reached from a request-reply in the main result is recorded, and only once. It stays
            // unset if that node is converted before the message flow is recorded.
            if (parent.getCpiComponentType() == CPIComponentType.REQUEST_REPLY
                && parentElement.getId() != null
                && context.getMessageFlowIdOfRequestReplyRelatedToScheduler() != null
                && context.getIflowElementIdAfterRequestReplyRelatedToScheduler() == null
                && conversionResult == context.getMainProcessConversionResult()) {
                context.setIflowElementIdAfterRequestReplyRelatedToScheduler(flowNode.getId());
            }
        }
    }

    /**
     * Links the flow both ways: the flow references source and target, and it is appended to the
     * source's outgoing and the target's incoming lists. It goes into the current scope, like its
     * nodes.
     */
    private void createSequenceFlow(BpmnConverterContext context,
                                    CPIFlowComponent parent,
                                    FlowNode source,
                                    CPIFlowComponent component,
                                    FlowNode target,
                                    CPIIFlowEdge edge) {
        BpmnModelInstance modelInstance = context.getModelInstance();
        SequenceFlow sequenceFlow = modelInstance.newInstance(SequenceFlow.class);
        sequenceFlow.setId(context.nextId("SequenceFlow"));
        context.getCurrentScope().addChildElement(sequenceFlow);
        sequenceFlow.setSource(source);
        sequenceFlow.setTarget(target);
        source.getOutgoing().add(sequenceFlow);
        target.getIncoming().add(sequenceFlow);
        if (edge != null && StringUtils.isNotEmpty(edge.getName())) {
            sequenceFlow.setName(edge.getName());
        }
        // Only exclusive-gateway sources get routing data. A default-route edge becomes the
        // gateway's default and its condition is then ignored; otherwise a non-empty condition
        // becomes an XML condition expression.
        if (source instanceof ExclusiveGateway exclusiveGateway && edge != null) {
            if (edge.isDefaultRoute()) {
                exclusiveGateway.setDefault(sequenceFlow);
            } else if (StringUtils.isNotEmpty(edge.getCondition())) {
                ConditionExpression conditionExpression = modelInstance.newInstance(ConditionExpression.class);
                conditionExpression.setTextContent(edge.getCondition());
                sequenceFlow.setConditionExpression(conditionExpression);
                addProperties(context, sequenceFlow, Map.of("expressionType", "XML", "cmdVariantUri", "ctype::FlowstepVariant/cname::GatewayRoute/version::1.0.0"));
            }
        }
        drawEdgeBetween(context, sequenceFlow, parent, component);
    }

    /**
     * Skipped (null) when the edge says no XSLT template was found for the adapter.
     */
    private MessageFlow createMessageFlow(BpmnConverterContext context,
                                          InteractionNode source,
                                          InteractionNode target,
                                          CPIIFlowEdge edge,
                                          String direction,
                                          CPIFlowComponent sourceComponent,
                                          CPIFlowComponent targetComponent) {
        Map<String, String> properties = new LinkedHashMap<>();
        // The edge name wins; without one, the flow is named after its direction, "Sender" or
        // "Receiver".
        String name = edge != null && StringUtils.isNotEmpty(edge.getName()) ? edge.getName() : direction;
        if (edge instanceof MessageFlowEdge messageFlowEdge) {
            if (!messageFlowEdge.isXsltFound()) {
                return null;
            }
            // Edge parameters go in first, so the putIfAbsent calls below never override a
            // ComponentType, direction or Name supplied by the edge.
            properties.putAll(messageFlowEdge.getParameters());
            if (messageFlowEdge.getComponentType() != null) {
                properties.putIfAbsent("ComponentType", messageFlowEdge.getComponentType());
            }
        }
        properties.putIfAbsent("direction", direction);
        properties.putIfAbsent("Name", name);
        MessageFlow messageFlow = context.getModelInstance().newInstance(MessageFlow.class);
        messageFlow.setId(context.nextId("MessageFlow"));
        messageFlow.setName(name);
        messageFlow.setSource(source);
        messageFlow.setTarget(target);
        // Message flows join pools, so they belong to the collaboration rather than to a process
        // scope.
        context.getCollaboration().getMessageFlows().add(messageFlow);
        addProperties(context, messageFlow, properties);
        drawEdgeBetween(context, messageFlow, sourceComponent, targetComponent);
        return messageFlow;
    }

    private void drawEdgeBetween(BpmnConverterContext context, BaseElement element, CPIFlowComponent source, CPIFlowComponent target) {
        int[] sourcePosition = context.getComponentToPosition().get(source);
        int[] targetPosition = context.getComponentToPosition().get(target);
        if (sourcePosition == null || targetPosition == null) {
            return;
        }
        // Draws from the source's right edge to the target's left edge, both 30 below the row top,
        // which is the middle of the 60-pixel slot. Example: a source at x 240 with width 100 on
        // row 100 starts the edge at (340, 130).
        DrawShape.drawEdge(context, element, sourcePosition[0] + sourcePosition[2], sourcePosition[1] + 30, targetPosition[0], targetPosition[1] + 30);
    }

    /**
     * Endpoint pools get no process; only the ifl:type value passed in tells senders from
     * receivers.
     */
    private Participant createEndpointParticipant(BpmnConverterContext context, String name, String type) {
        Participant participant = context.getModelInstance().newInstance(Participant.class);
        participant.setId(context.nextId("Participant"));
        participant.setName(name);
        context.getCollaboration().getParticipants().add(participant);
        addProperties(context, participant, Map.of("ifl:type", type));
        return participant;
    }
}
