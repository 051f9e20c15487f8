/*
 * Shared, mutable state for converting one main process result into a BPMN model. The constructor
 * builds the empty model with definitions, a collaboration and one diagram plane. Converters then
 * add elements to currentScope, lay them out with the layout fields and record them in the
 * component maps. The use methods switch the current conversion result and reset the layout
 * origin. useExceptionSubprocessConversionResult works from whichever result is current.
 * placeComponent is the method here that grows the canvas and moves the next free row.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.Collaboration;
import org.camunda.bpm.model.bpmn.instance.Definitions;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.SubProcess;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnDiagram;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;

/**
 * State of one graph-to-BPMN conversion: the model being built, the pools and processes, which
 * conversion result (main, local process, exception subprocess) is being converted, the element
 * created for each component and the layout (canvas size, row positions).
 */
@Getter
@Setter
public class BpmnConverterContext {

    /**
     * All iFlow extension elements are written in this namespace; the constructor binds it to the
     * "ifl" prefix.
     */
    public static final String IFL_NAMESPACE = "http:///com.sap.ifl.model/Ifl.xsd";

    /**
     * Height of one layout row; placeComponent keeps the next free row at least this far below the
     * last placed component.
     */
    static final int ROW_HEIGHT = 150;

    private final MainProcessConversionResult mainProcessConversionResult;
    private final BpmnModelInstance modelInstance;
    private final Definitions definitions;
    private final Collaboration collaboration;
    private final BpmnPlane bpmnPlane;

    private Participant participant;
    private Participant localParticipant;
    private SubProcess exceptionSubProcess;

    /** The result whose components are being converted, and the process/subprocess they go to. */
    private ConversionResult currentConversionResult;
    /** The process or subprocess that new flow elements are added to. */
    private BaseElement currentScope;
    private String currentProcessId;
    private String mainProcessId;

    private int canvasWidth;
    private int canvasHeight;
    private int localCanvasHeight;
    /** Bottom of the lowest pool drawn so far. */
    private int lowestPoolBottom;
    /** Top of the local pool being converted. */
    private int localPoolTop;
    /** x of depth 0 and the x distance between depths in the current scope. */
    private int xOffset = 40;
    private int xStep = 200;
    /** y of the next free row in the current scope. */
    private int nextRowY;

    private Set<String> receiverNames = new HashSet<>();
    private final Map<String, Participant> receiverNameToParticipant = new HashMap<>();
    /**
     * Identity maps match components as objects, not by equals, so two equal components keep
     * separate elements and positions.
     */
    private final Map<CPIFlowComponent, BaseElement> componentToElement = new IdentityHashMap<>();
    /**
     * Each array is {x, row y, width}; row y is the top of the row, not of the shape, and edges
     * are drawn from these values.
     */
    private final Map<CPIFlowComponent, int[]> componentToPosition = new IdentityHashMap<>();
    /**
     * Maps a local process name to its generated process id, so every call to the same local
     * process gets one id.
     */
    private final Map<String, String> localProcessNameToProcessId = new HashMap<>();
    /**
     * Insertion-ordered, so iteration gives PI receiver infos in the order they were first
     * recorded.
     */
    private final Map<String, String> piReceiverInfoToIFlowElementId = new LinkedHashMap<>();
    /**
     * Both stay null until a scheduler-related request-reply is found; FlowComponentConverter sets
     * the second only after the first.
     */
    private String messageFlowIdOfRequestReplyRelatedToScheduler;
    private String iflowElementIdAfterRequestReplyRelatedToScheduler;

    /**
     * One counter serves every element kind, so ids are unique across the model:
     * nextId("Participant") then nextId("SequenceFlow") gives Participant_1 and SequenceFlow_2.
     */
    private int idCounter;

    public BpmnConverterContext(MainProcessConversionResult mainProcessConversionResult) {
        this.mainProcessConversionResult = mainProcessConversionResult;
        this.currentConversionResult = mainProcessConversionResult;
        this.modelInstance = Bpmn.createEmptyModel();
        this.definitions = modelInstance.newInstance(Definitions.class);
        definitions.setTargetNamespace("http://www.omg.org/bpmn20");
        definitions.setId("Definitions_1");
        definitions.getDomElement().registerNamespace("ifl", IFL_NAMESPACE);
        modelInstance.setDefinitions(definitions);

        this.collaboration = modelInstance.newInstance(Collaboration.class);
        collaboration.setId("Collaboration_1");
        collaboration.setName("Default Collaboration");
        definitions.addChildElement(collaboration);

        BpmnDiagram bpmnDiagram = modelInstance.newInstance(BpmnDiagram.class);
        bpmnDiagram.setId("BPMNDiagram_1");
        bpmnDiagram.setName("Default Collaboration Diagram");
        this.bpmnPlane = modelInstance.newInstance(BpmnPlane.class);
        bpmnPlane.setId("BPMNPlane_1");
        // The plane shows the collaboration, which holds all pools and message flows.
        bpmnPlane.setBpmnElement(collaboration);
        bpmnDiagram.setBpmnPlane(bpmnPlane);
        definitions.addChildElement(bpmnDiagram);
    }

    public String nextId(String prefix) {
        return prefix + "_" + (++idCounter);
    }

    /**
     * Local processes are laid out below everything drawn so far.
     */
    public void useLocalProcessConversionResult(LocalProcessConversionResult localProcessConversionResult) {
        this.currentConversionResult = localProcessConversionResult;
        // Example: with the lowest pool ending at 400, the canvas height becomes 500, the local
        // pool top 450 and the first row 530. The x layout returns to the main defaults.
        this.canvasHeight = lowestPoolBottom + 100;
        this.localPoolTop = canvasHeight - 50;
        this.nextRowY = canvasHeight + 30;
        this.xOffset = 40;
        this.xStep = 200;
    }

    /**
     * The exception subprocess of the current result is drawn in the 200 extra pixels reserved at
     * the bottom of its pool.
     */
    public void useExceptionSubprocessConversionResult() {
        // Checked before currentConversionResult is replaced, because the x offset depends on
        // whether the subprocess belongs to the main process.
        boolean inMainProcess = currentConversionResult == mainProcessConversionResult;
        this.currentConversionResult = currentConversionResult.getExceptionSubprocessConversionResult();
        this.canvasHeight += 200;
        // Example: a canvas height of 500 becomes 700, and the first row is at 700 - 180 + 55 =
        // 575. xOffset becomes 250 in the main process or 10 in a local one, with 150 between
        // depths.
        this.nextRowY = canvasHeight - 180 + 55;
        this.xOffset = (inMainProcess ? 200 : -40) + 50;
        this.xStep = 150;
    }

    /**
     * Records where a component was placed and grows the canvas (and local canvas) height.
     */
    void placeComponent(CPIFlowComponent component, int x, int y, int width, int height) {
        componentToPosition.put(component, new int[]{x, y, width});
        canvasHeight = Math.max(canvasHeight, y + height);
        nextRowY = Math.max(nextRowY, y + ROW_HEIGHT);
        if (currentConversionResult instanceof LocalProcessConversionResult) {
            // Local height is measured from localPoolTop with a 50 margin: a node of height 60 at
            // y 530 with pool top 450 needs 530 + 60 + 50 - 450 = 190.
            localCanvasHeight = Math.max(localCanvasHeight, y + height + 50 - localPoolTop);
        }
    }
}
