/*
 * Jackson target for one tool call: id, type and a nested Function with the function name and its
 * arguments. The arguments stay a raw string, so they must be parsed a second time before their
 * fields can be read; unknown keys are skipped at both levels.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tool call of an assistant message; the function arguments are a JSON document in text form.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolCall {

    private String id;
    private String type;
    private Function function;

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Function {

        private String name;
        private String arguments;
    }
}
