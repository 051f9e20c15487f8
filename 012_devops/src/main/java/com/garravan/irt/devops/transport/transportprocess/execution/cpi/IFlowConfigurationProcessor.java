/*
 * Uploads an integration flow's externalized configuration parameters to a target tenant, but only
 * when they differ from what the target already holds. The public method reads the target's
 * current parameters through the injected client, compares them with the prepared list, and skips
 * the upload when they match. After an upload it records the outcome on the transport process log.
 * Partial failures are also added as a validation warning on the target transport item.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfigurationUploadResult;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.util.cpi.IFlowConfigurationComparator;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

import static org.apache.commons.lang3.StringUtils.abbreviate;
import static org.slf4j.event.Level.WARN;

@Slf4j
@Service
@AllArgsConstructor
public class IFlowConfigurationProcessor {

    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;

    /**
     * Returns true whenever an upload was attempted, including when some parameters failed.
     * Returns false when there was nothing to upload or the target already matched, so the caller
     * can tell whether the target was touched.
     */
    public boolean uploadIfDifferent(
            String iflowTechnicalName,
            List<CpiExternalConfiguration> cpiExternalConfigurations,
            RequestContext targetRequestContext,
            TransportProcess transportProcess,
            TransportItem targetTransportItem
    ) {
        // A null or empty list ends the method before any remote call, so the target is neither
        // read nor written.
        if (CollectionUtils.isEmpty(cpiExternalConfigurations)) {
            return false;
        }

        // This costs one extra read against the target. It avoids rewriting identical parameters
        // and logs the skip instead.
        if (matchesTargetConfiguration(targetRequestContext, iflowTechnicalName, cpiExternalConfigurations)) {
            transportProcess.logProgress("IFlow configuration parameters prepared for upload are the same as on target object, skipping update");
            return false;
        }

        CpiExternalConfigurationUploadResult uploadResult = cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(
                targetRequestContext, iflowTechnicalName, cpiExternalConfigurations
        );
        if (uploadResult.allUploadedSuccessfully()) {
            transportProcess.logProgress("All %d IFlow configuration parameters were uploaded successfully".formatted(cpiExternalConfigurations.size()));
        } else {
            // Each failed parameter gets its own WARN entry. The error text is cut to at most 2000
            // characters so that a long remote response cannot flood the trace.
            uploadResult.errors().forEach(
                    (param, error) -> transportProcess.logProgress(
                            WARN,
                            "Couldn't upload IFlow configuration parameter '%s' of type '%s': %s".formatted(param.parameterKey(), param.dataType(), abbreviate(error, 2000))
                    )
            );
            // The transport item is optional. Without it the failures are only visible in the
            // process log.
            if (targetTransportItem != null) {
                targetTransportItem.getDeserializedAdditionalData().getValidationWarnings().add(
                        "Upload of %d IFlow externalized parameters failed. See transport traces for more details".formatted(uploadResult.errors().size())
                );
            }
        }
        return true;

    }

    private boolean matchesTargetConfiguration(
            RequestContext targetRequestContext,
            String iflowTechnicalName,
            List<CpiExternalConfiguration> cpiExternalConfigurations
    ) {
        // Fetches the parameters currently deployed for the same flow name on the target, using
        // the same request context as the upload.
        List<CpiExternalConfiguration> existingCpiExternalConfigurations = cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(
                targetRequestContext, iflowTechnicalName
        );
        return IFlowConfigurationComparator.areEqual(cpiExternalConfigurations, existingCpiExternalConfigurations);
    }

}
