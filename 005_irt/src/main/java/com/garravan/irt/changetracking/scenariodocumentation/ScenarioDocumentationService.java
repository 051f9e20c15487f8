/*
 * Builds a scenario documentation report for one tracked object. It loads the object with its
 * linked objects, then loads that object's agent using the same organization id, and hands both to
 * the PRO or CPI builder according to the agent's platform. The license-checked entry point runs
 * the documentation license check first and then calls the builder in non-batch mode. Both methods
 * return whatever pair of a string and a report stream the platform builder produces.
 */
package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.irt.changetracking.scenariodocumentation.dto.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.LicenseService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class ScenarioDocumentationService {

    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final ProScenarioDocumentationService proScenarioDocumentationService;
    private final CpiScenarioDocumentationService cpiScenarioDocumentationService;
    private final LicenseService licenseService;

    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentationIfDocumentationLicenseIsValid(
        GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest,
        String organizationId
    ) throws IOException {
        // For this interactive entry point, batch mode is fixed to false for both the license
        // check and the build.
        final boolean batchMode = false;
        licenseService.validateDocumentationLicenseEndDate(organizationId, true, batchMode);
        return buildScenarioDocumentation(
            generateScenarioDocumentationReportRequest,
            organizationId,
            batchMode
        );
    }

    /**
     * Performs no license check itself. batchMode goes to the object and agent lookups and to the
     * CPI builder, but not to the PRO builder.
     */
    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentation(
        GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest,
        String organizationId,
        boolean batchMode
    ) throws IOException {
        log.debug("#buildScenarioDocumentation(GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest, String organizationId, boolean batchMode): {}, {}. {}", generateScenarioDocumentationReportRequest, organizationId, batchMode);

        // Default initialization parameters are used, and a null result stops the build with an
        // ApplicationException naming the requested id.
        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdWithLinkedObjects(generateScenarioDocumentationReportRequest.getTrackedObjectId(), organizationId, TrackedObjectInitializationParameters.builder().build(), batchMode);

        if (trackedObject == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", generateScenarioDocumentationReportRequest.getTrackedObjectId()));
        }

        // The agent is looked up by the tracked object's agent id together with the caller's
        // organization id. A null result stops the build before any platform builder runs.
        Agent agent = agentDao.getByIdAndOrganizationId(trackedObject.getAgentId(), organizationId, batchMode);

        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", trackedObject.getAgentId()));
        }

        // getPlatform() is dereferenced here, so the agent must have a platform set. The SVG image
        // from the request is passed only to the CPI builder.
        if (agent.getPlatform().equals(Platform.PRO)) {
            return proScenarioDocumentationService.buildScenarioDocumentation(trackedObject, agent);
        } else if (agent.getPlatform().equals(Platform.CPI)) {
            return cpiScenarioDocumentationService.buildScenarioDocumentation(trackedObject, agent, generateScenarioDocumentationReportRequest.getSvgImage(), batchMode);
        } else {
            // Agents on any platform other than PRO or CPI get no documentation.
            throw new ApplicationException("Documentation can be generated only for PRO and CPI agents.");
        }
    }
}
