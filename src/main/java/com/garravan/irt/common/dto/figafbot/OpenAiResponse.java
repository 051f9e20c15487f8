/*
 * Jackson target for a chat completions response, read as top-level id, model and choices, with
 * each Choice holding its index, message and finish reason.
 */
package com.garravan.irt.common.dto.figafbot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of an OpenAI chat completions response; only the fields the application reads.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenAiResponse {

    private String id;
    private String model;
    private List<Choice> choices;

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Choice {

        private int index;
        private OpenAiResponseMessage message;
        /**
         * Maps the snake_case JSON key onto the camelCase field; without it the value would be
         * dropped silently, since unknown keys are ignored.
         */
        @JsonProperty("finish_reason")
        private String finishReason;
    }
}
