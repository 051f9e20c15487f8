/*
 * Jackson target for the parsed arguments text of a tool call; updated_script maps to
 * updatedScript through @JsonProperty, and any further argument keys are ignored.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Arguments of the apply_script_update tool call.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolCallResponseArguments {

    private String explanation;
    @JsonProperty("updated_script")
    private String updatedScript;
}
