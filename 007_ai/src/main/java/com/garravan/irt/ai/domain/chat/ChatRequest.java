package com.garravan.irt.ai.domain.chat;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

/**
 * Incoming request payload for the IRT AI Chat endpoint.
 * The client must send the user's natural language message.
 * The chatSessionId is optional.
 */
@Getter
@Setter
public class ChatRequest {

    /**
     * Required and non-blank, with at most 5000 characters. These constraints apply only when bean
     * validation is run on the request.
     */
    @NotBlank(message = "message is required")
    @Size(max = 5000, message = "message must not exceed 5000 characters")
    private String message;

    /**
     * Identifier of the chat session.
     */
    @Size(max = 255, message = "chatSessionId must not exceed 255 characters")
    private String chatSessionId;
}
