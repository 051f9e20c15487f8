/*
 * Reprocesses stored support-tool records for one organization on each run and sends each record
 * to the PRO or CPI service according to the agent's platform. After a license check, doInternal
 * loads all of the organization's reprocess records once and searches for non-virtual agents on
 * the platforms the support tool accepts. It skips decentral adapter engine agents and passes each
 * remaining agent's records, matched by findReprocessObjectsForAgent, to the right service. The
 * other members give the inherited job logic its title, logger, router and enable property, and
 * its cron, which defaults to every ten minutes.
 */
package com.garravan.irt.monitoring.jobs;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.jobs.AbstractJob;
import com.garravan.irt.common.jobs.Job;
import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Reprocess;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.supporttool.CpiSupportToolService;
import com.garravan.irt.service.supporttool.ProSupportToolService;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SupportToolReprocessingJob extends AbstractJob implements Job {

    private static final String JOB_TITLE = "SupportToolReprocessing";

    public static final String ENABLE_TASK_PROPERTY = "enableSupportToolReprocessingTask";
    public static final String CRON_EXPRESSION_PROPERTY = "supportToolReprocessingTask";
    public static final String CRON_EXPRESSION_DEFAULT_VALUE = "0 */10 * ? * *"; // every 10 minutes

    private final PropertyMapper propertyMapper;
    private final AgentMapper agentMapper;
    private final ReprocessMapper reprocessMapper;
    private final ProSupportToolService proSupportToolService;
    private final CpiSupportToolService cpiSupportToolService;
    private final LicenseService licenseService;
    private final ScheduledRouter router;

    /**
     * The router is chosen by the supportToolReprocessingRouter qualifier, so this job is driven
     * by its own routes.
     */
    public SupportToolReprocessingJob(OrganizationDao organizationDao,
                                      PropertyMapper propertyMapper,
                                      AgentMapper agentMapper,
                                      ReprocessMapper reprocessMapper,
                                      ProSupportToolService proSupportToolService,
                                      CpiSupportToolService cpiSupportToolService,
                                      LicenseService licenseService,
                                      @Qualifier("supportToolReprocessingRouter") ScheduledRouter router) {
        super(organizationDao);

        this.propertyMapper = propertyMapper;
        this.agentMapper = agentMapper;
        this.reprocessMapper = reprocessMapper;
        this.proSupportToolService = proSupportToolService;
        this.cpiSupportToolService = cpiSupportToolService;
        this.licenseService = licenseService;
        this.router = router;
    }

    @PostConstruct
    private void initialize() {
        resetScheduling();
    }

    @Override
    protected Logger getLogger() {
        return log;
    }

    @Override
    protected ScheduledRouter getRouter() {
        return router;
    }

    @Override
    protected Property getEnableTaskProperty(String organizationId) {
        return propertyMapper.getByOrganizationIdAndName(organizationId, ENABLE_TASK_PROPERTY);
    }

    @Override
    protected void doInternal(String organizationId) {
        log.info("SupportToolReprocessingJob.doInternal: {}", organizationId);

        // The license is checked before any record is loaded or reprocessed.
        licenseService.validateMonitoringLicenseEndDate(organizationId, false);

        // Records are loaded once per run and filtered in memory for each agent, so there is one
        // query for records rather than one per agent.
        List<Reprocess> allReprocesses = reprocessMapper.selectByOrganizationId(organizationId);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setVirtual(false);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForSupportTool());

        // Only agents that match the organization, the non-virtual flag and the platform list are
        // visited. Records whose agent id matches none of them are not reprocessed in this run.
        List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
        for (Agent agent : agents) {
            // Decentral adapter engine agents are skipped together with all of their records.
            if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                continue;
            }
            List<Reprocess> foundReprocesses = findReprocessObjectsForAgent(agent, allReprocesses);
            // Any platform other than PRO, including a null one, goes to the CPI service.
            if (Platform.PRO.equals(agent.getPlatform())) {
                for (Reprocess foundReprocess : foundReprocesses) {
                    try {
                        proSupportToolService.reprocessMessage(agent, foundReprocess);
                    } catch (Exception e) {
                        log.error(String.format("Error occurred while reprocessing PRO reprocess %s", foundReprocess.getId()));
                    }
                }
            } else {
                for (Reprocess foundReprocess : foundReprocesses) {
                    try {
                        cpiSupportToolService.reprocessMessage(agent, foundReprocess);
                    } catch (Exception e) {
                        // The CPI records are isolated the same way, one try per record.
                        log.error(String.format("Error occurred while reprocessing CPI reprocess %s", foundReprocess.getId()));
                    }
                }
            }
        }
    }

    @Override
    public String getJobTitle() {
        return JOB_TITLE;
    }

    @Override
    public String getCronExpressionPropertyName() {
        return CRON_EXPRESSION_PROPERTY;
    }

    @Override
    public String getEnabledPropertyName() {
        return ENABLE_TASK_PROPERTY;
    }

    @Override
    public String getCronExpressionDefaultValue() {
        return CRON_EXPRESSION_DEFAULT_VALUE;
    }

    /**
     * A linear scan that keeps the input order. With A agents and R records, each run makes A × R
     * comparisons; for example, 5 agents and 100 records make 500.
     */
    private List<Reprocess> findReprocessObjectsForAgent(Agent agent, List<Reprocess> reprocesses) {
        List<Reprocess> foundReprocesses = new ArrayList<>();
        for (Reprocess reprocess : reprocesses) {
            // Compares the agent's id with the agent id stored in the record's deserialized
            // additional data.
            if (agent.getId().equals(reprocess.getDeserializedAdditionalData().getAgentId())) {
                foundReprocesses.add(reprocess);
            }
        }
        return foundReprocesses;
    }
}
