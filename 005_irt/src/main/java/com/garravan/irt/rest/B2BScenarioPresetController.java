/*
 * Creates, reads, updates and deletes B2B scenario presets, and marks one preset as its
 * organization's default. Every handler first fetches the caller's organization id from
 * UserSearchService and passes it to B2BScenarioPresetService together with the path id or request
 * body, so each service call is scoped to one organization. Listing carries no @Secured
 * restriction. Each write endpoint requires one of ROLE_IRTAdmin, ROLE_IRTConfigurator or
 * ROLE_IRTDevOpsConfigurator. Results and fixed success messages are wrapped in ResponseDto. Any
 * exception thrown by the service ends the handler before a message is built.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.B2BScenarioPresetRequestDto;
import com.garravan.irt.common.dto.B2BScenarioPresetResponseDto;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.b2bpreset.B2BScenarioPresetService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@AllArgsConstructor
@RestController
@RequestMapping("/api/b2b-scenario-presets")
public class B2BScenarioPresetController {

    private final UserSearchService userSearchService;
    private final B2BScenarioPresetService b2bScenarioPresetService;

    @GetMapping
    public ResponseDto getPresets() {
        log.debug("GET /api/b2b-scenario-presets");

        String organizationId = userSearchService.retrieveOrganizationId();
        List<B2BScenarioPresetResponseDto> presets = b2bScenarioPresetService.getPresets(organizationId);

        return ResponseDto.create().data(presets);
    }

    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createPreset(@RequestBody B2BScenarioPresetRequestDto b2bScenarioPresetRequestDto) {
        // Only the preset name is logged, not the full body.
        log.debug("POST /api/b2b-scenario-presets: Request body: {}", b2bScenarioPresetRequestDto.getB2bScenarioPresetName());

        String organizationId = userSearchService.retrieveOrganizationId();
        B2BScenarioPresetResponseDto preset = b2bScenarioPresetService.createPreset(b2bScenarioPresetRequestDto, organizationId);

        return ResponseDto.create().data(preset).message("Preset successfully created");
    }

    @PutMapping(path = "/{id}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto updatePreset(@PathVariable String id, @RequestBody B2BScenarioPresetRequestDto b2bScenarioPresetRequestDto) {
        log.debug("PUT /api/b2b-scenario-presets/{}: Request body: {}", id, b2bScenarioPresetRequestDto.getB2bScenarioPresetName());

        String organizationId = userSearchService.retrieveOrganizationId();
        B2BScenarioPresetResponseDto preset = b2bScenarioPresetService.updatePreset(id, b2bScenarioPresetRequestDto, organizationId);

        return ResponseDto.create().data(preset).message("Preset successfully updated");
    }

    @DeleteMapping(path = "/{id}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto deletePreset(@PathVariable String id) {
        log.debug("DELETE /api/b2b-scenario-presets/{}", id);

        String organizationId = userSearchService.retrieveOrganizationId();
        b2bScenarioPresetService.deletePreset(id, organizationId);

        return ResponseDto.create().message("Preset successfully deleted");
    }

    @PutMapping(path = "/{id}/org-default")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto setOrganizationDefault(@PathVariable String id) {
        log.debug("PUT /api/b2b-scenario-presets/{}/org-default", id);

        String organizationId = userSearchService.retrieveOrganizationId();
        b2bScenarioPresetService.setOrganizationDefault(id, organizationId);

        return ResponseDto.create().message("Organization default successfully set");
    }
}
