package com.garravan.irt.service.agreementcreation.domain;

/**
 * Stage of an agreement-creation process instance.
 *
 * <ul>
 *     <li>{@link #CREATE_AGREEMENT},</li>
 *     <li>{@link #POST_SYNCHRONIZATION},</li>
 *     <li>{@link #COMPLETED} — terminal success state,</li>
 *     <li>{@link #FAILED} — terminal failure state.</li>
 * </ul>
 */
public enum AgreementCreationProcessStage {
    /**
     * Listed in process order; COMPLETED and FAILED end the process.
     */
    CREATE_AGREEMENT,
    POST_SYNCHRONIZATION,
    COMPLETED,
    FAILED
}
