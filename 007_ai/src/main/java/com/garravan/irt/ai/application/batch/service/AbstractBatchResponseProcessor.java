/*
 * Reads a batch output JSONL file line by line and sorts each record, keyed by its custom_id, into
 * successful payloads or failure messages. Subclasses only supply extractSuccessPayload. Blank and
 * unparseable lines are skipped. Any other problem on a line is recorded as that record's failure,
 * and the loop goes on. A failure outside a single line, such as opening or reading the file,
 * gives empty maps and an error message instead.
 */
package com.garravan.irt.ai.application.batch.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ai.application.batch.BatchProcessingResult;
import com.garravan.irt.ai.application.batch.BatchResponseProcessor;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public abstract class AbstractBatchResponseProcessor implements BatchResponseProcessor {

    private final AiObjectMapper objectMapper;

    protected AbstractBatchResponseProcessor(AiObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public BatchProcessingResult process(Path jsonlFilePath, String model, String agentId, String organizationId) {
        log.debug("#process: jsonlFilePath={}, model={}, agentId={}, organizationId={}", jsonlFilePath, model, agentId, organizationId);

        // Both maps keep file order. A repeated custom_id overwrites its earlier entry in the same
        // map, and one id can end up in both maps.
        Map<String, String> successfulPayloads = new LinkedHashMap<>();
        Map<String, String> failedIds = new LinkedHashMap<>();
        try (Stream<String> lineStream = Files.lines(jsonlFilePath, StandardCharsets.UTF_8)) {
            // The cast lets for-each walk the lazy stream. try-with-resources closes the file, and
            // read errors during iteration reach the outer catch.
            for (String jsonLine : (Iterable<String>) lineStream::iterator) {
                // Starts empty so that a failure before custom_id is known is stored under the key
                // "". Several such lines collapse into one entry.
                String recordId = "";
                try {
                    if (jsonLine.isBlank()) {
                        continue;
                    }
                    JsonNode parsedLineNode = parse(jsonLine);
                    // Malformed JSON is dropped here, so it appears in neither map and does not
                    // affect the success flags.
                    if (parsedLineNode == null) {
                        continue;
                    }
                    // path().asText() yields "" when custom_id is missing or not a text value,
                    // which leads to the exception below.
                    String extractedRecordId = parsedLineNode.path("custom_id").asText();
                    if (StringUtils.isBlank(extractedRecordId)) {
                        throw new IllegalStateException("Batch output line does not contain a valid custom_id");
                    }
                    recordId = extractedRecordId;

                    JsonNode errorNode = parsedLineNode.path("error");
                    // An explicit JSON null counts as no error.
                    if (!errorNode.isMissingNode() && !errorNode.isNull()) {
                        String failureMessage = errorNode.path("message").asText();
                        if (StringUtils.isBlank(failureMessage)) {
                            failureMessage = "Batch output contains error without message";
                        }
                        failedIds.put(recordId, failureMessage);
                        continue;
                    }

                    // A null or blank result from the subclass is recorded as a failure, not a
                    // success.
                    String extractedPayload = extractSuccessPayload(parsedLineNode);
                    if (StringUtils.isBlank(extractedPayload)) {
                        failedIds.put(recordId, "Missing response output");
                        continue;
                    }
                    successfulPayloads.put(recordId, extractedPayload);
                } catch (Exception exception) {
                    String failureMessage = ExceptionUtils.getRootCauseMessage(exception);
                    failedIds.put(recordId, failureMessage);
                    log.error("errorProcessingBatchOutputRecord id={} path={} errorMessage={}", recordId, jsonlFilePath, failureMessage, exception);
                }
            }

            // Example: 3 successes and 1 failure give success=false and partialSuccess=true. No
            // successes, including an empty file, give both flags false with a null message.
            boolean hasSuccess = !successfulPayloads.isEmpty();
            boolean fullSuccess = hasSuccess && failedIds.isEmpty();
            boolean partialSuccess = hasSuccess && !failedIds.isEmpty();
            return new BatchProcessingResult(fullSuccess, partialSuccess, successfulPayloads, failedIds, null);
        } catch (Exception exception) {
            return new BatchProcessingResult(false, false, Map.of(), Map.of(), ExceptionUtils.getRootCauseMessage(exception));
        }
    }

    /**
     * Returns the text of a successful line. An exception thrown here becomes that record's
     * failure.
     */
    protected abstract String extractSuccessPayload(JsonNode parsedLineNode);

    private JsonNode parse(String jsonLine) {
        try {
            return objectMapper.readTree(jsonLine);
        } catch (Exception exception) {
            //just skip!
            log.error("error parsing json line", exception);
            return null;
        }
    }
}
