/*
 * Decides whether a failed OpenAI call is worth repeating, both for the Reactor retry filters in
 * OpenAIClient and for the retryable flag on the ApplicationException it throws. Only the given
 * throwable's own type is inspected, not its causes, in order: transport errors, timeouts,
 * IOExceptions with known connection-drop messages, then HTTP status codes. Every call logs, as a
 * warning when retryable and as an error otherwise, so a retried request logs once per failed
 * attempt.
 */
package com.garravan.irt.ai.infrastructure.openai;

import io.netty.handler.timeout.TimeoutException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

@Slf4j
public class OpenAIErrorClassifier {

    public static boolean isRetryable(Throwable exception) {
        // A WebClientRequestException means no response arrived, for example because the
        // connection failed, so every such error is retried.
        if (exception instanceof WebClientRequestException) {
            log.warn("#retryable WebClientRequestException message={}", exception.getMessage());
            return true;
        }
        // SocketTimeoutException and HttpTimeoutException are both IOExceptions, so checking them
        // first keeps them out of the message filter below.
        if (exception instanceof SocketTimeoutException) {
            log.warn("#retryable SocketTimeoutException message={}", exception.getMessage());
            return true;
        }
        if (exception instanceof HttpTimeoutException) {
            log.warn("#retryable HttpTimeoutException message={}", exception.getMessage());
            return true;
        }
        if (exception instanceof TimeoutException) {
            log.warn("#retryable NettyTimeoutException message={}", exception.getMessage());
            return true;
        }
        if (exception instanceof IOException ioException) {
            String exceptionMessage = ioException.getMessage();
            // The substring match is case-sensitive; an IOException with a null message, or any
            // other message, is not retried.
            if (exceptionMessage != null && (
                exceptionMessage.contains("Connection reset")
                    || exceptionMessage.contains("Broken pipe")
                    || exceptionMessage.contains("Connection aborted")
                    || exceptionMessage.contains("Premature close")
            )) {
                log.warn("#retryable IOException message={}", exceptionMessage);
                return true;
            }
            log.error("#nonRetryableIOException message={}", exceptionMessage);
            return false;
        }
        if (exception instanceof WebClientResponseException responseException) {
            int statusCodeValue = responseException.getStatusCode().value();
            boolean retryableStatus = switch (statusCodeValue) {
                // For example, 429 or 503 gives true, while 400, 401 or 404 gives false.
                case 408, 409, 425, 429, 500, 502, 503, 504, 520, 521, 522 -> true;
                default -> false;
            };
            if (retryableStatus) {
                log.warn(
                    "#retryableResponseStatus status={} message={} responseBody={}",
                    statusCodeValue,
                    responseException.getMessage(),
                    responseException.getResponseBodyAsString()
                );
                return true;
            }
            log.error(
                "#nonRetryableResponseStatus status={} message={} responseBody={}",
                statusCodeValue,
                responseException.getMessage(),
                responseException.getResponseBodyAsString()
            );
            return false;
        }
        // Any other type, such as the IllegalArgumentException from OpenAIClient's id check or a
        // NullPointerException, is not retried.
        log.error(
            "#nonRetryableUnknownException class={} message={}",
            exception.getClass().getName(),
            exception.getMessage()
        );
        return false;
    }
}
