/*
 * Tests an agent's dual-stack RFC link by building a DualStackRfcContext from the agent and
 * passing it to the RFC integration service, either for a ping or for a polling check. Any failure
 * reaches the caller as an exception, and no result object is filled here.
 */
package com.garravan.irt.service.agent.test;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.service.rfc.DualStackRfcIntegrationService;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DualStackTester {

    private final DualStackRfcIntegrationService dualStackRfcIntegrationService;

    public void testDualStackPing(Agent agent) throws Exception {
        DualStackRfcContext dualStackRfcContext = dualStackRfcIntegrationService.createFromPiAgent(agent);

        dualStackRfcIntegrationService.testDualStackPing(dualStackRfcContext);
    }

    public void testDualStackPolling(Agent agent) throws Exception {
        DualStackRfcContext dualStackRfcContext = dualStackRfcIntegrationService.createFromPiAgent(agent);

        dualStackRfcIntegrationService.testDualStackPolling(dualStackRfcContext);
    }


}
