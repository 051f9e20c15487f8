/*
 * Defines two Camel routes that split a collection of recording requests into single items and
 * pass each to the PRO or CPI recording service bean chosen by that item's platform. Start
 * requests take the platform from body.agent, stop requests from body.key. Items with any other
 * platform pass through with no service call. Callers reach the routes through direct endpoints,
 * which run in the caller's thread.
 */
package com.garravan.irt.testing.testcase.recording;

import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
public class RecordingManagementRouter extends RouteBuilder {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() throws Exception {
        HazelcastIdempotentRepository hazelcastIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "recordingManagementIdempotentRepository");

        from("direct:startRecordingRequests")
            .routeId("startRecordingRoute")
            .split(body())
            .log(LoggingLevel.INFO, log, "Processing start recording request: ${body}")
            .choice()
                .when(simple("${body.agent.platform} == 'PRO'"))
                .bean("proRecordingService", "startRecording")
                .when(simple("${body.agent.platform} == 'CPI'"))
                    .bean("cpiRecordingService", "startRecording")
            .endChoice()
            .end();

        from("direct:stopRecordingRequests")
            .routeId("stopRecordingRoute")
            .split(body()).streaming()
            .log(LoggingLevel.INFO, log, "Processing stop recording request: ${body}")
            .choice()
                .when(simple("${body.key.platform} == 'PRO'"))
                .bean("proRecordingService", "stopRecording")
                .when(simple("${body.key.platform} == 'CPI'"))
                .bean("cpiRecordingService", "stopRecording")
            .endChoice()
            .end();
    }
}
