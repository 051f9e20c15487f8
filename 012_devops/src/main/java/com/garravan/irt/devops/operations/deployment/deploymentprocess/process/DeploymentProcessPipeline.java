/*
 * Wires the deployment process as a chain of Camel routes that hand off to an external
 * synchronization step twice. A started process is turned into an initial synchronization request
 * and sent to the filtering channel. When that synchronization finishes, its event comes back on
 * one queue, where the deployment is executed and a post-synchronization request is sent the same
 * way. The second completion event lands on another queue and is forwarded to the finishing route.
 * Each try block sends any exception to one shared failure route, tagged with the id of the route
 * that failed, and that route ends by calling the finalizer too.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.process;

import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.jobs.Constants;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class DeploymentProcessPipeline extends RouteBuilder {

    /**
     * Entry queue; seda hands the exchange to a consumer thread so the sender does not wait, and
     * purgeWhenStopping drops processes still queued when the route stops.
     */
    public static final String PROCESS_ROUTE = "seda:process/deployment?purgeWhenStopping=true";

    /**
     * Synchronous direct endpoint, so each catch block runs the failure handling on its own thread
     * before its route ends.
     */
    public static final String FINISH_PROCESS_WITH_FAILURE_ROUTE = "direct:process/deployment/finishAfterUnexpectedFailure";

    public static final String FINISH_PROCESS_ROUTE = "seda:process/deployment/finish?purgeWhenStopping=true";

    /**
     * Return queue for the event published after the initial synchronization.
     */
    public static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION = "seda:process/deployment/continueAfterInitialSynchronization";

    /**
     * Return queue for the event published after the post synchronization; a message here is only
     * checked and forwarded to the finish queue.
     */
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:process/deployment/finishAfterPostSynchronization";

    /**
     * Header recording which route's catch block sent the exchange to the failure route.
     */
    private static final String FAILED_ROUTE_HEADER = "failedRoute";

    /**
     * Simple expression evaluated at catch time, so the header holds the id of the route where the
     * exception was caught, for example deploymentProcessRoute.
     */
    private static final String FAILED_ROUTE_HEADER_VALUE_EXPRESSION = "${routeId}";


    @Override
    public void configure() {
        // The bean turns the incoming body into a synchronization request; agentId and the request
        // are copied to headers only after it runs, since both are read from the body it returned.
        from(PROCESS_ROUTE)
            .routeId("deploymentProcessRoute")
            .doTry()
                .bean("deploymentProcessSynchronizationService", "prepareInitialSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader(FAILED_ROUTE_HEADER, simple(FAILED_ROUTE_HEADER_VALUE_EXPRESSION))
                .to(FINISH_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        // The event is saved in a header before the try block because every bean below replaces
        // the body. requestId must be set before getProcess, which reads it. The failure check
        // runs first, so a failed synchronization throws into the catch block instead of
        // deploying. Each bean's return value is the next bean's body, so the order of loading,
        // logging, executing and preparing the post request must be kept.
        from(DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION)
            .routeId("continueDeploymentProcessAfterInitialSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .setHeader(
                    "requestId",
                    simple(String.format("${header[%s]}", SynchronizationFinishedEvent.EventHeader.DEPLOYMENT_PROCESS_ID))
                )
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("deploymentProcessManager", "getProcess(${header.requestId})")
                .bean("deploymentProcessSynchronizationService", "logCompletionOfInitialSynchronization")
                .bean("deploymentService", "executeDeployment")
                .bean("deploymentProcessSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader(FAILED_ROUTE_HEADER, simple(FAILED_ROUTE_HEADER_VALUE_EXPRESSION))
                .to(FINISH_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        // requestId is set here as well, so the finish and failure routes can name the process in
        // their log messages.
        from(DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
            .routeId("finishDeploymentProcessAfterPostSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .setHeader(
                    "requestId",
                    simple(String.format("${header[%s]}", SynchronizationFinishedEvent.EventHeader.DEPLOYMENT_PROCESS_ID))
                )
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .to(FINISH_PROCESS_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader(FAILED_ROUTE_HEADER, simple(FAILED_ROUTE_HEADER_VALUE_EXPRESSION))
                .to(FINISH_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        // Builds the error message, lets the camelExceptionHandler processor act on the caught
        // exception, logs the message at ERROR, then asks the finalizer to finish the process if
        // it is registered; there is no try block here, so an exception in this route is not
        // caught again.
        from(FINISH_PROCESS_WITH_FAILURE_ROUTE)
            .routeId("finishDeploymentProcessAfterUnexpectedFailureRoute")
            .setHeader("errorMessage", simple("Deployment process ${header.requestId} failed"))
            .process("camelExceptionHandler")
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("deploymentProcessFinalizer", "finishProcessIfRegistered");

        // On success completion is logged at INFO; if finalizing throws, the cause and stack trace
        // are logged and the exchange still goes to the failure route, which calls
        // finishProcessIfRegistered a second time.
        from(FINISH_PROCESS_ROUTE)
            .routeId("finishDeploymentProcessRoute")
            .doTry()
                .bean("deploymentProcessFinalizer", "finishProcessIfRegistered")
                .log(LoggingLevel.INFO, log, "Deployment process ${header.requestId} completed")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("Finishing Deployment process ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
                .setHeader(FAILED_ROUTE_HEADER, simple(FAILED_ROUTE_HEADER_VALUE_EXPRESSION))
                .to(FINISH_PROCESS_WITH_FAILURE_ROUTE)
            .end();
    }
}
