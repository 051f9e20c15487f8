/*
 * Wires the asynchronous path for target iFlow updates with two Camel routes. The direct entry
 * route forwards the exchange InOnly to an in-memory SEDA queue and returns once it is queued. The
 * queue consumer calls the service bean, whose @Body and @Header parameters bind the request,
 * agentId and organizationId from the exchange.
 */
package com.garravan.irt.changetracking.distributionconfig;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import static org.apache.camel.LoggingLevel.WARN;

/**
 * Updates the target iFlows of distribution configurations (body: an
 * UpdateTargetIFlowsFromDistributionConfigurationsRequest; headers agentId, organizationId,
 * requestId). The entry point hands the request over to a queue, so the synchronization that
 * found the changes does not wait for the CPI uploads.
 */
@Slf4j
@Component
public class CpiIFlowDistributionRouter extends RouteBuilder {

    public static final String UPDATE_TARGET_IFLOWS_ENTRY_POINT = "direct:updateTargetIFlowsFromDistributionConfigurationEntryPoint";
    /**
     * SEDA queues live in memory, so requests that are still queued are lost if the application
     * stops.
     */
    private static final String UPDATE_TARGET_IFLOWS_ROUTE = "seda:updateTargetIFlowsFromDistributionConfiguration";

    @Override
    public void configure() {
        // Senders must set the body and the agentId and organizationId headers before calling this
        // endpoint, because the bean reads them from the forwarded exchange.
        from(UPDATE_TARGET_IFLOWS_ENTRY_POINT)
            .routeId("updateTargetIFlowsFromDistributionConfigurationEntryPoint")
            .to(ExchangePattern.InOnly, UPDATE_TARGET_IFLOWS_ROUTE);

        // The bean is called by its default Spring name. Any Throwable it throws is caught and
        // logged with the requestId header, so the exchange ends there without a retry or rethrow.
        from(UPDATE_TARGET_IFLOWS_ROUTE)
            .routeId("updateTargetIFlowsFromDistributionConfiguration")
            .doTry()
                .bean("cpiIFlowDistributionConfigManagementService", "updateTargetIFlowsFromDistributionConfigurations")
            .endDoTry()
            .doCatch(Throwable.class)
                .log(WARN, log, "Target iFlows of request ${header.requestId} couldn't be updated: ${exception.message}")
            .end();
    }
}
