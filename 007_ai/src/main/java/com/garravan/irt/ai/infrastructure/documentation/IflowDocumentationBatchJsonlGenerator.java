/*
 * Turns a list of documentation entries into UTF-8 bytes of newline-separated JSON request
 * objects. Each entry whose stored payload is present gets one line, carrying a prompt built from
 * that payload's text. A single shared mapper serialises every line. Any failure inside the loop
 * is rethrown as an ApplicationException, so callers get either the whole content or an exception,
 * never a partial file.
 */
package com.garravan.irt.ai.infrastructure.documentation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.irt.ai.domain.documentation.IflowDocumentationPromptBuilder;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Generates OpenAI Batch API JSONL file for iflow documentation generation.
 *
 * <p>Each line in the output file represents one iflow and has the structure:
 * <pre>{@code
 * {
 *   "custom_id": "<iflowDocumentationId>",
 *   "method": "POST",
 *   "url": "/v1/responses",
 *   "body": {
 *     "model": "<model>",
 *     "input": "<prompt>",
 *     "metadata": { "type": "IFLOW_DOCUMENTATION" }
 *   }
 * }
 * }</pre>
 *
 * <p>Entries without a BlobStoreEntry or payload are skipped.
 */
@Slf4j
@Component
public class IflowDocumentationBatchJsonlGenerator {

    /**
     * Shared across calls; Jackson mappers can serialise concurrently once configured, and this
     * one is never reconfigured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * An empty list yields an empty byte array. The number of lines equals the number of entries
     * minus those skipped for a missing payload.
     */
    public byte[] generateJsonlBytesForDocumentation(List<IflowDocumentation> entries, String model) {
        log.debug("#generateJsonlBytesForDocumentation={}", entries.size());
        try {
            StringBuilder jsonlBuilder = new StringBuilder();

            for (IflowDocumentation iflowDocumentation : entries) {
                BlobStoreEntry blobStoreEntry = iflowDocumentation.getBlobStoreEntry();
                // Skipped entries produce no line and only a warning, so the caller cannot tell
                // from the bytes which ids were dropped.
                if (blobStoreEntry == null || blobStoreEntry.getPayload() == null) {
                    log.warn("#generateJsonlBytesForDocumentation: skipping documentationId={} — BlobStoreEntry or payload is null",
                            iflowDocumentation.getId());
                    continue;
                }

                // The stringify step runs before the getter on the next line, and the prompt is
                // built from what that getter returns.
                blobStoreEntry.stringifyPayload();
                String iflowModelXml = blobStoreEntry.getStringifiedPayload();
                String prompt = IflowDocumentationPromptBuilder.buildPrompt(iflowModelXml);

                ObjectNode line = OBJECT_MAPPER.createObjectNode();
                // The entry id becomes custom_id, which the Batch API echoes in each result so
                // responses can be matched back to their documentation.
                line.put("custom_id", iflowDocumentation.getId());
                line.put("method", "POST");
                line.put("url", "/v1/responses");

                ObjectNode body = OBJECT_MAPPER.createObjectNode();
                body.put("model", model);
                body.put("input", prompt);

                var metadata = OBJECT_MAPPER.createObjectNode();
                metadata.put("type", "IFLOW_DOCUMENTATION");

                body.set("metadata", metadata);

                line.set("body", body);
                // Jackson's default output is compact and escapes newlines inside strings, so each
                // request stays on exactly one line as JSONL requires.
                jsonlBuilder.append(OBJECT_MAPPER.writeValueAsString(line)).append('\n');
            }

            return jsonlBuilder.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ApplicationException("Failed to generate batch jsonl content", e, false);
        }
    }
}
