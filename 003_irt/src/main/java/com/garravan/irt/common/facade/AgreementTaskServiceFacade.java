/*
 * Contract for activating, deactivating, updating and deleting an agreement, where each call also
 * takes a tracked object id and returns nothing.
 */
package com.garravan.irt.common.facade;

import java.util.List;

public interface AgreementTaskServiceFacade {
    void activateAgreement(String agentContextUrl, String agreementId, String trackedObjectId);


    void deactivateAgreement(String agentContextUrl, String agreementId, String trackedObjectId);


    /**
     * Identifies the target by a clone id and a property list rather than by an agreement id.
     */
    void updateAgreement(String agentContextUrl, String cloneId, List<String> properties, String trackedObjectId);


    void deleteAgreement(String agentContext, String agreementId, String trackedObjectId);

}
