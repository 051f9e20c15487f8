package com.garravan.irt.ai.domain.chat;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outgoing response returned by the IRT AI Chat endpoint.
 * Contains the reply message and the chatSessionId identifier.
 */
@Getter
@AllArgsConstructor
public class ChatResponse {
    private String message;
    /**
     * Field order fixes the constructor order: message first, then chatSessionId.
     */
    private String chatSessionId;
}
