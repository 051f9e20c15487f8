/*
 * Keeps a directed graph of iFlow components and the edges between them for one integration
 * process, with a root component and an optional exception subprocess graph. Vertices stay in
 * insertion order, each vertex owns an insertion-ordered set of outgoing edges, and each edge's
 * source and target are looked up by edge identity in two maps. addEdge adds missing endpoints
 * itself, and addVertex makes a vertex the root whenever no root is set. Subclasses only fix which
 * kind of process the graph is, while the creators in the conversion package rewire graphs by
 * removing edges and vertices and adding them again.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A directed graph of iFlow components (vertices) and flows (edges) for one integration process,
 * rooted at its first component. Vertices and edges keep insertion order.
 */
public abstract class ConversionResult {

    /**
     * Which kind of integration process a graph holds; each subclass returns one fixed value.
     */
    public enum IntegrationProcessType {
        MAIN,
        LOCAL,
        EXCEPTION_SUBPROCESS
    }

    private final Set<CPIFlowComponent> vertices = Collections.newSetFromMap(new LinkedHashMap<>());
    /**
     * Every vertex added gets an entry here; outgoingEdgesOf falls back to an empty set for
     * vertices without one.
     */
    private final Map<CPIFlowComponent, Set<CPIIFlowEdge>> outgoingEdges = new IdentityHashMap<>();
    /**
     * Edge endpoints, looked up by edge identity; addEdge fills both maps and removeEdge clears
     * both.
     */
    private final Map<CPIIFlowEdge, CPIFlowComponent> edgeSources = new IdentityHashMap<>();
    private final Map<CPIIFlowEdge, CPIFlowComponent> edgeTargets = new IdentityHashMap<>();

    @Getter
    @Setter
    private CPIFlowComponent rootElement;

    /**
     * Optional graph of the exception subprocess attached to this process; null until set.
     */
    @Getter
    @Setter
    private ExceptionSubprocessConversionResult exceptionSubprocessConversionResult;

    public abstract IntegrationProcessType getIntegrationProcessType();

    /**
     * Adds the vertex; the first vertex added becomes the root.
     */
    public void addVertex(CPIFlowComponent cpiFlowComponent) {
        // Only a newly added vertex gets an empty edge set, so adding a vertex twice keeps its
        // edges.
        if (vertices.add(cpiFlowComponent)) {
            outgoingEdges.put(cpiFlowComponent, new LinkedHashSet<>());
        }
        // Checked on every call, so after the root is set to null the next vertex added becomes
        // the root; the outbound pipeline creator relies on this.
        if (rootElement == null) {
            rootElement = cpiFlowComponent;
        }
    }

    /**
     * An edge object already in the graph is not detached from its old source here, so callers
     * that move an edge to a new source call removeEdge first.
     */
    public void addEdge(CPIFlowComponent source, CPIFlowComponent target, CPIIFlowEdge edge) {
        addVertex(source);
        addVertex(target);
        outgoingEdges.get(source).add(edge);
        edgeSources.put(edge, source);
        edgeTargets.put(edge, target);
    }

    public void removeEdge(CPIIFlowEdge edge) {
        // Removing an edge that is not in the graph does nothing, since its source comes back
        // null.
        CPIFlowComponent source = edgeSources.remove(edge);
        edgeTargets.remove(edge);
        if (source != null) {
            outgoingEdges.get(source).remove(edge);
        }
    }

    /**
     * Removes the vertex with its incoming and outgoing edges.
     */
    public void removeVertex(CPIFlowComponent cpiFlowComponent) {
        // The edge sets are copied because removeEdge changes the live set being iterated. The
        // root is left as it is, so callers that remove the root must set a new one.
        for (CPIIFlowEdge edge : Set.copyOf(outgoingEdgesOf(cpiFlowComponent))) {
            removeEdge(edge);
        }
        for (CPIIFlowEdge edge : Set.copyOf(incomingEdgesOf(cpiFlowComponent))) {
            removeEdge(edge);
        }
        vertices.remove(cpiFlowComponent);
        outgoingEdges.remove(cpiFlowComponent);
    }

    public Set<CPIFlowComponent> vertexSet() {
        return Collections.unmodifiableSet(vertices);
    }

    public Set<CPIIFlowEdge> outgoingEdgesOf(CPIFlowComponent cpiFlowComponent) {
        return Collections.unmodifiableSet(outgoingEdges.getOrDefault(cpiFlowComponent, Collections.emptySet()));
    }

    /**
     * Scans every edge, so the cost grows with the edge count; the result is a new set that
     * callers may iterate while removing edges, in IdentityHashMap order rather than insertion
     * order.
     */
    public Set<CPIIFlowEdge> incomingEdgesOf(CPIFlowComponent cpiFlowComponent) {
        Set<CPIIFlowEdge> incoming = new LinkedHashSet<>();
        edgeTargets.forEach((edge, target) -> {
            if (target == cpiFlowComponent) {
                incoming.add(edge);
            }
        });
        return incoming;
    }

    public CPIFlowComponent getEdgeSource(CPIIFlowEdge edge) {
        return edgeSources.get(edge);
    }

    public CPIFlowComponent getEdgeTarget(CPIIFlowEdge edge) {
        return edgeTargets.get(edge);
    }

    /**
     * Counts the vertices whose type is the given constant; an empty graph gives 0.
     */
    public long calculateCountOfComponentsByType(CPIComponentType cpiComponentType) {
        return vertices.stream().filter(vertex -> cpiComponentType == vertex.getCpiComponentType()).count();
    }
}
