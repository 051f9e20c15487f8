/*
 * Defines a Camel route that reads from the partial test case running channel, logs each body at
 * INFO, hands it to getNeededPartOfMessages on the bean registered as
 * partialTestCaseRunningService, and forwards that method's result to the channel that sends
 * regression messages for test runs.
 */
package com.garravan.irt.testing.testcase.run;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.PARTIAL_TEST_CASE_RUNNING_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PartialTestCaseRunningRouter extends RouteBuilder {

    @Override
    public void configure() throws Exception {
        // Route id and startup order both come from the shared route constant, so Camel starts
        // this route at that configured position.
        from(PARTIAL_TEST_CASE_RUNNING_ROUTE.sourceChannel)
                .routeId(PARTIAL_TEST_CASE_RUNNING_ROUTE.routeId)
                .startupOrder(PARTIAL_TEST_CASE_RUNNING_ROUTE.order)
                .log(LoggingLevel.INFO, log, String.format("%s: ${body}", PARTIAL_TEST_CASE_RUNNING_ROUTE.sourceChannel))
                .bean("partialTestCaseRunningService", "getNeededPartOfMessages")
                .to(SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel);
    }

}
