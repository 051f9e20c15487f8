/*
 * Contract for starting a MIG update: the implementation validates the request, starts the
 * synchronization of the MIG and returns the process id right away.
 */
package com.garravan.irt.changetracking.migupdateprocess.api;

import com.garravan.irt.changetracking.migupdateprocess.api.dto.MigUpdateRequest;
import com.garravan.irt.changetracking.migupdateprocess.api.dto.StartMigUpdateProcessResult;

/**
 * Starts a run that enables all segments and fields of a MIG; the result is polled by process id.
 */
public interface MessageImplementationGuidelineUpdateProcessApi {

    StartMigUpdateProcessResult enableAllSegmentsAndFields(MigUpdateRequest migUpdateRequest);
}
