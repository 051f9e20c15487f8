/*
 * Reports the deployment error text of one CPI runtime artifact. The handler fetches the artifact
 * through CpiRuntimeArtifactService by agent system id, artifact type and technical name within
 * the caller's organization. It then turns the artifact's status and error information into a
 * ResponseDto message, with no data attached.
 */
package com.garravan.irt.rest;

import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.CpiRuntimeArtifactService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/cpi-runtime-artifact")
@RequiredArgsConstructor
public class CpiRuntimeArtifactController {

    private final UserSearchService userSearchService;
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;

    @GetMapping(
            path = "/{agentSystemId}/{artifactType}/{artifactTechnicalName}/error-info",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRuntimeArtifactErrorInformation(
            @PathVariable String agentSystemId,
            @PathVariable TrackedObjectType artifactType,
            @PathVariable String artifactTechnicalName
    ) {
        log.info("GET /api/cpi-runtime-artifact/{}/{}/{}/error-info", agentSystemId, artifactType, artifactTechnicalName);

        IntegrationContent runtimeArtifact = cpiRuntimeArtifactService.getRuntimeArtifact(
                agentSystemId,
                artifactType,
                artifactTechnicalName,
                userSearchService.retrieveOrganizationId(),
                true,
                false
        );

        // An artifact whose status is not ERROR yields an empty message, still returned with HTTP
        // 200.
        String errorMessage = "";
        if (runtimeArtifact.getStatus().equals("ERROR")) {
            // A missing errorInformation object, or a message that is null, empty or whitespace
            // (per StringUtils.isBlank), falls back to a fixed hint that CPI may not yet report
            // errors for a deployment made less than a minute ago.
            if (runtimeArtifact.getErrorInformation() != null && !StringUtils.isBlank(runtimeArtifact.getErrorInformation().getErrorMessage())) {
                errorMessage = runtimeArtifact.getErrorInformation().getErrorMessage();
            } else {
                errorMessage = "No error information found. If deployment was done less than 1 min ago, absence of the error can be caused by the delay on CPI. Try again later.";
            }
        }

        return ResponseDto.create().message(errorMessage);
    }
}
