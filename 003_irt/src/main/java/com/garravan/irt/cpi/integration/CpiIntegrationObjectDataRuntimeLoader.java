/*
 * Lists the artifacts of one tracked type inside a package through the runtime artifact client and
 * maps them to CpiIntegrationObjectData with CpiDtoMapper. A single-artifact lookup goes from
 * getCpiIFlow to getCpiArtifact, then to getArtifactsByPackage, then to the client, and finally
 * filters the list by technical name. Each call builds a fresh request context for the agent and
 * fetches the whole package listing again, because nothing is cached between calls.
 */
package com.garravan.irt.cpi.integration;

import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.CpiDtoMapper;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;

@Slf4j
@Service
@AllArgsConstructor
public class CpiIntegrationObjectDataRuntimeLoader {

    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;

    private final RequestContextCreationService requestContextCreationService;

    public List<CpiIntegrationObjectData> getIFlowsByPackage(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packagePackageExternalId
    ) {
        // Fixes the type to CPI_IFLOW so only integration flows are listed.
        return getArtifactsByPackage(agent, packageTechnicalName, packageDisplayedName, packagePackageExternalId, CPI_IFLOW);
    }

    public List<CpiIntegrationObjectData> getArtifactsByPackage(
            Agent agent,
            String packageTechnicalName,
            String packageDisplayedName,
            String packagePackageExternalId,
            TrackedObjectType trackedObjectType
    ) {

        // The tracked type is converted by its enum constant name, so CPI_IFLOW reaches
        // CpiArtifactType.fromTrackedObjectType as the string "CPI_IFLOW". Renaming a
        // TrackedObjectType constant therefore changes what is requested.
        List<CpiArtifact> cpiArtifacts = cpiRuntimeArtifactClient.getArtifactsByPackage(
                requestContextCreationService.createRequestContext(agent),
                packageTechnicalName,
                packageDisplayedName,
                packagePackageExternalId,
                CpiArtifactType.fromTrackedObjectType(trackedObjectType.name())
        );
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(cpiArtifacts);
    }

    public CpiIntegrationObjectData getCpiIFlow(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        String artifactTechnicalName
    ) {
        return getCpiArtifact(agent, packageTechnicalName, packageDisplayedName, packageExternalId, artifactTechnicalName, CPI_IFLOW);
    }

    public CpiIntegrationObjectData getCpiArtifact(
            Agent agent,
            String packageTechnicalName,
            String packageDisplayedName,
            String packageExternalId,
            String artifactTechnicalName,
            TrackedObjectType objectType
    ) {
        List<CpiIntegrationObjectData> artifactsInThePackage = getArtifactsByPackage(
            agent,
            packageTechnicalName,
            packageDisplayedName,
            packageExternalId,
            objectType
        );
        // Linear scan where the first exact, case-sensitive match wins and null means not found.
        // For example, with flows named A and B, searching "B" returns the second, while "b"
        // returns null.
        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;
        for (CpiIntegrationObjectData artifact : artifactsInThePackage) {
            if (artifact.getTechnicalName().equals(artifactTechnicalName)) {
                artifactCpiIntegrationObjectData = artifact;
                break;
            }
        }
        return artifactCpiIntegrationObjectData;
    }
}
