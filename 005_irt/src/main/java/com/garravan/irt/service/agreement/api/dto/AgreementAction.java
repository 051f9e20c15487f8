package com.garravan.irt.service.agreement.api.dto;

/**
 * Represents an action that can be performed on a cloud agreement.
 * <p>
 * This enumeration defines the possible actions that can be taken on a cloud agreement,
 * including activation, deactivation, update, and deletion.
 * </p>
 */
public enum AgreementAction {

    /**
     * Activate the agreement.
     */
    ACTIVATE,

    /**
     * Deactivate the agreement.
     */
    DEACTIVATE,

    /**
     * Update the agreement.
     */
    UPDATE,

    /**
     * Delete the agreement.
     */
    DELETE
}
