package com.garravan.irt.service.agreement.domain;

/**
 * Represents the various stages of the Agreement Action Process.
 * <p>
 * This enum defines the different stages that an agreement action process goes through,
 * from initial synchronization to completion or failure.
 * </p>
 */
public enum AgreementActionProcessStage {

    /**
     * The initial stage of synchronizing data before the agreement action is performed.
     */
    INITIAL_SYNCHRONIZATION,

    /**
     * The stage where the agreement is activated.
     */
    ACTIVATE_AGREEMENT,

    /**
     * The stage where the agreement is deactivated.
     */
    DEACTIVATE_AGREEMENT,

    /**
     * The stage where the agreement is updated.
     */
    UPDATE_AGREEMENT,

    /**
     * The stage where the agreement is deleted.
     */
    DELETE_AGREEMENT,

    /**
     * The final stage of synchronizing data after the agreement action is performed.
     */
    POST_SYNCHRONIZATION,

    /**
     * The agreement action process completed successfully.
     */
    COMPLETED,

    /**
     * The agreement action process failed.
     */
    FAILED
}
