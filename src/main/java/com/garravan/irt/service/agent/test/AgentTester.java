/*
 * Splits the agents by platform, runs the CPI tester on the CPI agents and the PRO tester on the
 * PRO agents, and merges their entries into one result, CPI entries first. Agents of any other
 * platform produce no entry.
 */
package com.garravan.irt.service.agent.test;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Tests the connection settings of agents with the tester of their platform; the results of all
 * agents are returned together.
 */
@Service
@RequiredArgsConstructor
public class AgentTester {

    private final CpiConfigurationTester cpiConfigurationTester;
    private final ProConfigurationTester proConfigurationTester;

    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {
        TestConfigurationResultV1 result = new TestConfigurationResultV1();
        List<Agent> cpiAgents = agents.stream().filter(agent -> Platform.CPI.equals(agent.getPlatform())).toList();
        List<Agent> proAgents = agents.stream().filter(agent -> Platform.PRO.equals(agent.getPlatform())).toList();
        // Each tester is called only when its list is non-empty, so an empty or single-platform
        // input never reaches the other tester.
        if (!cpiAgents.isEmpty()) {
            result.getEntries().addAll(cpiConfigurationTester.testConnectionProperties(cpiAgents).getEntries());
        }
        if (!proAgents.isEmpty()) {
            result.getEntries().addAll(proConfigurationTester.testConnectionProperties(proAgents).getEntries());
        }
        return result;
    }
}
