/*
 * Carries a Groovy IDE assistant request: model, earlier messages, user instruction and current
 * script. Capability, script type and function type mirror the inputs
 * CapabilityContextRegistry.loadContext uses to pick context text.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.garravan.irt.common.dto.figafbot.OpenAiPlainMessage;
import com.garravan.irt.common.dto.ide.GroovyFunction.FunctionType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GarravanBotIntegratedInGroovyIdeRequest {

    private String model;
    private List<OpenAiPlainMessage> capturedMessages;
    private GroovyIdeCapability groovyIdeCapability;
    private String userInstruction;
    private String currentScript;
    private String scriptType;
    private FunctionType functionType;

}
