/*
 * Builds Batch API JSONL asking the embeddings endpoint to embed each documentation entry's text.
 * Each entry's documentation text is rendered to plain text, wrapped in one request line keyed by
 * the entry id, and the lines are returned as UTF-8 bytes. Unlike the generation file, no entry is
 * skipped, so there is exactly one line per entry.
 */
package com.garravan.irt.ai.infrastructure.documentation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.irt.ai.domain.documentation.IflowDocumentationRenderer;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Generates OpenAI Batch API JSONL for embedding iflow documentation texts.
 */
@Slf4j
public class IflowDocumentationEmbeddingBatchJsonlGenerator {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public byte[] generateJsonlBytes(List<IflowDocumentation> entries, String model) {
        log.debug("#generateJsonlBytes entriesSize={}", entries.size());
        try {
            StringBuilder jsonlBuilder = new StringBuilder();

            for (IflowDocumentation documentation : entries) {
                ObjectNode line = OBJECT_MAPPER.createObjectNode();
                // custom_id carries the documentation id so each returned embedding can be
                // attached to its entry.
                line.put("custom_id", documentation.getId());
                line.put("method", "POST");
                line.put("url", "/v1/embeddings");

                ObjectNode body = OBJECT_MAPPER.createObjectNode();
                body.put("model", model);

                // The embedding input is the rendered plain text, not the raw documentation text.
                String plainText = IflowDocumentationRenderer.toPlainText(documentation.getDocumentationText());
                body.put("input", plainText);

                line.set("body", body);
                jsonlBuilder.append(OBJECT_MAPPER.writeValueAsString(line)).append('\n');
            }

            return jsonlBuilder.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including in rendering, aborts the whole batch rather than dropping one
            // line.
            throw new ApplicationException("Failed to generate embedding batch JSONL content", e, false);
        }
    }
}
