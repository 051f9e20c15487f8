/*
 * The outcome of reading a batch output file: success flags, maps keyed by record id, and a
 * file-level error message.
 */
package com.garravan.irt.ai.application.batch;

import java.util.Map;

public record BatchProcessingResult(
        boolean success,
        boolean partialSuccess,
        Map<String, String> successfulPayloads,
        Map<String, String> failedPayloads,
        String exceptionMsg
) {
}
