/*
 * Lifecycle of a tagging process; INITIAL_SYNCHRONIZATION is skipped when no synchronization runs.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

public enum TaggingProcessStage {
    INITIAL_SYNCHRONIZATION,
    TAGGING,
    COMPLETED,
    FAILED
}
