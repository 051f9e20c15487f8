package com.garravan.irt.service.agreement.execution;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;

/**
 * Represents an executor for performing actions on agreement tracked objects.
 * <p>
 * This functional interface defines a contract for executing actions on agreement tracked objects,
 * which may include various operations such as activation, deactivation, update, or deletion.
 * </p>
 */
@FunctionalInterface
public interface AgreementActionExecutor {

    /**
     * Executes an action on the given agreement tracked object within the context of an agreement action process.
     * <p>
     * This method performs the specific action (e.g., activation, deactivation, update, deletion)
     * on the provided agreement tracked object as part of the overall agreement action process.
     * </p>
     *
     * @param agreementActionProcessContext The context of the agreement action process.
     * @param agreementTrackedObject        The tracked object on which the action should be performed.
     */
    void execute(AgreementActionProcessContext agreementActionProcessContext,
                 TrackedObject agreementTrackedObject);
}
