/*
 * Lists one agent's CPI artifacts that are REST or SOAP APIs and requests their transformation
 * into IFlows. The agent id is a class-level path variable, so both endpoints share it, and each
 * passes it with the caller's organization id to CpiArtifactTransformationService. The
 * transformation endpoint returns only a confirmation message; per that message, the resulting
 * IFlows are synchronized in the background.
 */
package com.garravan.irt.rest;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.common.dto.request.TransformToIFlowRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.CpiArtifactTransformationService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/cpi-artifact-transformation/{agentId}")
@RequiredArgsConstructor
public class CpiArtifactTransformationController {

    private final CpiArtifactTransformationService cpiArtifactTransformationService;
    private final UserSearchService userSearchService;

    /**
     * Returns the REST and SOAP API artifacts that the service selects for this agent and
     * organization, wrapped unchanged as ResponseDto data.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRestAndSoapApis(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/cpi-artifact-transformation/{}", agentId);
        List<CpiArtifact> cpiArtifacts = cpiArtifactTransformationService.getRestAndSoapApis(
                agentId,
                userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(cpiArtifacts);
    }

    /**
     * Transforms the artifacts listed in the request body. The deleteInitialArtifacts flag is
     * passed straight through, so the service alone decides whether the source artifacts are
     * removed.
     */
    @PostMapping(
            path = "/transform",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto transformToIFlow(
            @PathVariable("agentId") String agentId,
            @RequestBody TransformToIFlowRequest transformToIFlowRequest
    ) {
        log.debug("GET /api/cpi-artifact-transformation/{}/transform. Request body: {}", agentId, transformToIFlowRequest);
        cpiArtifactTransformationService.transformToIFlows(
                agentId,
                transformToIFlowRequest.getCpiArtifacts(),
                transformToIFlowRequest.isDeleteInitialArtifacts(),
                userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().message(
                "Selected REST/SOAP API objects were successfully transformed to IFlow objects. " +
                        "IFlows will be synchronized at the background."
        );
    }
}
