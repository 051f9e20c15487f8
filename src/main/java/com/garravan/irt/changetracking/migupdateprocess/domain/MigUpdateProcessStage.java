/*
 * Stages of a MIG update run; COMPLETED and FAILED are the final ones.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

public enum MigUpdateProcessStage {
    PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION,
    INITIAL_SYNCHRONIZATION,
    ENABLE_ALL_SEGMENTS_AND_FIELDS,
    POST_SYNCHRONIZATION,
    COMPLETED,
    FAILED
}
