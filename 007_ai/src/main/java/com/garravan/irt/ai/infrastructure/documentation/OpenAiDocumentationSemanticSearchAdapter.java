/*
 * Implements semantic search over stored documentation embeddings. The query text is embedded
 * through the organisation's OpenAI client, and the vector is written as a bracketed text literal.
 * The DAO returns the topK nearest stored results, which are mapped one-to-one into hits in the
 * DAO's order. Availability is answered by the DAO alone, without contacting OpenAI.
 */
package com.garravan.irt.ai.infrastructure.documentation;

import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.iflowdocumentation.EmbeddingSearchResult;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;
import com.garravan.irt.service.iflowdocumentationembedding.application.ContentSearchNotSupportedException;
import com.garravan.irt.service.iflowdocumentationembedding.application.DocumentationSearchHit;
import com.garravan.irt.service.iflowdocumentationembedding.application.IflowDocumentationSemanticSearchPort;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class OpenAiDocumentationSemanticSearchAdapter implements IflowDocumentationSemanticSearchPort {

    private final PropertyBasedOpenAIClientProvider propertyBasedOpenAIClientProvider;

    private final IflowDocumentationEmbeddingDao embeddingDao;

    @Override
    public boolean isAvailable() {
        return embeddingDao.isEmbeddingAvailable();
    }

    @Override
    public List<DocumentationSearchHit> search(String query, String organizationId, String agentId, int topK) {
        // The query may be null here, so its length is logged as 0 instead of dereferencing it.
        log.debug("#search: organizationId={}, agentId={}, topK={}, queryLength={}", organizationId, agentId, topK, query != null ? query.length() : 0);
        try {
            // Null, empty or whitespace-only queries return an empty list before any client
            // lookup, embedding call or database query.
            if (StringUtils.isBlank(query)) {
                return List.of();
            }

            // The client is chosen per organisation, so the embedding model and key follow the
            // caller's organisation.
            OpenAIClient openAIClient = propertyBasedOpenAIClientProvider.getEmbeddingClient(organizationId);
            float[] queryVector = openAIClient.embed(query);
            String vectorLiteral = toVectorLiteral(queryVector);

            List<EmbeddingSearchResult> rawResults = embeddingDao.searchTopK(vectorLiteral, agentId, organizationId, topK);
            List<DocumentationSearchHit> hits = getDocumentationSearchHits(rawResults);

            for (DocumentationSearchHit hit : hits) {
                // Similarity is logged as 1 minus distance; for example, a distance of 0.120000 is
                // logged as similarity 0.8800.
                log.debug("#search result: documentationId={}, trackedObjectId={}, distance={}, similarity={}", hit.documentationId(), hit.trackedObjectId(), String.format("%.6f", hit.distance()), String.format("%.4f", 1.0 - hit.distance()));
            }

            return hits;
        } catch (IllegalArgumentException e) {
            throw new ContentSearchNotSupportedException(
                    ContentSearchNotSupportedException.Reason.OPEN_AI_KEY_MISSING,
                    "Semantic search unavailable: " + e.getMessage()
            );
        } catch (Exception e) {
            // All other failures are wrapped with the organisation and agent ids for context.
            throw new ApplicationException("Failed to search documentation embeddings for organizationId=" + organizationId + ", agentId=" + agentId, e);
        }
    }

    /**
     * Copies each raw result's ids, agent and distance into a hit, keeping the DAO's ordering. An
     * empty input gives an empty list.
     */
    private static List<DocumentationSearchHit> getDocumentationSearchHits(List<EmbeddingSearchResult> rawResults) {
        List<DocumentationSearchHit> hits = new ArrayList<>();
        for (EmbeddingSearchResult raw : rawResults) {
            hits.add(new DocumentationSearchHit(
                    raw.getDocumentationId(),
                    raw.getTrackedObjectId(),
                    raw.getAgentId(),
                    raw.getDistance()
            ));
        }

        return hits;
    }

    /**
     * Formats the vector as a bracketed, comma-separated list; for example, {0.5f, -1.0f} becomes
     * "[0.5,-1.0]" and an empty array becomes "[]". Values use Float.toString, so very small
     * numbers appear in exponent form such as 1.0E-5.
     */
    private String toVectorLiteral(float[] vector) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < vector.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(vector[i]);
        }

        sb.append("]");
        return sb.toString();
    }
}
