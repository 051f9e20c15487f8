/*
 * REST endpoints under /api/ai/iflow-documentation-embeddings that report whether embeddings can
 * be used and list failed embeddings for an agent. Availability comes from
 * IflowDocumentationEmbeddingService without any organization id. The failed-embedding list reads
 * IflowDocumentationEmbeddingDao directly, scoped to the caller's organization, and is returned
 * only when embeddings are available.
 */
package com.garravan.irt.ai.infrastructure.rest;

import com.garravan.irt.ai.application.documentation.embedding.IflowDocumentationEmbeddingService;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/ai/iflow-documentation-embeddings")
@RequiredArgsConstructor
public class IflowDocumentationEmbeddingController {

    private final IflowDocumentationEmbeddingService iflowDocumentationEmbeddingService;
    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;
    private final UserSearchService userSearchService;

    @GetMapping(path = "/availability", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto isEmbeddingAvailable() {
        log.debug("GET /api/ai/iflow-documentation-embeddings/availability");
        // Checked without an organization id, so every caller gets the same answer.
        boolean available = iflowDocumentationEmbeddingService.isEmbeddingAvailable();
        return ResponseDto.create().data(available);
    }

    @GetMapping(path = "/stats/{agentId}/failed", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getFailedEmbeddings(@PathVariable String agentId) {
        log.debug("GET /api/ai/iflow-documentation-embeddings/stats/{}/failed", agentId);
        // When embeddings are unavailable the endpoint returns an empty list, keeping the response
        // shape and skipping the organization lookup and database query.
        if (!iflowDocumentationEmbeddingService.isEmbeddingAvailable()) {
            return ResponseDto.create().data(List.of());
        }
        String organizationId = userSearchService.retrieveOrganizationId();
        // Reads the DAO directly, filtered by the path agent and the caller's organization.
        return ResponseDto.create().data(iflowDocumentationEmbeddingDao.findFailedEmbeddingInfoPerAgent(agentId, organizationId));
    }

}
