/*
 * Creates BPMN diagram elements for model elements and appends each to the context's diagram
 * plane. drawElementShape gives a shape fixed bounds and records on the context the lowest bottom
 * edge of any pool that owns a process. drawEdge gives an edge exactly two waypoints. Shape and
 * edge ids are built from the element id, so drawing one element twice yields duplicate ids.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder;

import com.garravan.irt.devops.pitocpimigration.bpmn.converter.BpmnConverterContext;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnEdge;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;
import org.camunda.bpm.model.bpmn.instance.di.Waypoint;

/**
 * Draws shapes and edges into the diagram plane of the model being built.
 */
public final class DrawShape {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private DrawShape() {
    }

    /**
     * Note the argument order: height comes before width. The shape is added to the plane before
     * it is returned.
     */
    public static BpmnShape drawElementShape(BpmnConverterContext bpmnConverterContext,
                                             BaseElement element,
                                             int x,
                                             int y,
                                             int height,
                                             int width) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        BpmnShape bpmnShape = modelInstance.newInstance(BpmnShape.class);
        // The id is a prefix plus the element id; for example, element "Process_1" gets
        // "BPMNShape_Process_1".
        bpmnShape.setId("BPMNShape_" + element.getId());
        bpmnShape.setBpmnElement(element);
        // Pools are marked horizontal.
        if (element instanceof Participant) {
            bpmnShape.setHorizontal(true);
        }
        // Subprocesses are marked expanded, so their content is drawn inside the shape.
        if (element instanceof SubProcess) {
            bpmnShape.setExpanded(true);
        }
        Bounds bounds = modelInstance.newInstance(Bounds.class);
        bounds.setX(x);
        bounds.setY(y);
        bounds.setHeight(height);
        bounds.setWidth(width);
        bpmnShape.setBounds(bounds);
        bpmnConverterContext.getBpmnPlane().addChildElement(bpmnShape);
        // Only pools that own a process count here. Math.max means the value only grows: a pool at
        // y 100 with height 140 raises it to at least 240, and a smaller pool drawn later leaves
        // it unchanged.
        if (element instanceof Participant && ((Participant) element).getProcess() != null) {
            bpmnConverterContext.setLowestPoolBottom(Math.max(bpmnConverterContext.getLowestPoolBottom(), y + height));
        }
        return bpmnShape;
    }

    /**
     * A straight edge from (sourceX, sourceY) to (targetX, targetY).
     */
    public static BpmnEdge drawEdge(BpmnConverterContext bpmnConverterContext,
                                    BaseElement element,
                                    int sourceX,
                                    int sourceY,
                                    int targetX,
                                    int targetY) {
        // Draws a straight edge for the element and adds it to the context's plane.
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        BpmnEdge bpmnEdge = modelInstance.newInstance(BpmnEdge.class);
        // The id follows the same scheme as shapes, using the prefix "BPMNEdge_".
        bpmnEdge.setId("BPMNEdge_" + element.getId());
        bpmnEdge.setBpmnElement(element);
        // The source point goes first and the target point second, which sets the edge's
        // direction; no bend points are ever added.
        bpmnEdge.getWaypoints().add(waypoint(modelInstance, sourceX, sourceY));
        bpmnEdge.getWaypoints().add(waypoint(modelInstance, targetX, targetY));
        bpmnConverterContext.getBpmnPlane().addChildElement(bpmnEdge);
        return bpmnEdge;
    }

    private static Waypoint waypoint(BpmnModelInstance modelInstance, int x, int y) {
        Waypoint waypoint = modelInstance.newInstance(Waypoint.class);
        waypoint.setX(x);
        waypoint.setY(y);
        return waypoint;
    }
}
