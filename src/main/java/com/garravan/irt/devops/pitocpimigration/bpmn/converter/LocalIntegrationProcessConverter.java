/*
 * Builds the pool and process for one local integration process while the context's current
 * conversion result is a local process result. The process id comes from the context's name-to-id
 * map, so every process call naming this local process resolves to the same id whichever side is
 * converted first. The resulting participant and a zeroed canvas height are stored on the context
 * for the shapes placed next.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the local integration process (and its pool) of the conversion result the context is
 * using. Its id is the one the process calls of the main process already refer to.
 */
public class LocalIntegrationProcessConverter extends AbstractConverter {

    @Override
    public void convert(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent) {
        // The cast throws ClassCastException unless the current result is a
        // LocalProcessConversionResult, so this converter may only run while a local process is
        // being converted.
        LocalProcessConversionResult localProcessConversionResult = (LocalProcessConversionResult) bpmnConverterContext.getCurrentConversionResult();
        String localProcessName = localProcessConversionResult.getLocalProcessName();
        // computeIfAbsent draws a new "Process" id only the first time a name is seen, so a name
        // that occurs twice still maps to one process id.
        String processId = bpmnConverterContext.getLocalProcessNameToProcessId()
            .computeIfAbsent(localProcessName, name -> bpmnConverterContext.nextId("Process"));

        // A LinkedHashMap keeps these properties in the order they are put.
        Map<String, String> processProperties = new LinkedHashMap<>();
        processProperties.put("transactionTimeout", "30");
        processProperties.put("processType", "directCall");
        processProperties.put("componentVersion", "1.1");
        processProperties.put("cmdVariantUri", "ctype::FlowElementVariant/cname::LocalIntegrationProcess/version::1.1.3");
        processProperties.put("transactionalHandling", "From Calling Process");

        bpmnConverterContext.setLocalParticipant(createProcessWithParticipant(bpmnConverterContext, processId, localProcessName, processProperties));
        // Sets the tracked height back to 0, so this local process does not carry over the height
        // left by an earlier one.
        bpmnConverterContext.setLocalCanvasHeight(0);
    }
}
