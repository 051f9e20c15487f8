/*
 * Exposes POST /api/ai/chat: Spring validates the JSON body as a ChatRequest, OpenAiChatService
 * produces the ChatResponse, and the response is wrapped in a ResponseDto under its data field.
 */
package com.garravan.irt.ai.infrastructure.rest;

import com.garravan.irt.ai.application.chat.OpenAiChatService;
import com.garravan.irt.ai.domain.chat.ChatRequest;
import com.garravan.irt.ai.domain.chat.ChatResponse;
import com.garravan.irt.rest.dto.ResponseDto;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/ai")
@RequiredArgsConstructor
public class AiChatController {

    private final OpenAiChatService chatService;

    @PostMapping(value = "/chat", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto chat(@Valid @RequestBody ChatRequest request) {
        // Logs the whole request body at debug level.
        log.debug("POST /chat: Request body={}", request);
        ChatResponse response = chatService.chat(request);
        // The service's response is placed unchanged in the data field.
        return ResponseDto.create().data(response);
    }

}
