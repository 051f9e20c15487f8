/*
 * Holds the five sections of generated iFlow documentation as Jackson reads them from JSON.
 * Unknown keys are ignored, and any key absent from the JSON leaves its field null.
 */
package com.garravan.irt.ai.domain.documentation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * JSON structure of the generated iFlow documentation.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IflowDocumentationJson {

    private String purpose;

    private List<String> flowOverview;

    private List<String> externalSystems;

    private List<String> processingLogicAndTransformations;

    private List<String> errorHandling;
}
