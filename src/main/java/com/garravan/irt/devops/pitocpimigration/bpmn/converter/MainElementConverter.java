/*
 * Fills the collaboration's iFlow properties, creates the main integration process with its pool,
 * and stores the process id on the context. It also writes the starting layout values: first row
 * y, x offset and x step. The context holds the main process's id and these values only after this
 * call.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the collaboration settings, the main integration process and its pool.
 */
public class MainElementConverter extends AbstractConverter {

    @Override
    public void convert(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent) {
        // A LinkedHashMap keeps the collaboration properties in the order they are put.
        Map<String, String> collaborationProperties = new LinkedHashMap<>();
        collaborationProperties.put("namespaceMapping", "");
        collaborationProperties.put("httpSessionHandling", "None");
        collaborationProperties.put("returnExceptionToSender", "false");
        collaborationProperties.put("log", "All events");
        collaborationProperties.put("componentVersion", "1.2");
        collaborationProperties.put("ServerTrace", "false");
        collaborationProperties.put("cmdVariantUri", "ctype::IFlowVariant/cname::IFlowConfiguration/version::1.2.4");
        // The properties go onto the collaboration element the context already holds rather than
        // onto a new one.
        addProperties(bpmnConverterContext, bpmnConverterContext.getCollaboration(), collaborationProperties);

        Map<String, String> processProperties = new LinkedHashMap<>();
        processProperties.put("transactionTimeout", "30");
        processProperties.put("componentVersion", "1.2");
        processProperties.put("cmdVariantUri", "ctype::FlowElementVariant/cname::IntegrationProcess/version::1.2.1");
        processProperties.put("transactionalHandling", "Not Required");

        // Unlike a local process, the main process always gets a fresh id and is never looked up
        // by name.
        String processId = bpmnConverterContext.nextId("Process");
        bpmnConverterContext.setParticipant(createProcessWithParticipant(bpmnConverterContext, processId, "Integration Process", processProperties));
        bpmnConverterContext.setMainProcessId(processId);
        // Layout start values: the first row at y 100, the first column at x 40, and columns 200
        // apart.
        bpmnConverterContext.setNextRowY(100);
        bpmnConverterContext.setXOffset(40);
        bpmnConverterContext.setXStep(200);
    }
}
