/*
 * Wires the direct endpoint to the synchronization service bean. Any exception it throws is caught
 * and logged at error level with the request and transport ids from the headers, so it is not
 * raised to the sender.
 */
package com.garravan.irt.devops.transport.cts;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Consumes the (deprecated) CTS synchronization requests sent by the transport controller.
 */
@Slf4j
@Component
public class CtsTransportEntriesSynchronizationRouter extends RouteBuilder {

    public static final String SYNC_CTS_TRANSPORT_ENTRIES_ROUTE = "direct:syncCtsTransportEntriesEntryPoint";

    @Override
    public void configure() {
        from(SYNC_CTS_TRANSPORT_ENTRIES_ROUTE)
            .routeId("syncCtsTransportEntriesRoute")
            .doTry()
                .bean("ctsTransportEntriesSynchronizationService", "syncCtsTransportEntries")
            .endDoTry()
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, log, "CTS entries synchronization ${header.requestId} of transport ${header.transportId} failed: ${exception.message}")
            .end();
    }
}
