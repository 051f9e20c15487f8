/*
 * Contract for the per-kind executors the execution service chooses from.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

/**
 * Executes one kind of transport process on the target system. The result items of the process
 * are filled by the executor; the target transport items it changes are saved by it.
 */
public interface TransportExecutor {

    /**
     * The service runs the first executor in list order that returns true, so supports conditions
     * should not overlap.
     */
    boolean supports(StartTransportProcessRequest startTransportProcessRequest);

    /**
     * Runs on the process's own result items; exceptions thrown here reach the execution service's
     * caller.
     */
    void execute(TransportProcess transportProcess);
}
