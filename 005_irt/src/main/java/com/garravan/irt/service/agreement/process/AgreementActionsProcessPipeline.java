package com.garravan.irt.service.agreement.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Configures the internal routing pipeline for the AgreementActionManagement process.
 * <p>
 * The AgreementActionsProcessPipeline defines the Apache Camel route logic responsible for performing
 * the actual Agreement actions and handling post-action synchronization.
 * </p>
 *
 * <pre>{@code
 * seda:agreementActionProcess
 *    ↓
 * agreementActionManagementService
 *    ↓
 * if agreement actions were actually performed:
 *      CTT synchronization filtering route
 *    ↓
 * seda:finishAgreementActionProcess
 *    ↓
 * agreementActionProcessFinalizer
 * }</pre>
 *
 * <h2>Pipeline overview:</h2>
 * <ol>
 *   <li><b>Agreement actions management</b>:
 *       Executes the actual agreement actions.</li>
 *   <li><b>Post synchronization</b>:
 *       After the agreement actions are performed, prepares the post-synchronization request and sends it to the synchronization route.</li>
 *   <li><b>Process completion</b>:
 *       Marks the process as finished.</li>
 * </ol>
 *
 * <p>
 * It also handles error logging and process termination logic.
 * </p>
 *
 * <h2>Main routes:</h2>
 * <ul>
 *   <li>{@code seda:agreementActionProcess} - Main entry route to start agreement actions</li>
 *   <li>{@code seda:finishAgreementActionProcess} - Final routing step to finish the process.</li>
 *   <li>{@code direct:finishAgreementActionProcessAfterFailure} - Route triggered when an exception or failure occurs.
 *       Records error details, logs information, and finishes the process.</li>
 * </ul>
 */
@Slf4j
@Service
public class AgreementActionsProcessPipeline extends RouteBuilder {

    /**
     * Seda endpoint, so callers hand the exchange to a queue and return at once, and the action
     * work runs on the consumer's own thread. purgeWhenStopping=true drops queued exchanges when
     * the route stops, so requests still waiting at shutdown are never processed. The same URI
     * string is used to send and to consume, which keeps the queue and its options identical on
     * both sides. The consuming route reads ${body.requestId} first, so the body sent here must
     * expose a requestId.
     */
    public static final String AGREEMENT_ACTION_PROCESS_ROUTE = "seda:agreementActionProcess?purgeWhenStopping=true";
    /**
     * Seda endpoint with the same purge-on-stop behaviour, so a process queued for finishing at
     * shutdown is dropped without running the finalizer. It is reached from two places: the
     * branch where no agreement action was
     * performed, and the route after post synchronization. Failures in its consumer go to the
     * direct failure route, not back to this queue, so a failing finalizer cannot loop through
     * here.
     */
    public static final String FINISH_AGREEMENT_ACTION_PROCESS_ROUTE = "seda:finishAgreementActionProcess?purgeWhenStopping=true";
    /**
     * A direct endpoint runs in the thread of the route that caught the error and on the same
     * exchange. The caught exception and the failedRoute header are therefore still there when the
     * failure route builds errorMessage. The routes name this endpoint by its literal string, not
     * only through this constant, so a rename must change both.
     */
    public static final String FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE = "direct:finishAgreementActionProcessAfterFailure";



    /**
     * Configures the routing of agreement action management.
     *
     * <pre>{@code
     * seda:startAgreementActionManagementAfterInitialSynchronization
     *      │
     *      ▼
     * checks the synchronization and starts agreement actions
     *
     * seda:finishAgreementActionManagementAfterPostSynchronization
     *      │
     *      ▼
     * Triggered after post synchronization
     * Triggers the finish route.
     *
     * seda:agreementActionProcess
     *      │
     *      ▼
     * Executes Agreement Actions
     *      │
     *      ▼
     * if agreement actions were performed:
     *      CTT synchronization filtering route
     *      │
     *      ▼
     * seda:finishAgreementActionProcess
     *      │
     *      ▼
     * agreementActionProcessFinalizer
     *      │
     *      ▼
     * process completion
     * }
     * </pre>
     */
    @Override
    public void configure() throws Exception {

        // Step 1: Entry point after initial synchronization
        from("seda:startAgreementActionManagementAfterInitialSynchronization")
            .routeId("startAgreementActionManagementAfterInitialSynchronization")
            .doTry()
            .setHeader("synchronizationFinishedEvent", body())
            .bean("agreementActionProcessSynchronizationService", "retrieveAgreementActionProcessAfterInitialSynchronization")
            .setHeader("requestId", simple("${body.requestId}"))
            .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .to(AGREEMENT_ACTION_PROCESS_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
            .log(LoggingLevel.ERROR, log, "AgreementActionManagement process failed after initial synchronization. Error: ${exception.message}")
            .setHeader("failedRoute", simple("${routeId}"))
            .to("direct:finishAgreementActionProcessAfterFailure")
            .end();

        // Step 2: Main AgreementAction logic
        from(AGREEMENT_ACTION_PROCESS_ROUTE)
            .routeId("agreementActionProcess")
            .setHeader("requestId", simple("${body.requestId}"))
            .doTry()
        .bean("agreementActionManagementService", "performAgreementAction")
            .choice()
            .when(body().isEqualTo(false))
            .log("No agreement actions were performed → skipping post-synchronization")
            .setHeader("errorMessage", constant(""))
            .to(FINISH_AGREEMENT_ACTION_PROCESS_ROUTE)
            .otherwise()
            .log("Agreement actions were performed → preparing post-synchronization")
            .bean("agreementActionProcessSynchronizationService", "preparePostSynchronizationRequest")
            .setHeader("agentId", simple("${body.agentId}"))
            .setHeader("synchronizationRequest", body())
            .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .end()
            .endDoTry()
            .doCatch(Exception.class)
            .log(LoggingLevel.ERROR, log, "AgreementAction process failed for action: ${header.agreementAction}. Error: ${exception.message}")
            .setHeader("failedRoute", simple("${routeId}"))
            .to("direct:finishAgreementActionProcessAfterFailure")
            .end();

        // Step 3: Post synchronization finish logic
        from("seda:finishAgreementActionManagementAfterPostSynchronization")
            .routeId("finishAgreementActionManagementAfterPostSynchronization")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
            .setHeader("requestId").method("agreementActionProcessSynchronizationService", "fetchRequestId")
            .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .to(FINISH_AGREEMENT_ACTION_PROCESS_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
            .setHeader("failedRoute", simple("${routeId}"))
            .to("direct:finishAgreementActionProcessAfterFailure")
            .end();

        // Step 4: Final process completion
        from(FINISH_AGREEMENT_ACTION_PROCESS_ROUTE)
            .routeId("finishAgreementActionProcess")
            .doTry()
            .bean("agreementActionProcessFinalizer", "finishAgreementActionProcessIfRegistered")
            .log(LoggingLevel.INFO, log, "Agreement Action Process is finished")
            .endDoTry()
            .doCatch(Exception.class)
            .setHeader("failedRoute", simple("${routeId}"))
            .to("direct:finishAgreementActionProcessAfterFailure")
            .end();

        // Step 5: Error handling
        from("direct:finishAgreementActionProcessAfterFailure")
            .routeId("finishAgreementActionProcessAfterFailureRouter")
            .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("agreementActionProcessFinalizer", "finishAgreementActionProcessIfRegistered");
    }
}
