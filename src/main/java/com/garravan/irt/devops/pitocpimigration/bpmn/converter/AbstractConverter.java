/*
 * Base class of the BPMN converters. Each subclass implements the two-argument convert for one
 * component, and the helpers here write iFlow properties as extension elements and create an
 * integration process with its pool. Callers set the log data through withMigrationLogData. They
 * may also call the three-argument convert, which stores the neighbour information before handing
 * over to the subclass's convert.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import java.util.Map;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.camunda.bpm.model.xml.instance.DomElement;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;

/**
 * Converts one component of the conversion graph (or, for the process converters, one pool) into
 * BPMN elements of the model in the context.
 */
public abstract class AbstractConverter {

    protected MigrationLogData migrationLogData;

    /**
     * Starts as an empty instance, so subclasses can read it even when convert was called without
     * one.
     */
    protected CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth();

    /**
     * Returns this, so it can be chained onto the converter returned by ConverterFactory.
     */
    public AbstractConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public abstract void convert(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent);

    public void convert(BpmnConverterContext bpmnConverterContext,
                        CPIFlowComponent cpiFlowComponent,
                        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {
        // A null argument keeps the neighbour data from an earlier call, or the empty default,
        // instead of clearing it.
        if (cpiFlowComponentsWithNextAndSameDepth != null) {
            this.cpiFlowComponentsWithNextAndSameDepth = cpiFlowComponentsWithNextAndSameDepth;
        }
        convert(bpmnConverterContext, cpiFlowComponent);
    }

    /**
     * Writes the properties as iFlow extension elements:
     * {@code <ifl:property><key>k</key><value>v</value></ifl:property>}.
     */
    protected void addProperties(BpmnConverterContext bpmnConverterContext, BaseElement element, Map<String, String> properties) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        ExtensionElements extensionElements = element.getExtensionElements();
        // Created only when missing, so repeated calls append to one extension elements block on
        // the element.
        if (extensionElements == null) {
            extensionElements = modelInstance.newInstance(ExtensionElements.class);
            element.setExtensionElements(extensionElements);
        }
        for (Map.Entry<String, String> property : properties.entrySet()) {
            // Every entry adds a new property element and nothing checks existing keys, so writing
            // the same key twice produces two properties.
            ModelElementInstance propertyElement = extensionElements.addExtensionElement(BpmnConverterContext.IFL_NAMESPACE, "property");
            propertyElement.getDomElement().appendChild(createTextElement(bpmnConverterContext, "key", property.getKey()));
            // A null value becomes an empty value element, so the key is still written.
            propertyElement.getDomElement().appendChild(createTextElement(bpmnConverterContext, "value", property.getValue() == null ? "" : property.getValue()));
        }
    }

    /**
     * Creates an integration process and the pool that shows it.
     */
    protected Participant createProcessWithParticipant(BpmnConverterContext bpmnConverterContext,
                                                       String processId,
                                                       String name,
                                                       Map<String, String> processProperties) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        Process process = modelInstance.newInstance(Process.class);
        process.setId(processId);
        process.setName(name);
        // The process goes directly under definitions, beside the collaboration; the pool created
        // next points at it.
        bpmnConverterContext.getDefinitions().addChildElement(process);
        addProperties(bpmnConverterContext, process, processProperties);

        Participant participant = modelInstance.newInstance(Participant.class);
        participant.setId(bpmnConverterContext.nextId("Participant"));
        participant.setName(name);
        participant.setProcess(process);
        bpmnConverterContext.getCollaboration().getParticipants().add(participant);
        // Process properties go on the process; the pool only gets its type.
        addProperties(bpmnConverterContext, participant, Map.of("ifl:type", "IntegrationProcess"));

        // From here on, new flow elements are added to this process, so the process must exist
        // before its components are converted.
        bpmnConverterContext.setCurrentScope(process);
        bpmnConverterContext.setCurrentProcessId(processId);
        return participant;
    }

    private DomElement createTextElement(BpmnConverterContext bpmnConverterContext, String name, String text) {
        DomElement domElement = bpmnConverterContext.getModelInstance().getDocument().createElement(BpmnConverterContext.IFL_NAMESPACE, name);
        domElement.setTextContent(text);
        return domElement;
    }
}
