/*
 * Chooses the base URL for reaching an agent's message-processing runtime: the edge cell's istio
 * URL when a runtime location id is given, else one built from the agent's protocol,
 * message-processing host and port.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class IflmapUrlResolver {

    public static String resolveIflmapUrl(Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings, String runtimeLocationId, Agent agent) {
        String iflmapUrl;
        if (StringUtils.isNotBlank(runtimeLocationId)) {
            iflmapUrl = edgeIntegrationCellSettings.getIstioUrl();
            // A blank istio URL is an error naming runtime and agent, never an empty result.
            if (StringUtils.isBlank(iflmapUrl)) {
                throw new ApplicationException(String.format("Couldn't find istio url for runtime=%s, agent=%s", runtimeLocationId, agent.getSystemId()));
            }
        } else {
            iflmapUrl = Agent.buildUrl(agent.getProtocol(), agent.getDeserializedAdditionalData().getMessageProcessingHost(), agent.getPort());
        }
        return iflmapUrl;
    }

}
