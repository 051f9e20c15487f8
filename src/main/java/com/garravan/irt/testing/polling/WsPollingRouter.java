/*
 * Camel route that passes each global polling request from the global polling channel to the
 * wsPollingService bean and logs the request id from the header before and after. The route id,
 * startup order and source channel all come from one route constant.
 */
package com.garravan.irt.testing.polling;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Runs the global polling requests that PollingController (and the automatic polling) registers.
 */
@Component
@Slf4j
public class WsPollingRouter extends RouteBuilder {

    @Override
    public void configure() throws Exception {
        from(WS_POLLING_GLOBAL_ROUTE.sourceChannel)
                .routeId(WS_POLLING_GLOBAL_ROUTE.routeId)
                .startupOrder(WS_POLLING_GLOBAL_ROUTE.order)
                .log(LoggingLevel.INFO, log, "Polling started for global polling request ${header.globalPollingRequestId}")
                .bean("wsPollingService", "pollGlobalPollingRequest")
                .log(LoggingLevel.INFO, log, "Polling finished for global polling request ${header.globalPollingRequestId}");
    }
}
