/*
 * Stages a transport process passes through; TransportProcessExecutionService sets EXECUTION when
 * it starts an executor.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * Stage of a running transport process, in the order the pipeline passes them.
 */
public enum TransportProcessStage {
    VALIDATION,
    EXECUTION,
    FINALIZATION,
    TRANSPORT_PROCESS_COMPLETED
}
