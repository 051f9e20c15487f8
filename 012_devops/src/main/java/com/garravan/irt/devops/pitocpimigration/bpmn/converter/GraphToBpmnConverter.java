/*
 * Builds a BPMN integration-flow XML from component graphs. The entry point first picks, from the
 * profile type, which local processes to create. It then flattens the main graph depth-first into
 * an ordered list, each component carrying its depth, and hands each component to a type-specific
 * converter. A shared BpmnConverterContext carries the model, the current process and the canvas
 * size from one step to the next. The main process is drawn first, then its exception subprocess,
 * then every local process stacked below it. The model is then validated, serialized, parsed again
 * to swap the diagram and expand subprocesses, and finally rewritten to the bpmn2/ifl prefix
 * layout.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.common.util.bpmn.BpmnUtils;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ExceptionSubprocessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses.LocalIntegrationProcessesCreator;
import com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses.PipelineIFlowCreator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;

import static java.lang.String.format;

/**
 * Converts graph to bpmn xml
 *
 */
@Slf4j
public class GraphToBpmnConverter {

    /**
     * Lower bound on the drawn pool width, applied to both main and local participants, so a flow
     * with few steps still gets a 700-wide pool.
     */
    private static final int MINIMAL_PROCESS_WIDTH = 700;

    private final MigrationOptions migrationOptions;

    /**
     * Handed to every local-process and pipeline creator; the single-argument constructor leaves
     * it as an immutable empty map.
     */
    private final Map<XsltKey, XsltData> xsltMap;

    /**
     * Not final and null until withMigrationLogData is called; it is passed on to creators and
     * converters as it is at the time convert runs.
     */
    private MigrationLogData migrationLogData;

    public GraphToBpmnConverter(MigrationOptions migrationOptions) {
        this.migrationOptions = migrationOptions;
        this.xsltMap = Collections.emptyMap();
    }

    public GraphToBpmnConverter(MigrationOptions migrationOptions, Map<XsltKey, XsltData> xsltMap) {
        this.migrationOptions = migrationOptions;
        this.xsltMap = xsltMap;
    }

    /**
     * Fluent setter returning this, so it can be chained on construction; it must be called before
     * convert for the creators and converters to receive the data.
     */
    public GraphToBpmnConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    /**
     * Convert Graph to BPMN (BPMN is created in memory)
     *
     * @deprecated Use {@link #convert(MainProcessConversionResult, String)} method instead.
     * @param conversionResult an original {@link MainProcessConversionResult} created from PI iFlow
     * @return conversion result with the bpmn xml
     */
    @Deprecated
    public GraphToBpmnConversionResult convert(MainProcessConversionResult conversionResult) {
        // Passing null makes StringUtils.isNotEmpty false later, so the generated diagram is kept
        // as is.
        return convert(conversionResult, null);
    }

    /**
     * Convert Graph to BPMN (BPMN is created in memory)
     *
     * @param conversionResult an original {@link MainProcessConversionResult} created from PI iFlow
     * @param bpmnXmlCalculatedExternally bpmn xml whose diagram replaces the generated one, if not empty
     * @return conversion result with the bpmn xml
     */
    public GraphToBpmnConversionResult convert(MainProcessConversionResult conversionResult, String bpmnXmlCalculatedExternally) {
        // create local processes depending on the profile type
        List<LocalProcessConversionResult> localProcessConversionResults;

        // The profile decides which local processes exist. PIPELINE_INBOUND_CONVERSION and any
        // unlisted profile produce none; the conversion profile works on conversionResult itself
        // instead.
        switch (migrationOptions.getProfileType()) {
            case LOCAL_PROCESSES:
                LocalIntegrationProcessesCreator localIntegrationProcessesCreator = new LocalIntegrationProcessesCreator(
                    migrationOptions,
                    xsltMap
                ).withMigrationLogData(migrationLogData);
                localProcessConversionResults = localIntegrationProcessesCreator.create(conversionResult);
                break;
            case PIPELINE_INBOUND:
                PipelineIFlowCreator inboundIFlowCreator = new PipelineIFlowCreator(migrationOptions, xsltMap).withMigrationLogData(migrationLogData);
                localProcessConversionResults = inboundIFlowCreator.createLocalProcessesForInboundIFlow(conversionResult);
                break;
            case PIPELINE_INBOUND_CONVERSION:
                PipelineIFlowCreator inboundConversionIFlowCreator = new PipelineIFlowCreator(migrationOptions, xsltMap).withMigrationLogData(migrationLogData);
                // Runs before the main result's exception subprocess is read below, so whatever
                // this call attaches to conversionResult is converted and drawn with the main
                // process.
                inboundConversionIFlowCreator.addExceptionSubprocessForPipelineInboundConversionProfile(conversionResult);
                localProcessConversionResults = Collections.emptyList();
                break;
            case PIPELINE_OUTBOUND:
                PipelineIFlowCreator outboundIFlowCreator = new PipelineIFlowCreator(migrationOptions, xsltMap).withMigrationLogData(migrationLogData);
                localProcessConversionResults = outboundIFlowCreator.createLocalProcessesForOutboundIFlow(conversionResult);
                break;
            default:
                localProcessConversionResults = Collections.emptyList();
        }

        CPIFlowComponent rootCpiFlowComponent = conversionResult.getRootElement();

        List<CPIFlowComponent> orderedCpiFlowComponents = new ArrayList<>();
        // Fills the list in pre-order starting at depth 0 and writes each component's depth onto
        // the component; the width calculation and the neighbour lookups both rely on those
        // depths.
        buildOrderedListOfCPIFlowComponents(conversionResult, rootCpiFlowComponent, orderedCpiFlowComponents, 0);

        // For the main process the width is maxDepth * 200 over non-sender/receiver components,
        // e.g. a deepest step at depth 3 gives 600.
        int canvasWidthForTheMainProcess = calculateCanvasWidth(orderedCpiFlowComponents, ConversionResult.IntegrationProcessType.MAIN);

        BpmnConverterContext bpmnConverterContext = new BpmnConverterContext(conversionResult);
        // Receiver names are gathered from the main graph and from all local graphs before any
        // element is converted, so converters see receivers that only appear in local processes.
        bpmnConverterContext.setReceiverNames(fetchAllReceiverNames(conversionResult, localProcessConversionResults));

        // The main element converter runs with no component, before the canvas width is set and
        // before any ordered element is converted.
        ConverterFactory.getMainElementConverter().withMigrationLogData(migrationLogData).convert(bpmnConverterContext, null);
        bpmnConverterContext.setCanvasWidth(canvasWidthForTheMainProcess);

        convertOrderedCpiIFlowElements(orderedCpiFlowComponents, bpmnConverterContext);

        // Drawn after all main components are converted so that the context's canvas height
        // already covers them.
        drawMainProcess(bpmnConverterContext, conversionResult.getExceptionSubprocessConversionResult() != null);
        convertExceptionSubprocess(
            bpmnConverterContext,
            conversionResult.getExceptionSubprocessConversionResult(),
            200
        );

        // Local processes run after the main pool is drawn; each one reads the canvas height the
        // previous step left behind, so the pools stack vertically.
        for (LocalProcessConversionResult localProcessConversionResult : localProcessConversionResults) {
            convertLocalProcess(bpmnConverterContext, localProcessConversionResult);
        }

        // Camunda's validateModel checks the in-memory model against the BPMN schema and throws if
        // it fails, so nothing is serialized from an invalid model.
        Bpmn.validateModel(bpmnConverterContext.getModelInstance());

        // If diagram replacement or subprocess expansion fails, the unprocessed serialized model
        // is used instead.
        String bpmnXml = expandSubprocessesAndReplaceBpmnDiagramIfPossible(
            bpmnXmlCalculatedExternally,
            Bpmn.convertToString(bpmnConverterContext.getModelInstance())
        );
        // Besides the XML, the result carries the receiver-to-element mapping and the scheduler
        // request-reply ids that the converters recorded in the context.
        return GraphToBpmnConversionResult.of(
            customizeBpmnXmlToCpiIflowStructure(bpmnXml),
            bpmnConverterContext.getPiReceiverInfoToIFlowElementId(),
            bpmnConverterContext.getMessageFlowIdOfRequestReplyRelatedToScheduler(),
            bpmnConverterContext.getIflowElementIdAfterRequestReplyRelatedToScheduler()
        );
    }

    /**
     * Appends local processes to a model already held by the given context, with no external
     * diagram, and returns the customized XML. The context must already contain the main process
     * for the stacking by canvas height to work.
     */
    public String insertIntoExistingIFlow(List<LocalProcessConversionResult> localProcessConversionResults,
                                          BpmnConverterContext bpmnConverterContext) {
        for (LocalProcessConversionResult localProcessConversionResult : localProcessConversionResults) {
            convertLocalProcess(bpmnConverterContext, localProcessConversionResult);
        }

        Bpmn.validateModel(bpmnConverterContext.getModelInstance());

        String bpmnXml = expandSubprocessesAndReplaceBpmnDiagramIfPossible(
            null,
            Bpmn.convertToString(bpmnConverterContext.getModelInstance())
        );
        return customizeBpmnXmlToCpiIflowStructure(bpmnXml);
    }

    private void convertLocalProcess(BpmnConverterContext bpmnConverterContext, LocalProcessConversionResult localProcessConversionResult) {
        // Switches the context to the local process so that the converters below add their
        // elements there and not to the main process.
        bpmnConverterContext.useLocalProcessConversionResult(localProcessConversionResult);
        // Captured before any local element is converted; the pool's top edge is placed 50 above
        // this value.
        int canvasHeightBeforeProcessingLocalIntegrationProcess = bpmnConverterContext.getCanvasHeight();
        List<CPIFlowComponent> localProcessOrderedCpiFlowComponents = new ArrayList<>();
        buildOrderedListOfCPIFlowComponents(
            localProcessConversionResult,
            localProcessConversionResult.getRootElement(),
            localProcessOrderedCpiFlowComponents,
            0
        );
        // Local width uses (maxDepth + 1) * 200, so a local process whose deepest step is at depth
        // 0 still gets 200.
        int canvasWidth = calculateCanvasWidth(localProcessOrderedCpiFlowComponents, ConversionResult.IntegrationProcessType.LOCAL);
        bpmnConverterContext.setCanvasWidth(canvasWidth);
        LocalIntegrationProcessConverter localIntegrationProcessConverter = new LocalIntegrationProcessConverter();
        localIntegrationProcessConverter.convert(bpmnConverterContext, null);
        convertOrderedCpiIFlowElements(localProcessOrderedCpiFlowComponents, bpmnConverterContext);
        drawLocalProcess(
            bpmnConverterContext,
            localProcessConversionResult,
            canvasHeightBeforeProcessingLocalIntegrationProcess
        );
        // Only has an effect when the local result has an exception subprocess; otherwise
        // convertExceptionSubprocess returns at once.
        convertExceptionSubprocess(
            bpmnConverterContext,
            localProcessConversionResult.getExceptionSubprocessConversionResult(),
            -40
        );
    }

    /**
     * Collects receiver names from both the main graph and every local graph's vertices; the
     * result is a Set, so a receiver used in several processes appears once.
     */
    private Set<String> fetchAllReceiverNames(MainProcessConversionResult conversionResult,
                                      List<LocalProcessConversionResult> localProcessConversionResults) {
        return Stream.concat(
                conversionResult.vertexSet().stream(),
                localProcessConversionResults.stream().flatMap(localProcessConversionResult -> localProcessConversionResult.vertexSet().stream())
            )
            .filter(currentCpiFlowComponent -> CPIComponentType.RECEIVER.equals(currentCpiFlowComponent.getCpiComponentType()))
            .map(CPIFlowComponent::getName)
            .collect(Collectors.toSet());
    }

    /**
     * Example: canvas height 300 with an exception subprocess gives height 300 + 100 + 200 = 600.
     */
    private void drawMainProcess(BpmnConverterContext bpmnConverterContext, boolean hasExceptionSubprocess) {
        int height = bpmnConverterContext.getCanvasHeight() + 100;
        if (hasExceptionSubprocess) {
            height += 200;
        }
        boolean hasSenderComponent = bpmnConverterContext.getMainProcessConversionResult()
            .calculateCountOfComponentsByType(CPIComponentType.SENDER) > 0;
        // Without a sender the pool is widened by 200 and starts at x -40 instead of 160. For
        // example, canvas width 400 gives 650, which is raised to 700.
        int width = bpmnConverterContext.getCanvasWidth() + 50;
        if (!hasSenderComponent) {
            width += 200;
        }
        if (width < MINIMAL_PROCESS_WIDTH) {
            width = MINIMAL_PROCESS_WIDTH;
        }
        DrawShape.drawElementShape(
            bpmnConverterContext,
            bpmnConverterContext.getParticipant(),
            hasSenderComponent ? 160 : -40,
            0,
            height,
            width
        );
    }

    /**
     * Sizes the local pool from the local canvas height, plus 200 when an exception subprocess
     * follows, and from the canvas width plus 100, floored at 700. Example: width 800 gives 900.
     */
    private void drawLocalProcess(BpmnConverterContext bpmnConverterContext,
                                  LocalProcessConversionResult localProcessConversionResult,
                                  int canvasHeightBeforeProcessingLocalIntegrationProcess) {
        int height = bpmnConverterContext.getLocalCanvasHeight();
        if (localProcessConversionResult.getExceptionSubprocessConversionResult() != null) {
            height += 200;
        }
        int width = bpmnConverterContext.getCanvasWidth() + 100;
        if (width < MINIMAL_PROCESS_WIDTH) {
            width = MINIMAL_PROCESS_WIDTH;
        }
        // A local process whose root is a sender starts at x 160; any other starts at -50.
        DrawShape.drawElementShape(
            bpmnConverterContext,
            bpmnConverterContext.getLocalParticipant(),
            CPIComponentType.SENDER.equals(localProcessConversionResult.getRootElement().getCpiComponentType()) ? 160 : -50,
            canvasHeightBeforeProcessingLocalIntegrationProcess - 50,
            height,
            width
        );
    }

    /**
     * A null result means there is no exception subprocess and nothing is drawn. Otherwise its
     * components are converted, and the shape is drawn with a fixed size of 150 by 600, 180 above
     * the current canvas height.
     */
    private void convertExceptionSubprocess(BpmnConverterContext bpmnConverterContext,
                                            ExceptionSubprocessConversionResult exceptionSubprocessConversionResult,
                                            int x) {
        if (exceptionSubprocessConversionResult == null) {
            return;
        }

        // Must precede the converter calls so the converted elements land inside the exception
        // subprocess rather than the enclosing process.
        bpmnConverterContext.useExceptionSubprocessConversionResult();

        List<CPIFlowComponent> exceptionSubprocessOrderedCpiFlowComponents = new ArrayList<>();
        buildOrderedListOfCPIFlowComponents(
            exceptionSubprocessConversionResult,
            exceptionSubprocessConversionResult.getRootElement(),
            exceptionSubprocessOrderedCpiFlowComponents,
            0
        );

        ExceptionSubprocessConverter exceptionSubprocessConverter = new ExceptionSubprocessConverter();
        exceptionSubprocessConverter.convert(bpmnConverterContext, null);
        convertOrderedCpiIFlowElements(exceptionSubprocessOrderedCpiFlowComponents, bpmnConverterContext);
        DrawShape.drawElementShape(
            bpmnConverterContext,
            bpmnConverterContext.getExceptionSubProcess(),
            x,
            bpmnConverterContext.getCanvasHeight() - 180,
            150,
            600
        );
    }

    /**
     * Each component is converted in flattened order by the converter registered for its type.
     * Each one also receives its computed siblings and children, so converters that branch can
     * connect to them.
     */
    private void convertOrderedCpiIFlowElements(List<CPIFlowComponent> orderedCpiFlowComponents, BpmnConverterContext bpmnConverterContext) {
        log.debug("Convert ordered elements of {}", bpmnConverterContext.getCurrentProcessId());
        for (int i = 0; i < orderedCpiFlowComponents.size(); i++) {
            CPIFlowComponent cpiFlowComponent = orderedCpiFlowComponents.get(i);
            log.debug("{}: {}", i, cpiFlowComponent.getName());
            AbstractConverter converter = ConverterFactory.getConverter(cpiFlowComponent.getCpiComponentType()).withMigrationLogData(migrationLogData);
            CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth = calculateCpiFlowComponentsWithNextAndSameDepth(orderedCpiFlowComponents, i);
            converter.convert(bpmnConverterContext, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth);
        }
    }

    /**
     * Works on a JDOM copy of the XML and returns a new string only after both the optional
     * diagram swap and the subprocess expansion succeed. Any exception is logged and the input
     * string is returned unchanged.
     */
    private String expandSubprocessesAndReplaceBpmnDiagramIfPossible(String bpmnXmlCalculatedExternally, String bpmnXml) {
        try {
            Document currentBpmnDocument = XmlJdom2Utils.getDocument(bpmnXml.getBytes(StandardCharsets.UTF_8));

            if (StringUtils.isNotEmpty(bpmnXmlCalculatedExternally)) {
                replaceBpmnDiagram(bpmnXmlCalculatedExternally, currentBpmnDocument);
            }

            BpmnUtils.expandSubprocesses(currentBpmnDocument);
            bpmnXml = XmlJdom2Utils.xmlDocumentToString(currentBpmnDocument);
        } catch (Exception ex) {
            log.error("Can't replace BPMN diagram: ", ex);
        }

        return bpmnXml;
    }

    /**
     * Removes the current document's BPMNDiagram and appends the one taken from the external XML
     * under the root. Either document lacking a BPMNDiagram raises IllegalArgumentException
     * through getBpmnDiagramElement.
     */
    public void replaceBpmnDiagram(String bpmnXmlCalculatedExternally,
                                   Document currentBpmnDocument) throws IOException, JDOMException {
        Element oldBpmnDiagram = getBpmnDiagramElement(currentBpmnDocument);
        oldBpmnDiagram.detach();

        Document bpmnDocumentCalculatedExternally = XmlJdom2Utils.getDocument(bpmnXmlCalculatedExternally.getBytes(StandardCharsets.UTF_8));
        Element newBpmnDiagram = getBpmnDiagramElement(bpmnDocumentCalculatedExternally);
        newBpmnDiagram.detach();

        currentBpmnDocument.getRootElement().addContent(newBpmnDiagram);
    }

    private Element getBpmnDiagramElement(Document document) {
        // The XPath matches on local name only, so the diagram element is found whatever namespace
        // prefix it carries.
        return (Element) XmlJdom2Utils.getSingleElementByXPath(document, "//*[local-name()='BPMNDiagram']")
            .orElseThrow(() -> new IllegalArgumentException("BPMN model doesn't have BPMNDiagram element"));
    }

    /**
     * Computes the branching neighbours of the component at index. If its parent, the nearest
     * earlier component one depth up, is a router or multicast, its siblings become the same-depth
     * list, and its children are added only when it is itself a router or multicast. Otherwise a
     * single router/multicast child contributes that child's children, and a router or multicast
     * component alone contributes its own children. In any other case both lists stay empty.
     * Example: for [R0 router, A1, B1] and index 1, the result is next [] and same [A, B].
     */
    CpiFlowComponentsWithNextAndSameDepth calculateCpiFlowComponentsWithNextAndSameDepth(List<CPIFlowComponent> orderedCpiFlowComponents,
                                                                                         int index) {
        CPIFlowComponent cpiFlowComponent = orderedCpiFlowComponents.get(index);
        // For the root there is no earlier component, so this returns the root itself; a router at
        // the root then falls into the first branch with its own children as siblings.
        CPIFlowComponent cpiFlowComponentWithPreviousDepth = getTheClosestCPIFlowComponentWithPreviousDepth(orderedCpiFlowComponents, index);
        List<CPIFlowComponent> cpiFlowComponentsWithNextDepth = getCpiFlowComponentsWithNextDepth(orderedCpiFlowComponents, index);

        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth();

        if (
            cpiFlowComponentWithPreviousDepth.getCpiComponentType() == CPIComponentType.ROUTER ||
                cpiFlowComponentWithPreviousDepth.getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST
        ) {
            // indexOf finds the first occurrence, so the parent's children are computed from its
            // first position in the list.
            List<CPIFlowComponent> cpiFlowComponentsWithTheSameDepth = getCpiFlowComponentsWithNextDepth(
                orderedCpiFlowComponents,
                orderedCpiFlowComponents.indexOf(cpiFlowComponentWithPreviousDepth)
            );
            if (
                cpiFlowComponent.getCpiComponentType() == CPIComponentType.ROUTER ||
                    cpiFlowComponent.getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST
            ) {
                cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth(
                    cpiFlowComponentsWithNextDepth,
                    cpiFlowComponentsWithTheSameDepth);
            } else {
                cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth(
                    new ArrayList<>(),
                    cpiFlowComponentsWithTheSameDepth);
            }
        } else if (cpiFlowComponentsWithNextDepth.size() == 1 &&
            (cpiFlowComponentsWithNextDepth.get(0).getCpiComponentType() == CPIComponentType.ROUTER ||
                cpiFlowComponentsWithNextDepth.get(0).getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST)
        ) {
            cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth(
                getCpiFlowComponentsWithNextDepth(
                    orderedCpiFlowComponents,
                    orderedCpiFlowComponents.indexOf(cpiFlowComponentsWithNextDepth.get(0))
                ),
                new ArrayList<>()
            );
        } else if (cpiFlowComponent.getCpiComponentType() == CPIComponentType.ROUTER ||
            cpiFlowComponent.getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST
        ) {
            cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth(cpiFlowComponentsWithNextDepth, new ArrayList<>());
        }
        return cpiFlowComponentsWithNextAndSameDepth;
    }

    /**
     * Pre-order depth-first walk: each component is appended before its descendants, and each gets
     * the depth of the call that visits it. A component reachable along more than one path is
     * appended once per path and keeps the depth of its last visit.
     */
    private void buildOrderedListOfCPIFlowComponents(ConversionResult conversionResult,
                                                     CPIFlowComponent cpiFlowComponent,
                                                     List<CPIFlowComponent> cpiFlowComponents,
                                                     int depth) {
        // Post-increment: this component stores the current depth and its children are visited
        // with depth + 1.
        cpiFlowComponent.setDepth(depth++);
        cpiFlowComponents.add(cpiFlowComponent);
        Set<CPIIFlowEdge> outgoingEdges = conversionResult.outgoingEdgesOf(cpiFlowComponent);
        // Multicast edges are sorted by the number in their name, so "Branch 2" comes before
        // "Branch 10". A name not of the form "Branch N" stays unchanged after replaceAll, parses
        // to 0 and sorts first.
        if (CPIComponentType.PARALLEL_MULTICAST.equals(cpiFlowComponent.getCpiComponentType())) {
            // keep multicast branches in the order of their numbers ("Branch N")
            outgoingEdges = outgoingEdges.stream()
                .sorted(Comparator.comparing(
                    outgoingEdge -> NumberUtils.toInt(outgoingEdge.getName().replaceAll("^Branch (\\d+)$", "$1"), 0))
                )
                .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        for (CPIIFlowEdge outgoingEdge : outgoingEdges) {
            CPIFlowComponent nextCpiFlowComponent = conversionResult.getEdgeTarget(outgoingEdge);
            buildOrderedListOfCPIFlowComponents(conversionResult, nextCpiFlowComponent, cpiFlowComponents, depth);
        }
    }

    /**
     * Takes the largest depth among components that are neither senders nor receivers, 0 when
     * there are none or the list is empty. A main process at maxDepth 0 yields 0 and fails with
     * ConversionException, while a local process still gets 200.
     */
    private int calculateCanvasWidth(List<CPIFlowComponent> orderedCpiFlowComponents, ConversionResult.IntegrationProcessType integrationProcessType) {
        int maxDepth = orderedCpiFlowComponents.stream().filter(
                cpiFlowComponent -> !Arrays.asList(CPIComponentType.SENDER, CPIComponentType.RECEIVER).contains(cpiFlowComponent.getCpiComponentType())
            ).mapToInt(CPIFlowComponent::getDepth).max().orElse(0);
        int canvasWidth;
        if (ConversionResult.IntegrationProcessType.MAIN.equals(integrationProcessType)) {
            canvasWidth = (maxDepth) * 200;
        } else {
            canvasWidth = (maxDepth + 1) * 200;
        }
        if (canvasWidth <= 0) {
            throw new ConversionException(format("Canvas width calculated as %d but it should be greater than 0", canvasWidth));
        }
        return canvasWidth;
    }

    /**
     * First renames the ns0 prefix to ifl throughout the tree and serializes it, then rewrites the
     * text. The default namespace becomes bpmn2, xsi is declared on definitions, key/value
     * properties are adjusted, and each listed BPMN tag gets the bpmn2 prefix.
     */
    private String customizeBpmnXmlToCpiIflowStructure(String bpmnXml) {
        String bpmnXmlCpiIflow;
        try {
            Document document = XmlJdom2Utils.getDocument(bpmnXml.getBytes(StandardCharsets.UTF_8));
            Element rootElement = document.getRootElement();
            Namespace namespace = rootElement.getNamespace("ns0");
            if (namespace != null) {
                updateNsPrefixRecursively(rootElement, namespace, Namespace.getNamespace("ifl", namespace.getURI()));
            }
            bpmnXmlCpiIflow = XmlJdom2Utils.xmlElementToString(rootElement);
        } catch (IOException | JDOMException ex) {
            // Parse or serialization failures are rethrown as IllegalArgumentException, so unlike
            // the diagram step this one aborts the conversion.
            throw new IllegalArgumentException("Cannot customize BPMN xml to CPI IFlow structure: " + ex.getMessage(), ex);
        }
        // Plain text replacement, so every default namespace declaration in the output, not just
        // the root's, becomes a bpmn2 declaration.
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("xmlns=", "xmlns:bpmn2=");
        // Runs before definitions is prefixed at 442, because it matches the unprefixed tag; the
        // xsi prefix it declares is needed by the xsi:type added to conditionExpression at 474.
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<definitions ", "<definitions xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        bpmnXmlCpiIflow = IFlowBpmnModelInstance.replaceNamespaceForKeyAndValueProperties(bpmnXmlCpiIflow, "ifl:key", "key", "ifl:value", "value");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<definitions", "<bpmn2:definitions");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</definitions>", "</bpmn2:definitions>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<collaboration", "<bpmn2:collaboration");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</collaboration>", "</bpmn2:collaboration>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<participant", "<bpmn2:participant");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</participant>", "</bpmn2:participant>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<extensionElements", "<bpmn2:extensionElements");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</extensionElements>", "</bpmn2:extensionElements>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<messageFlow", "<bpmn2:messageFlow");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</messageFlow>", "</bpmn2:messageFlow>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<messageEventDefinition", "<bpmn2:messageEventDefinition");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</messageEventDefinition>", "");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<timerEventDefinition", "<bpmn2:timerEventDefinition");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</timerEventDefinition>", "</bpmn2:timerEventDefinition>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<errorEventDefinition", "<bpmn2:errorEventDefinition");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</errorEventDefinition>", "</bpmn2:errorEventDefinition>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<process", "<bpmn2:process");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</process>", "</bpmn2:process>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<subProcess", "<bpmn2:subProcess");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</subProcess>", "</bpmn2:subProcess>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<startEvent", "<bpmn2:startEvent");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</startEvent>", "</bpmn2:startEvent>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<endEvent", "<bpmn2:endEvent");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</endEvent>", "</bpmn2:endEvent>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<callActivity", "<bpmn2:callActivity");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</callActivity>", "</bpmn2:callActivity>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<serviceTask", "<bpmn2:serviceTask");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</serviceTask>", "</bpmn2:serviceTask>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<parallelGateway", "<bpmn2:parallelGateway");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</parallelGateway>", "</bpmn2:parallelGateway>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<exclusiveGateway", "<bpmn2:exclusiveGateway");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</exclusiveGateway>", "</bpmn2:exclusiveGateway>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<conditionExpression", "<bpmn2:conditionExpression xsi:type=\"bpmn2:tFormalExpression\"");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</conditionExpression>", "</bpmn2:conditionExpression>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<sequenceFlow", "<bpmn2:sequenceFlow");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</sequenceFlow>", "</bpmn2:sequenceFlow>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<incoming", "<bpmn2:incoming");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</incoming>", "</bpmn2:incoming>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<outgoing", "<bpmn2:outgoing");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</outgoing>", "</bpmn2:outgoing>");
        return bpmnXmlCpiIflow;
    }

    /**
     * Compares by prefix only: any element or attribute written with the source prefix is moved to
     * the target namespace. An element that declares the source namespace as an additional
     * declaration gets the target declaration instead. It then recurses into every child element.
     */
    private void updateNsPrefixRecursively(final Element currentElement,
                                           final Namespace sourceNamespace,
                                           final Namespace targetNamespace) {
        if (currentElement.getAdditionalNamespaces().contains(sourceNamespace)) {
            currentElement.removeNamespaceDeclaration(sourceNamespace);
            currentElement.addNamespaceDeclaration(targetNamespace);
        }
        if (currentElement.getNamespacePrefix().equals(sourceNamespace.getPrefix())) {
            currentElement.setNamespace(targetNamespace);
        }
        for (Attribute attribute : currentElement.getAttributes()) {
            if (attribute.getNamespacePrefix().equals(sourceNamespace.getPrefix())) {
                attribute.setNamespace(targetNamespace);
            }
        }
        for (Element childElement : currentElement.getChildren()) {
            updateNsPrefixRecursively(childElement, sourceNamespace, targetNamespace);
        }
    }

    /**
     * Scans backwards for the first component one depth shallower, which in a pre-order list is
     * the parent reached along that path. Example: in [R0, A1, X2, B1], for B at index 3 it skips
     * X and A and returns R.
     */
    private CPIFlowComponent getTheClosestCPIFlowComponentWithPreviousDepth(List<CPIFlowComponent> cpiFlowComponents,
                                                                            int currentCpiFlowComponentIndex) {
        for (int ind = currentCpiFlowComponentIndex - 1; ind >= 0; ind--) {
            if (cpiFlowComponents.get(ind).getDepth() == cpiFlowComponents.get(currentCpiFlowComponentIndex).getDepth() - 1) {
                return cpiFlowComponents.get(ind);
            }
        }
        return cpiFlowComponents.get(0);
    }

    private List<CPIFlowComponent> getCpiFlowComponentsWithNextDepth(List<CPIFlowComponent> cpiFlowComponents,
                                                                     int currentCpiFlowComponentIndex) {
        CPIFlowComponent currentCpiFlowComponent = cpiFlowComponents.get(currentCpiFlowComponentIndex);
        // Copying the tail means the subList view and removeIf below change only this copy, never
        // the caller's ordered list.
        List<CPIFlowComponent> initialCpiFlowComponentsWithNextDepth = new ArrayList<>(cpiFlowComponents.subList(currentCpiFlowComponentIndex + 1, cpiFlowComponents.size()));
        // only components up to the next one with the same depth belong to the current component
        List<CPIFlowComponent> cpiFlowComponentsWithNextDepth = initialCpiFlowComponentsWithNextDepth.stream()
            .filter(cpiFlowComponentWithNextDepth -> currentCpiFlowComponent.getDepth() == cpiFlowComponentWithNextDepth.getDepth())
            .findFirst()
            .map(cpiFlowComponent -> initialCpiFlowComponentsWithNextDepth.subList(0, initialCpiFlowComponentsWithNextDepth.indexOf(cpiFlowComponent)))
            .orElse(initialCpiFlowComponentsWithNextDepth);
        // Keeps only direct children, depth + 1, dropping deeper descendants of those children.
        cpiFlowComponentsWithNextDepth.removeIf(orderedCpiFlowComponent -> orderedCpiFlowComponent.getDepth() != currentCpiFlowComponent.getDepth() + 1);
        return cpiFlowComponentsWithNextDepth;
    }

}
