/*
 * Turns one parsed output line of a DOCUMENTATION_EMBEDDING batch into the comma-separated vector
 * string that the persistence service later parses back into floats. The surrounding line handling
 * comes from AbstractBatchResponseProcessor.
 */
package com.garravan.irt.ai.application.documentation.embedding.batch;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ai.application.batch.service.AbstractBatchResponseProcessor;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class IflowDocumentationEmbeddingBatchResponseProcessor extends AbstractBatchResponseProcessor {

    public IflowDocumentationEmbeddingBatchResponseProcessor(AiObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    public BatchType getSupportedBatchType() {
        log.debug("#getSupportedBatchType");
        return BatchType.DOCUMENTATION_EMBEDDING;
    }

    @Override
    protected String extractSuccessPayload(JsonNode parsedLineNode) {
        JsonNode body = parsedLineNode.path("response").path("body");
        JsonNode data = body.path("data");
        if (data.isArray() && !data.isEmpty()) {
            JsonNode embedding = data.get(0).path("embedding");
            if (embedding.isArray() && !embedding.isEmpty()) {
                StringBuilder vectorBuilder = new StringBuilder();
                for (int i = 0; i < embedding.size(); i++) {
                    if (i > 0) {
                        vectorBuilder.append(',');
                    }
                    vectorBuilder.append(embedding.get(i).floatValue());
                }
                return vectorBuilder.toString();
            }
        }
        return "";
    }
}
