/*
 * Rewrites a main-process graph into one of the pipeline iFlows that talk through a JMS queue,
 * after first moving its mapping chains into local processes through
 * LocalIntegrationProcessesCreator. The inbound variant replaces every receiver with a single JMS
 * queue receiver; the outbound variant replaces the sender at the root with a JMS queue sender.
 * Queue edges come from createJmsMessageFlowEdge, which is given iflowExternalProperties and the
 * XSLT map, and are used when it reports an XSLT as found. A separate method gives the main
 * process an exception subprocess, and every public method changes the graph passed in place.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ExceptionSubprocessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits a PI integrated configuration into the iFlows of the pipeline pattern, decoupled by a JMS
 * queue. The inbound iFlow receives from the sender and hands the message over to the queue
 * instead of calling the receivers; the outbound iFlow reads the queue instead of the sender.
 * Both keep their mapping steps in local integration processes. The queue name is an external
 * parameter (jmsQueueName) of the iFlow.
 */
public class PipelineIFlowCreator extends LocalIntegrationProcessOperations {

    private final MigrationOptions migrationOptions;
    private final Map<XsltKey, XsltData> xsltMap;
    /**
     * Optional; passed on to the local-process creator and to createJmsMessageFlowEdge, so set it
     * through withMigrationLogData before the create methods.
     */
    private MigrationLogData migrationLogData;

    /**
     * Handed to every createJmsMessageFlowEdge call and exposed by its getter; one map collects
     * over all calls made on this creator.
     */
    @Getter
    private final Map<String, String> iflowExternalProperties = new LinkedHashMap<>();

    public PipelineIFlowCreator(MigrationOptions migrationOptions, Map<XsltKey, XsltData> xsltMap) {
        this.migrationOptions = migrationOptions;
        this.xsltMap = xsltMap;
    }

    public PipelineIFlowCreator withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public List<LocalProcessConversionResult> createLocalProcessesForInboundIFlow(MainProcessConversionResult conversionResult) {
        // Mapping chains are extracted first, on the full graph, before any receiver is replaced.
        List<LocalProcessConversionResult> localProcessConversionResults = createMappingLocalProcesses(conversionResult);
        // The queue name falls back from the inbound processing queue option to the general JMS
        // queue option to the PIPQ01_QUEUE constant; null, empty and whitespace-only values count
        // as blank.
        String queueName = StringUtils.defaultIfBlank(
            migrationOptions.getInboundProcessingQueueName(),
            StringUtils.defaultIfBlank(migrationOptions.getJmsQueueName(), MigrationOptions.PIPQ01_QUEUE)
        );
        // Receivers are collected into a list first because vertexSet is a live view and the loop
        // below removes vertices.
        List<CPIFlowComponent> receivers = conversionResult.vertexSet().stream()
            .filter(vertex -> vertex.getCpiComponentType() == CPIComponentType.RECEIVER)
            .toList();
        // Without receivers the graph keeps only the changes made by the local-process extraction.
        if (receivers.isEmpty()) {
            return localProcessConversionResults;
        }
        // One queue receiver vertex is shared by every source; addEdge adds it to the graph on
        // first use.
        CPIFlowComponent jmsReceiver = new CPIFlowComponent(CPIComponentType.RECEIVER, "JMS_Queue");
        for (CPIFlowComponent receiver : receivers) {
            // Sources are read before removeVertex, which also drops the incoming edges they are
            // found through.
            List<CPIFlowComponent> sources = conversionResult.incomingEdgesOf(receiver).stream()
                .map(conversionResult::getEdgeSource)
                .toList();
            conversionResult.removeVertex(receiver);
            for (CPIFlowComponent source : sources) {
                // A new edge per source; when no XSLT is found that source gets no edge to the
                // queue.
                MessageFlowEdge messageFlowEdge = createJmsMessageFlowEdge(iflowExternalProperties, null, xsltMap, queueName, false, migrationLogData);
                if (messageFlowEdge.isXsltFound()) {
                    conversionResult.addEdge(source, jmsReceiver, messageFlowEdge);
                }
            }
        }
        return localProcessConversionResults;
    }

    public List<LocalProcessConversionResult> createLocalProcessesForOutboundIFlow(MainProcessConversionResult conversionResult) {
        List<LocalProcessConversionResult> localProcessConversionResults = createMappingLocalProcesses(conversionResult);
        // The outbound variant falls back from the JMS queue option to the PIPX01_QUEUE constant
        // only.
        String queueName = StringUtils.defaultIfBlank(migrationOptions.getJmsQueueName(), MigrationOptions.PIPX01_QUEUE);
        CPIFlowComponent root = conversionResult.getRootElement();
        // Only a graph rooted at a sender is rewritten; otherwise just the local processes are
        // returned.
        if (root == null || root.getCpiComponentType() != CPIComponentType.SENDER) {
            return localProcessConversionResults;
        }
        MessageFlowEdge messageFlowEdge = createJmsMessageFlowEdge(iflowExternalProperties, null, xsltMap, queueName, true, migrationLogData);
        CPIFlowComponent jmsSender = new CPIFlowComponent(CPIComponentType.SENDER, "JMS_Queue");
        // Sender edges and their targets are copied before the sender is removed, since
        // removeVertex drops them.
        List<CPIIFlowEdge> senderEdges = List.copyOf(conversionResult.outgoingEdgesOf(root));
        List<CPIFlowComponent> startEvents = senderEdges.stream().map(conversionResult::getEdgeTarget).toList();
        conversionResult.removeVertex(root);
        // Clearing the root lets the next addVertex make the queue sender the new root, because
        // removeVertex leaves the root untouched.
        conversionResult.setRootElement(null);
        conversionResult.addVertex(jmsSender);
        for (CPIFlowComponent startEvent : startEvents) {
            // Without an XSLT the queue sender is still linked to each start event, through a
            // plain edge.
            conversionResult.addEdge(jmsSender, startEvent, messageFlowEdge.isXsltFound() ? messageFlowEdge : new CPIIFlowEdge());
        }
        return localProcessConversionResults;
    }

    /**
     * The inbound conversion iFlow keeps its steps in the main process; on an error the exception
     * subprocess records the error in a property and ends the message.
     */
    public void addExceptionSubprocessForPipelineInboundConversionProfile(MainProcessConversionResult conversionResult) {
        // Builds Error Start -> Set error details -> Error End; the content modifier's property
        // table creates the property pipelineErrorMessage from the expression
        // ${exception.message}. The main graph itself is not changed; its exception subprocess is
        // set, replacing any earlier one.
        ExceptionSubprocessConversionResult exceptionSubprocessConversionResult = new ExceptionSubprocessConversionResult();
        CPIFlowComponent startEvent = CPIFlowComponentUtils.createStartEvent("Error Start");
        exceptionSubprocessConversionResult.addVertex(startEvent);
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>expression</cell><cell id='Value'>${exception.message}</cell><cell id='Default'></cell><cell id='Name'>pipelineErrorMessage</cell><cell id='Datatype'></cell></row>")
            .headerTable("")
            .wrapContent("")
            .build();
        CPIFlowComponent errorDetails = CPIFlowComponentUtils.createContentModifier(contentModifier, "Set error details", null);
        exceptionSubprocessConversionResult.addEdge(startEvent, errorDetails, new CPIIFlowEdge());
        exceptionSubprocessConversionResult.addEdge(errorDetails, CPIFlowComponentUtils.createEndEvent("Error End"), new CPIIFlowEdge());
        conversionResult.setExceptionSubprocessConversionResult(exceptionSubprocessConversionResult);
    }

    private List<LocalProcessConversionResult> createMappingLocalProcesses(MainProcessConversionResult conversionResult) {
        // A fresh creator per call, sharing this creator's options, XSLT map and log.
        return new LocalIntegrationProcessesCreator(migrationOptions, xsltMap)
            .withMigrationLogData(migrationLogData)
            .create(conversionResult);
    }
}
