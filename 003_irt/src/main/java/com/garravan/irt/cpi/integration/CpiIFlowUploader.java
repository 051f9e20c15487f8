/*
 * Creates an integration flow through the client when none with the given technical name exists in
 * the package, and updates the existing one otherwise. The TrackedObject overload pulls the
 * package and artifact fields out of the object's deserialized additional data. The eight-argument
 * overload fixes the draft flag to false. Both of them delegate to the nine-argument method. That
 * method first asks the runtime loader for the current artifact in the package, then builds a
 * request context for the agent and issues exactly one create or update call. The loader builds
 * its own separate context for its read.
 */
package com.garravan.irt.cpi.integration;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class CpiIFlowUploader {

    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    private final CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader;

    private final RequestContextCreationService requestContextCreationService;

    /**
     * The tracked object's name becomes the flow's technical name and its displayed name the
     * flow's name; the package fields and the description come from the deserialized additional
     * data.
     */
    public void createOrUpdateIFlow(Agent agent, TrackedObject iflowTrackedObject, byte[] bundledModel, boolean uploadDraftVersion) {
        createOrUpdateIflow(
            agent,
            iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageDisplayedName(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
            iflowTrackedObject.getName(),
            iflowTrackedObject.getDisplayedName(),
            iflowTrackedObject.getDeserializedAdditionalData().getArtifactDescription(),
            uploadDraftVersion,
            bundledModel
        );
    }

    public void createOrUpdateIflow(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        String iflowTechnicalName,
        String iflowDisplayedName,
        String iflowDescription,
        byte[] bundledModel
    ) {
        // Callers without a draft choice always upload with uploadDraftVersion set to false.
        createOrUpdateIflow(agent, packageTechnicalName, packageDisplayedName, packageExternalId, iflowTechnicalName,
            iflowDisplayedName, iflowDescription, false, bundledModel);
    }

    public void createOrUpdateIflow(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        String iflowTechnicalName,
        String iflowDisplayedName,
        String iflowDescription,
        boolean uploadDraftVersion,
        byte[] bundledModel
    ) {
        // Returns null when the package has no flow whose technical name matches exactly, and that
        // null picks the create branch below.
        CpiIntegrationObjectData cpiIflow = cpiIntegrationObjectDataRuntimeLoader.getCpiIFlow(
            agent,
            packageTechnicalName,
            packageDisplayedName,
            packageExternalId,
            iflowTechnicalName
        );

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        if (cpiIflow != null) {
            // On update, the id, name, description and package identifiers are taken from the
            // artifact already on the server, not from the arguments. Only the draft flag and the
            // bundled model come from the caller, so a changed displayed name or description
            // passed in here is not applied.
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                .id(cpiIflow.getExternalId())
                .name(cpiIflow.getDisplayedName())
                .description(cpiIflow.getDescription())
                .packageExternalId(cpiIflow.getDeserializedAdditionalData().getPackageExternalId())
                .packageTechnicalName(cpiIflow.getDeserializedAdditionalData().getPackageTechnicalName())
                .uploadDraftVersion(uploadDraftVersion)
                .bundledModel(bundledModel)
                .build();

            cpiIntegrationFlowClient.updateArtifact(requestContext, updateIFlowRequest);
        } else {

            // On create, the caller's technical name is used as the id, and no draft flag is set
            // on the request.
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                .id(iflowTechnicalName)
                .name(iflowDisplayedName)
                .description(iflowDescription)
                .packageExternalId(packageExternalId)
                .packageTechnicalName(packageTechnicalName)
                .bundledModel(bundledModel)
                .build();

            cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);
        }
    }
}
