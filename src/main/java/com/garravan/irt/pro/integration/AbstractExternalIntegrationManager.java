/*
 * Runs once when Spring publishes ApplicationReadyEvent. It collects the matching agents of all
 * active organizations into one list, and only then calls the subclass's doIntegration with that
 * list. Subclasses supply the integration step and the logger, and they share the two data access
 * objects through protected fields.
 */
package com.garravan.irt.pro.integration;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

/**
 * Base of the managers that mirror the stored PI (PRO) agents into an external integration. Once
 * the application is ready, the non-virtual PRO agents of every active organization are handed to
 * doIntegration. A failure is logged through the subclass logger and does not stop the startup.
 */
public abstract class AbstractExternalIntegrationManager {

    protected final OrganizationDao organizationDao;
    protected final AgentMapper agentMapper;

    protected AbstractExternalIntegrationManager(OrganizationDao organizationDao, AgentMapper agentMapper) {
        this.organizationDao = organizationDao;
        this.agentMapper = agentMapper;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void integrate() {
        // Any exception, whether it comes from the lookups or from doIntegration, is caught and
        // logged, so a failing integration leaves the application running; if a lookup fails,
        // doIntegration is never called.
        try {
            List<Agent> proAgents = new ArrayList<>();
            // With no active organizations the loop adds nothing, and doIntegration still runs
            // with an empty list.
            for (String organizationId : organizationDao.getActiveOrganizationIds()) {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.PRO));
                agentSearchCriteria.setVirtual(false);
                proAgents.addAll(agentMapper.searchByCriteria(agentSearchCriteria));
            }
            doIntegration(proAgents);
        } catch (Exception ex) {
            getLogger().error("Error occurred while integrating PRO agents", ex);
        }
    }

    protected abstract void doIntegration(List<Agent> proAgents);

    protected abstract Logger getLogger();
}
