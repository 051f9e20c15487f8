/*
 * Creates the error event subprocess of the scope that is current when it runs and gives it the
 * fixed ErrorEventSubProcessTemplate properties. It then makes the subprocess the context's
 * current scope, so the components converted after it are placed inside. The component argument is
 * not used.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.camunda.bpm.model.bpmn.instance.SubProcess;

/**
 * Creates the event subprocess that handles errors of the current integration process; the
 * components converted next are put into it.
 */
public class ExceptionSubprocessConverter extends AbstractConverter {

    @Override
    public void convert(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent) {
        SubProcess subProcess = bpmnConverterContext.getModelInstance().newInstance(SubProcess.class);
        subProcess.setId(bpmnConverterContext.nextId("SubProcess"));
        subProcess.setName("Exception Subprocess");
        subProcess.setTriggeredByEvent(true);
        // Added to the scope that is current at call time, so this must run while the owning
        // process is current.
        bpmnConverterContext.getCurrentScope().addChildElement(subProcess);

        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("activityType", "ErrorEventSubProcessTemplate");
        properties.put("componentVersion", "1.1");
        properties.put("cmdVariantUri", "ctype::FlowstepVariant/cname::ErrorEventSubProcessTemplate/version::1.1.0");
        addProperties(bpmnConverterContext, subProcess, properties);

        bpmnConverterContext.setExceptionSubProcess(subProcess);
        // The previous scope is not kept here; from now on, nodes and sequence flows go into the
        // subprocess.
        bpmnConverterContext.setCurrentScope(subProcess);
    }
}
