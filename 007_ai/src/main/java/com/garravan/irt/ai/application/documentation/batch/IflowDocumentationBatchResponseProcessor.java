/*
 * Pulls the generated documentation text out of one successful line of an OpenAI batch output for
 * DOCUMENTATION batches. It reuses the object mapper and processing of
 * AbstractBatchResponseProcessor and only overrides extractSuccessPayload, which receives a line
 * that has already been parsed.
 */
package com.garravan.irt.ai.application.documentation.batch;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ai.application.batch.service.AbstractBatchResponseProcessor;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class IflowDocumentationBatchResponseProcessor extends AbstractBatchResponseProcessor {

    public IflowDocumentationBatchResponseProcessor(AiObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    public BatchType getSupportedBatchType() {
        log.debug("#getSupportedBatchType");
        return BatchType.DOCUMENTATION;
    }

    /**
     * Reads response.body.output and, inside each output item, its content array, keeping only
     * items of type output_text with non-blank text, joining them with newlines and trimming the
     * result. Absent nodes resolve through path instead of throwing, so a missing or non-array
     * output returns an empty string. Example: texts A, a blank string and B give A and B joined
     * by one newline.
     */
    @Override
    protected String extractSuccessPayload(JsonNode parsedLineNode) {
        JsonNode responseBodyNode = parsedLineNode.path("response").path("body");
        JsonNode outputArrayNode = responseBodyNode.path("output");

        if (!outputArrayNode.isArray()) {
            return "";
        }

        StringBuilder responseTextBuilder = new StringBuilder();
        for (JsonNode outputItemNode : outputArrayNode) {
            JsonNode contentArrayNode = outputItemNode.path("content");
            if (!contentArrayNode.isArray()) {
                continue;
            }
            for (JsonNode contentItemNode : contentArrayNode) {
                String contentType = contentItemNode.path("type").asText();
                if (!"output_text".equals(contentType)) {
                    continue;
                }
                String outputText = contentItemNode.path("text").asText();
                if (StringUtils.isBlank(outputText)) {
                    continue;
                }
                if (!responseTextBuilder.isEmpty()) {
                    responseTextBuilder.append("\n");
                }
                responseTextBuilder.append(outputText);
            }
        }

        return responseTextBuilder.toString().trim();
    }
}
