/*
 * Moves each run of consecutive mapping steps in a main-process graph into a new local-process
 * graph and puts a process call in its place. create first walks the whole graph from the root and
 * collects the runs, and only then rewires the graph chain by chain, because the rewiring removes
 * the vertices and edges the walk moves along. Each run gets a unique name built from the receiver
 * of its first step, is logged to the optional migration log, and comes back as one
 * LocalProcessConversionResult. The main graph passed in is changed in place.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves the mapping steps of each routing branch of the main process into a local integration
 * process of their own and calls it from the main process. A chain of consecutive mapping steps
 * (message/XSLT mappings and steps flagged putInMappingsLocalProcess) becomes one local process:
 * start event, the steps, end event. In the main process the chain is replaced by a process
 * call.
 */
public class LocalIntegrationProcessesCreator extends LocalIntegrationProcessOperations {

    protected final MigrationOptions migrationOptions;
    protected final Map<XsltKey, XsltData> xsltMap;
    /**
     * May stay null, in which case MigrationLogger only writes to the application log; set it
     * through withMigrationLogData before create to collect messages.
     */
    protected MigrationLogData migrationLogData;

    public LocalIntegrationProcessesCreator(MigrationOptions migrationOptions, Map<XsltKey, XsltData> xsltMap) {
        this.migrationOptions = migrationOptions;
        this.xsltMap = xsltMap;
    }

    public LocalIntegrationProcessesCreator withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public List<LocalProcessConversionResult> create(MainProcessConversionResult conversionResult) {
        List<LocalProcessConversionResult> localProcessConversionResults = new ArrayList<>();
        // A graph without a root has nothing to walk and yields an empty list.
        if (conversionResult.getRootElement() == null) {
            return localProcessConversionResults;
        }
        // Example: Start -> MM1 -> XSLT1 -> Receiver, with MM1 in the branch of receiver R, gives
        // one chain [MM1, XSLT1]; the main graph becomes Start -> process call -> Receiver and the
        // local process is Start Mappings R -> MM1 -> XSLT1 -> End Mappings R.
        List<List<CPIFlowComponent>> chains = new ArrayList<>();
        collectMappingChains(conversionResult, conversionResult.getRootElement(), chains, new HashSet<>());
        // Shared over all chains so that two branches with the same receiver get distinct names.
        Set<String> usedNames = new HashSet<>();
        for (List<CPIFlowComponent> chain : chains) {
            String localProcessName = buildUniqueName(chain.getFirst(), usedNames);
            localProcessConversionResults.add(extractChain(conversionResult, chain, localProcessName));
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.INFO,
                MigrationLogStage.LOCAL_PROCESSES_CREATION,
                String.format("%d step(s) were moved to the local integration process '%s'", chain.size(), localProcessName),
                localProcessName
            );
        }
        return localProcessConversionResults;
    }

    /**
     * Pre-order walk; a chain starts at a mapping step and goes on while each step has exactly
     * one successor that is a mapping step reached only from it.
     */
    private void collectMappingChains(MainProcessConversionResult conversionResult,
                                      CPIFlowComponent vertex,
                                      List<List<CPIFlowComponent>> chains,
                                      Set<CPIFlowComponent> visited) {
        // visited stops the walk at vertices already reached through another path or a loop, so
        // each step lands in at most one chain.
        if (!visited.add(vertex)) {
            return;
        }
        CPIFlowComponent current = vertex;
        if (isMappingStep(vertex)) {
            List<CPIFlowComponent> chain = new ArrayList<>();
            chain.add(vertex);
            // Extends the chain only through a single outgoing edge into a mapping step whose only
            // incoming edge is that one; e.g. in A -> B with B also reached from C, the chain
            // stays [A] and B starts a chain of its own when the walk reaches it.
            while (conversionResult.outgoingEdgesOf(current).size() == 1) {
                CPIFlowComponent next = conversionResult.getEdgeTarget(conversionResult.outgoingEdgesOf(current).iterator().next());
                if (!isMappingStep(next) || conversionResult.incomingEdgesOf(next).size() != 1) {
                    break;
                }
                chain.add(next);
                // Chain members are marked visited so the walk never starts a second chain inside
                // this one.
                visited.add(next);
                current = next;
            }
            chains.add(chain);
        }
        // The walk goes on from the chain's last step, or from the vertex itself when it is no
        // mapping step, so steps inside a chain are not walked again.
        for (CPIIFlowEdge edge : List.copyOf(conversionResult.outgoingEdgesOf(current))) {
            collectMappingChains(conversionResult, conversionResult.getEdgeTarget(edge), chains, visited);
        }
    }

    /**
     * Message and XSLT mappings always count; any other step counts only when its
     * putInMappingsLocalProcess flag is set.
     */
    private boolean isMappingStep(CPIFlowComponent component) {
        return component.isPutInMappingsLocalProcess()
            || component.getCpiComponentType() == CPIComponentType.MESSAGE_MAPPING
            || component.getCpiComponentType() == CPIComponentType.XSLT_MAPPING;
    }

    private LocalProcessConversionResult extractChain(MainProcessConversionResult conversionResult,
                                                      List<CPIFlowComponent> chain,
                                                      String localProcessName) {
        CPIFlowComponent first = chain.getFirst();
        CPIFlowComponent last = chain.getLast();
        // The process call takes the routing info of the chain's first step, so it stays in the
        // same branch.
        CPIFlowComponent processCall = CPIFlowComponentUtils.createProcessCall(localProcessName, first.getRoutingInfo());

        // main process: predecessor -> process call -> successors of the chain
        for (CPIIFlowEdge incomingEdge : conversionResult.incomingEdgesOf(first)) {
            // incomingEdgesOf returns a new set, so edges can be moved inside this loop; each edge
            // object is kept with its source and only its target becomes the process call.
            CPIFlowComponent source = conversionResult.getEdgeSource(incomingEdge);
            conversionResult.removeEdge(incomingEdge);
            conversionResult.addEdge(source, processCall, incomingEdge);
        }
        // Edges and their targets are copied before any removal, since the edge set is a live view
        // and removeEdge drops the target mapping.
        List<CPIIFlowEdge> outgoingEdgesOfLast = List.copyOf(conversionResult.outgoingEdgesOf(last));
        List<CPIFlowComponent> successors = outgoingEdgesOfLast.stream().map(conversionResult::getEdgeTarget).toList();
        for (int ind = 0; ind < outgoingEdgesOfLast.size(); ind++) {
            // The source changes from the last step to the process call, so the edge leaves the
            // last step's outgoing set before it is added again; the same edge objects are reused
            // in their old order.
            conversionResult.removeEdge(outgoingEdgesOfLast.get(ind));
            conversionResult.addEdge(processCall, successors.get(ind), outgoingEdgesOfLast.get(ind));
        }
        // removeVertex never moves the root, so a chain that starts at the root hands it to the
        // process call.
        if (conversionResult.getRootElement() == first) {
            conversionResult.setRootElement(processCall);
        }
        // Removing the steps also drops the edges between them; the same step objects are then
        // placed in the local graph below.
        chain.forEach(conversionResult::removeVertex);

        // local process: start -> chain -> end
        LocalProcessConversionResult localProcessConversionResult = new LocalProcessConversionResult(localProcessName);
        // The start event is added first so it becomes the local graph's root; new edges then link
        // start, each step in chain order, and the end event.
        CPIFlowComponent previous = CPIFlowComponentUtils.createStartEvent("Start " + localProcessName);
        localProcessConversionResult.addVertex(previous);
        for (CPIFlowComponent step : chain) {
            localProcessConversionResult.addEdge(previous, step, new CPIIFlowEdge());
            previous = step;
        }
        localProcessConversionResult.addEdge(previous, CPIFlowComponentUtils.createEndEvent("End " + localProcessName), new CPIIFlowEdge());
        return localProcessConversionResult;
    }

    /**
     * Example: two chains whose first steps name receiver R get "Mappings R" and "Mappings R 2";
     * without routing info or with an empty receiver name the base is "Mappings". usedNames.add
     * both tests and reserves a name.
     */
    private String buildUniqueName(CPIFlowComponent first, Set<String> usedNames) {
        String baseName = first.getRoutingInfo() != null && !first.getRoutingInfo().getReceiverName().isEmpty()
            ? "Mappings " + first.getRoutingInfo().getReceiverName()
            : "Mappings";
        String name = baseName;
        int suffix = 2;
        while (!usedNames.add(name)) {
            name = baseName + " " + suffix++;
        }
        return name;
    }
}
