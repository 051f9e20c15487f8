package com.garravan.irt.testing.testcase.run;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.PARTIAL_TEST_CASE_RUNNING_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE;

/**
 * Regression test message sending. Test run ids are queued per agent to connect, then each agent's
 * queue is sent in portions: {@link PartialTestCaseRunningRouter} takes a portion, this router
 * sends it message by message and asks for the next portion while the agent has queued groups.
 */
@Slf4j
@Component
public class TestMessagesSendingRouter extends RouteBuilder {

    public static final String SEND_REGRESSION_TEST_MESSAGES_ROUTE = "direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary";

    @Override
    public void configure() throws Exception {
        from(SEND_REGRESSION_TEST_MESSAGES_ROUTE)
            .routeId("sendRegressionTestMessageForTestRunsRoute")
            .log(LoggingLevel.DEBUG, log, "Queueing messages of test runs ${body}")
            .bean("testMessagesSendingService", "queueTestRuns")
            .split(body())
                .setHeader("agentId", body())
                .to(PARTIAL_TEST_CASE_RUNNING_ROUTE.sourceChannel)
            .end();

        from(SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel)
            .routeId(SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.routeId)
            .startupOrder(SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Sending ${body.size()} messages of agent ${header.agentId}")
            .split(body())
                .doTry()
                    .bean("testMessagesSendingService", "prepareMessageSending")
                    .bean("testMessageSenderService", "sendMessage")
                .endDoTry()
                .doCatch(Throwable.class)
                    .setHeader("errorMessage", simple("Message ${header.inboundMessageId} of test run ${header.testRunId} couldn't be sent: ${exception.message}"))
                    .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                    .bean("testMessageSenderService", "handleErrorDuringMessageSending")
                .doFinally()
                    .filter(simple("${header.testRun} != null && ${header.inboundMessage} != null"))
                        .bean("testMessageSenderService", "finishMessageSending")
                    .end()
                .end()
            .end()
            .filter(method("testMessagesSendingService", "hasQueuedMessages"))
                .setBody(simple("${header.agentId}"))
                .to(PARTIAL_TEST_CASE_RUNNING_ROUTE.sourceChannel)
            .end();
    }
}
