/*
 * Defines a Camel route that splits the body sent to the direct endpoint into its elements and
 * passes each one to downloadTracePayloads on the cpiIFlowMessagesPollingService bean.
 */
package com.garravan.irt.testing.polling.cpi.iflow;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@NoArgsConstructor
public class CpiTracePayloadsDownloadRouter extends RouteBuilder {

    public static final String CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL = "direct:cpiTracePayloadsDownloadingPoolRoute";

    @Override
    public void configure() throws Exception {
        // Split parts run on the executor registered as cpiTracePayloadsDownloadingPool. In Camel,
        // giving the splitter an executor makes it process the parts in parallel.
        from(CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL)
                .split(body()).synchronous(true)
                .executorService("cpiTracePayloadsDownloadingPool")
                .bean("cpiIFlowMessagesPollingService", "downloadTracePayloads")
                .end();
    }
}
