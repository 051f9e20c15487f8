/*
 * Request body of one bot chat turn; messages starts as an empty list, so a request built without
 * messages holds an empty list rather than null, and temperature stays null when not given.
 */
package com.garravan.irt.common.dto.figafbot;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A chat turn from the web UI: the model and temperature to use and the conversation so far, the
 * newest message last.
 */
@Getter
@Setter
@ToString
public class GarravanBotChatRequest {

    private String model;
    private Double temperature;
    private List<OpenAiPlainMessage> messages = new ArrayList<>();
}
