package com.garravan.irt.testing.testcase.recording.apimgmt;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class ApiProxyRecordingRouter extends RouteBuilder {

    @Override
    public void configure() throws Exception {
        // Up to five consumers drain this queue of at most 10000 messages, and pending messages
        // are discarded when the route stops.
        from("seda:recordApiProxyMessage?purgeWhenStopping=true&concurrentConsumers=5&size=10000")
            .routeId("recordApiProxyMessageRoute")
            .bean("apiProxyRecordingService", "recordMessages");
    }
}
