/*
 * Pushes JCo connection properties for agents into an in-memory destination data provider.
 * doIntegration, the hook overridden from AbstractExternalIntegrationManager, forwards to the
 * public refreshJcoConfiguration. Only agents with dual stack recording enabled and
 * useCpiAgentForRfcProxy off are configured, and all other agents are skipped. The provider
 * component is optional, and failures are caught and logged per agent, so one failing agent does
 * not stop the loop.
 */
package com.garravan.irt.pro.integration.jco;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.pro.integration.AbstractExternalIntegrationManager;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class JcoIntegrationManager extends AbstractExternalIntegrationManager {

    private final InMemoryDestinationDataProviderComponent inMemoryDestinationDataProviderComponent;

    /**
     * With required = false the bean can be created without the JCo component. In that case the
     * field stays null, and the null is checked per agent.
     */
    public JcoIntegrationManager(
        OrganizationDao organizationDao,
        AgentMapper agentMapper,
        @Autowired(required = false) InMemoryDestinationDataProviderComponent inMemoryDestinationDataProviderComponent
    ) {
        super(organizationDao, agentMapper);
        this.inMemoryDestinationDataProviderComponent = inMemoryDestinationDataProviderComponent;
    }

    @Override
    protected void doIntegration(List<Agent> proAgents) {
        log.debug("#doIntegration(List<Agent> agents): {}", proAgents);
        refreshJcoConfiguration(proAgents);
    }

    public void refreshJcoConfiguration(List<Agent> proAgents) {
        log.info("Refreshing JCo properties. {} agents were found", proAgents.size());
        for (Agent proAgent : proAgents) {
            try {
                if (proAgent.getDeserializedAdditionalData().isEnableDualStackRecording() && !proAgent.getDeserializedAdditionalData().isUseCpiAgentForRfcProxy()) {
                    // The missing component matters only for agents that reach this branch, so
                    // each such agent gets its own log entry while the loop continues.
                    if (inMemoryDestinationDataProviderComponent == null) {
                        throw new MissingDependenciesForDualStackRecordingException();
                    }
                    inMemoryDestinationDataProviderComponent
                        .getInMemoryDestinationDataProvider()
                        .changeProperties(proAgent);
                }
            } catch (MissingDependenciesForDualStackRecordingException ex) {
                // This expected case is logged with the message alone, while the other exceptions
                // below are logged with their stack trace.
                log.error("Cannot configure JCo connection for agent {}: {}", proAgent.getSystemId(), ex.getMessage());
            } catch (Exception ex) {
                log.error(String.format("Cannot configure JCo connection for agent %s", proAgent.getSystemId()), ex);
            }
        }
    }

    /**
     * Gives the base class this class's logger.
     */
    @Override
    protected Logger getLogger() {
        return log;
    }
}
