/*
 * Builds the prompt that asks a language model to document an iFlow. The BPMN XML payload has its
 * diagram sections removed and is then inserted into a fixed template. The JSON keys the template
 * asks for match the fields of IflowDocumentationJson, which is what the renderer parses the reply
 * into.
 */
package com.garravan.irt.ai.domain.documentation;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IflowDocumentationPromptBuilder {

    /**
     * The template is filled with formatted and has a single %s slot, so any literal percent sign
     * added to this text must be written as %%. Percent signs inside the payload are harmless
     * because the payload is passed as an argument.
     */
    private static final String documentationPromptTemplate = """
        You are a senior SAP CPI analyst.
        Analyze the BPMN iFlow XML and generate clear, concise, human-readable documentation based only on the payload.
        
        Rules:
        - Base everything only on what is explicitly present in the payload.
        - Do not invent, assume, suggest, warn, ask questions, or mention missing information.
        - Explain the implemented integration flow, not BPMN internals.
        - Prefer business-meaningful names over technical IDs where possible.
        - Include technical values only when they are important to understand routing or behavior.
        - Return only valid JSON. No markdown fences, no comments, no extra text.
        - For sections with no relevant content found in the payload, return an empty array [].
        - Never omit any of the five keys.
        
        Output exactly this JSON structure:
        {
          "purpose": "Short paragraph explaining what the iFlow does.",
          "flowOverview": [
            "Step 1 description",
            "Step 2 description"
          ],
          "externalSystems": [
            "System name \u2014 its role in one sentence"
          ],
          "processingLogicAndTransformations": [
            "Describe routing, mappings, enrichments, scripts, logging"
          ],
          "errorHandling": [
            "Describe error handling, exception subprocesses, retry logic"
          ]
        }
        
        Payload:
        %s
        """;

    /**
     * A null payload makes replaceAll throw inside the strip step. That exception is caught and
     * null is returned, which formatted then inserts as the text "null".
     */
    public static String buildPrompt(String payloadText) {
        String cleanedPayload = stripBpmnDiagramSection(payloadText);
        return documentationPromptTemplate.formatted(cleanedPayload);
    }

    /**
     * An opening diagram tag with no matching closing tag does not match the pattern and is left
     * in place. Text lying between two diagram sections is kept.
     */
    static String stripBpmnDiagramSection(String payloadText) {
        try {
            // Remove each <bpmndi:BPMNDiagram ...> section up to its nearest closing tag, across lines.
            return payloadText.replaceAll("(?s)<bpmndi:BPMNDiagram.*?</bpmndi:BPMNDiagram>", "");
        } catch (Exception e) {
            // Any failure falls back to the unstripped payload, so the prompt is still built, only
            // larger.
            log.warn("#stripBpmnDiagramSection: failed to strip BPMN diagram section, proceeding with full payload", e);
            return payloadText;
        }
    }
}
