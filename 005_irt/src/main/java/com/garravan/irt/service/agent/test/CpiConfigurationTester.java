/*
 * Runs a connection check for each agent in a list and gathers the outcomes into one
 * TestConfigurationResultV1, with one SystemEntry per agent. For each agent it builds a list of
 * test entries from static templates. The Web API, Public API and runtime-note entries are always
 * added; Git and Event Mesh entries are added when the agent's additional data enables them. Each
 * entry is handed to the matching check, which fills in its status, error text and finished flag.
 * Entries are found by list position, so the order they are added in must match the indices used
 * afterwards. An organization progress event is published for each agent whose entries all pass.
 */
package com.garravan.irt.service.agent.test;

import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CpiConfigurationTester {

    private final AgentMapper agentMapper;

    private final IntegrationPackageClient integrationPackageClient;
    private final IntegrationContentClient integrationContentClient;
    private final OrganizationProgressNotifier organizationProgressNotifier;
    private final RequestContextCreationService requestContextCreationService;
    private final EventMeshConnectionTester eventMeshConnectionTester;

    private static final String WEB_API_ACCESS_TITLE = "Web API Access";
    private static final String PUBLIC_API_ACCESS_TITLE = "Public API Access";
    private static final String IFLMAP_TITLE = "Connection to runtime is not checked. You will be able to check it yourself during running tests.";
    private static final String GIT_API_CONNECTION_TITLE = "Git API connection";
    private static final String EVENT_MESH_CONNECTION_TITLE = "Event Mesh Access";

    /**
     * These shared static templates are numbered 1 to 5 in the order entries are added; a run
     * never sets a status or run id on them directly, only on what clone() returns.
     */
    private static final TestConfigurationResultV1.Test WEB_API_ACCESS = TestConfigurationResultV1.Test.create(1, WEB_API_ACCESS_TITLE);
    private static final TestConfigurationResultV1.Test PUBLIC_API_ACCESS = TestConfigurationResultV1.Test.create(2, PUBLIC_API_ACCESS_TITLE);
    private static final TestConfigurationResultV1.Test IFLMAP = TestConfigurationResultV1.Test.create(3, IFLMAP_TITLE);
    private static final TestConfigurationResultV1.Test GIT_API_CONNECTION = TestConfigurationResultV1.Test.create(4, GIT_API_CONNECTION_TITLE);
    private static final TestConfigurationResultV1.Test EVENT_MESH_CONNECTION = TestConfigurationResultV1.Test.create(5, EVENT_MESH_CONNECTION_TITLE);

    public CpiConfigurationTester(
        AgentMapper agentMapper,
        IntegrationPackageClient integrationPackageClient,
        IntegrationContentClient integrationContentClient,
        OrganizationProgressNotifier organizationProgressNotifier,
        RequestContextCreationService requestContextCreationService,
        EventMeshConnectionTester eventMeshConnectionTester
    ) {
        this.agentMapper = agentMapper;
        this.integrationPackageClient = integrationPackageClient;
        this.integrationContentClient = integrationContentClient;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.requestContextCreationService = requestContextCreationService;
        this.eventMeshConnectionTester = eventMeshConnectionTester;
    }

    /**
     * Agents are processed one at a time, and the result's entries follow the input order; an
     * empty list returns the freshly created result untouched.
     */
    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {
        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);

        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();
        for (Agent agent : agents) {

            boolean gitIntegrationEnabled = agent.getDeserializedAdditionalData().isGitIntegrationEnabled();
            Set<Agent.EventMeshMessageClientSettings> eventMeshMessageClientSettings = agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings();
            // Event Mesh is tested only when the settings set is non-empty and every setting has a
            // non-blank client id and secret; for example, with two settings where one has a blank
            // secret, the whole check is off and no Event Mesh entry is added.
            boolean eventMeshEnabled = CollectionUtils.isNotEmpty(eventMeshMessageClientSettings) &&
                    eventMeshMessageClientSettings.stream()
                            .allMatch(eventMeshMessageClientSettingsToCheck ->
                                    StringUtils.isNotBlank(eventMeshMessageClientSettingsToCheck.getClientId()) && StringUtils.isNotBlank(eventMeshMessageClientSettingsToCheck.getClientSecret()));

            List<TestConfigurationResultV1.Test> tests = new ArrayList<>();

            tests.add(WEB_API_ACCESS.clone());
            tests.add(PUBLIC_API_ACCESS.clone());
            tests.add(IFLMAP.clone());
            if (gitIntegrationEnabled) {
                tests.add(GIT_API_CONNECTION.clone());
            }
            if (eventMeshEnabled) {
                tests.add(EVENT_MESH_CONNECTION.clone());
            }

            // One random id is shared by every entry of this agent and by its SystemEntry, so the
            // entries of one run can be grouped together.
            String groupId = UUID.randomUUID().toString();
            for (TestConfigurationResultV1.Test test : tests) {
                test.setTestConfigurationRunId(groupId);
            }
            // A password equal to the literal SECURED is taken as a placeholder and replaced on
            // the passed-in Agent with the password stored under the agent's id, before any check
            // runs; if no stored agent is found, the placeholder is kept and used as is.
            if ("SECURED".equals(agent.getPassword())) {
                Agent existentAgent = agentMapper.getById(agent.getId());
                if (existentAgent != null) {
                    agent.setPassword(existentAgent.getPassword());
                }
            }
            testWebApiAccess(tests.get(0), agent.getSystemId(), agent);
            testPublicApiAccess(tests.get(1), agent.getSystemId(), agent);
            testIflMapHost(tests.get(2));
            if (gitIntegrationEnabled) {
                GitApiConnectionTester.testGitApiConnection(tests.get(3), agent);
            }
            if (eventMeshEnabled) {
                // The Event Mesh entry follows the Git entry when one was added: with Git disabled
                // the list has four entries and Event Mesh sits at index 3, with Git enabled it
                // has five and sits at index 4.
                int eventMeshTestIndex = gitIntegrationEnabled ? 4 : 3;
                eventMeshConnectionTester.testEventMeshConnections(tests.get(eventMeshTestIndex), agent);
            }
            testConfigDto.getEntries().add(new TestConfigurationResultV1.SystemEntry(
                agent.getSystemId(),
                groupId,
                tests
            ));

            // INFORMATION counts as a pass, so the runtime-note entry never blocks the event; the
            // first entry with any other status, including an unset one, ends the loop with false.
            boolean allTestsSuccessful = true;
            for (TestConfigurationResultV1.Test test : tests) {
                if (!(TestConfigurationResultV1.Status.SUCCESS.equals(test.getStatus()) ||
                    TestConfigurationResultV1.Status.INFORMATION.equals(test.getStatus()))) {
                    allTestsSuccessful = false;
                    break;
                }
            }
            if (allTestsSuccessful) {
                organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(
                    agent.getOrganizationId(),
                    OrganizationProgressEventType.CPI_AGENT_TEST_SUCCESSFUL
                ));
            }
        }
        return testConfigDto;
    }

    /**
     * The check reads the integration packages using a request context built from the agent; if
     * the call returns, the entry is marked SUCCESS, and the package count is only logged. Any
     * exception, including a runtime one, is caught and recorded as ERROR, so the caller goes on
     * to the next test.
     */
    public void testWebApiAccess(TestConfigurationResultV1.Test testEntry, String systemId, Agent agent) {
        try {
            List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(
                requestContextCreationService.createRequestContext(agent), null
            );
            log.debug("Agent {} Configuration Test. {} Integration packages was read successfully.}", systemId, integrationPackages.size());

            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing Web API.", systemId, ex);
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(agent.getSystemId()).append(": Error while accessing Web API:\n");

            // The error text is the system id header, then the outer exception's message line
            // (added only for a ClientIntegrationException whose root cause is a JSONException),
            // then the root cause's string form.
            Throwable rootCause = ExceptionUtils.getRootCause(ex);
            if (ex instanceof ClientIntegrationException
                && rootCause instanceof JSONException
            ) {
                errorMessage.append(ExceptionUtils.getMessage(ex)).append("\n");
            }
            errorMessage.append(rootCause);
            testEntry.setErrorMsg(errorMessage.toString());
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * This follows the same pattern as testWebApiAccess but reads the runtime artifacts list, and
     * its error text always holds just the header and the root cause.
     */
    public void testPublicApiAccess(TestConfigurationResultV1.Test testEntry, String systemId, Agent agent) {
        try {
            List<IntegrationContent> integrationRuntimeArtifacts = integrationContentClient.getAllIntegrationRuntimeArtifacts(
                requestContextCreationService.createRequestContext(agent)
            );
            log.debug("Agent {} Configuration Test. {} Integration runtime artifacts was read successfully.}", systemId, integrationRuntimeArtifacts.size());

            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing Public API.", systemId, ex);
            String messageHeader = String.format("%s: Error while accessing Public API", agent.getSystemId());
            testEntry.setErrorMsg(messageHeader + ":\n" + ExceptionUtils.getRootCause(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * No request is made here; the entry is finished at once with INFORMATION, so its title
     * reaches the user and it counts as passed.
     */
    private void testIflMapHost(TestConfigurationResultV1.Test testEntry) {
        testEntry.setStatus(TestConfigurationResultV1.Status.INFORMATION);
        testEntry.setFinished(true);
    }
}
