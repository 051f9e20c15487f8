/*
 * Kinds of transport processes, each carrying five flags that executors test instead of naming
 * types one by one.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Kind of a transport process. The flags describe how the process pipeline treats each kind.
 */
@Getter
@AllArgsConstructor
public enum TransportProcessType {

    /**
     * Flag order: rollback, batchImport, transportProcessCompletion,
     * piIntegrationDirectoryImportWithoutChangelistActivation,
     * piIntegrationDirectoryImportChangelistActivation.
     */
    IMPORT(false, false, false, false, false),
    BATCH_IMPORT(false, true, false, false, false),
    ROLLBACK(true, false, false, false, false),
    BATCH_ROLLBACK(true, true, false, false, false),
    TRANSPORT_PROCESS_COMPLETION(false, false, true, false, false),
    PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT(false, false, false, false, false),
    PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION(false, false, false, true, false),
    PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION(false, true, false, true, false),
    /**
     * Also has transportProcessCompletion set, so CpiIFlowTransportExecutor.supports rejects it;
     * TransportCompletionExecutor matches only TRANSPORT_PROCESS_COMPLETION by identity.
     */
    PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION(false, false, true, false, true);

    private final boolean rollback;
    private final boolean batchImport;
    private final boolean transportProcessCompletion;
    private final boolean piIntegrationDirectoryImportWithoutChangelistActivation;
    private final boolean piIntegrationDirectoryImportChangelistActivation;
}
