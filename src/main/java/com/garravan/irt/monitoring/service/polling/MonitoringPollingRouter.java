/*
 * Decouples polling from its caller with two Camel routes. The direct route puts the exchange on
 * an in-memory seda queue as InOnly and returns at once. The seda consumer later calls
 * PollingService.pollMessages, so the sender must supply the monitor id list as body and an
 * organizationId header.
 */
package com.garravan.irt.monitoring.service.polling;

import org.apache.camel.ExchangePattern;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * direct:monitoring/pollingRoute (sent by the monitored message controller) hands the polling over
 * to a queue, so the caller gets its answer at once; the queue runs PollingService.pollMessages.
 */
@Component
public class MonitoringPollingRouter extends RouteBuilder {

    public static final String POLLING_ROUTE = "direct:monitoring/pollingRoute";
    static final String POLLING_EXECUTION_ROUTE = "seda:monitoring/pollingExecution";

    @Override
    public void configure() {
        from(POLLING_ROUTE)
            .routeId("monitoringPollingRoute")
            .to(ExchangePattern.InOnly, POLLING_EXECUTION_ROUTE);

        from(POLLING_EXECUTION_ROUTE)
            .routeId("monitoringPollingExecutionRoute")
            .bean(PollingService.class, "pollMessages");
    }
}
