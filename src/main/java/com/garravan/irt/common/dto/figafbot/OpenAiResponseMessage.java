/*
 * Jackson target for the message inside a choice; it may carry text content, a list of tool calls,
 * or both, and keys not declared here are ignored.
 */
package com.garravan.irt.common.dto.figafbot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.ToolCall;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The assistant message of an OpenAI chat completions choice: plain content and/or tool calls.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenAiResponseMessage {

    private String role;
    private String content;
    /**
     * The JSON key is tool_calls; a message without it leaves toolCalls null.
     */
    @JsonProperty("tool_calls")
    private List<ToolCall> toolCalls;
}
