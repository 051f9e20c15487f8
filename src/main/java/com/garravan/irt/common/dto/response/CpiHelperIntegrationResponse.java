/*
 * Bundles for one artifact its agent, tracked object and integration object with the artifact's
 * object type, a test run id, a synchronization flag and a warning text, built through the
 * generated builder or constructors.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What the CPI helper browser extension needs for one artifact of a tenant.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CpiHelperIntegrationResponse {

    private Agent agent;
    private TrackedObject trackedObject;
    private IntegrationObject integrationObject;
    private TrackedObjectType artifactObjectType;
    private String testRunId;
    /**
     * Primitive, so it is false unless the builder or the setter sets it to true.
     */
    private boolean needToSynchronize;
    private String warningMessage;
}
