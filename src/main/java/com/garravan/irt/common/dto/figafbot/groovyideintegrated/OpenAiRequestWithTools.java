/*
 * Jackson source for a chat completions request with function tools; NON_NULL leaves out every
 * null field, so tools and tool_choice are omitted from the JSON when unset, while messages is
 * written as an empty array unless replaced by null.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.figafbot.OpenAiRequestMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * OpenAI chat completions request that offers function tools to the model.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OpenAiRequestWithTools {

    private String model;
    private List<OpenAiRequestMessage> messages = new ArrayList<>();
    private List<Map<String, Object>> tools;
    @JsonProperty("tool_choice")
    private String toolChoice;
}
