/*
 * Provides helpers shared by the CPI transport validators. One records that a security content
 * object has no stored credential: it writes the message to the target transport item, persists
 * the item through the DAO, and marks the per-object context as skipped. The other clears a
 * leftover error message from an earlier item, saving only when there was one to clear. Subclasses
 * inherit the DAO and a version number comparator.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.VersionNumberComparator;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class AbstractCpiObjectTransportExecutionValidator {

    /**
     * Injected through the Lombok-generated constructor and used to persist every change made to
     * transport items here.
     */
    protected final TransportDao transportDao;

    /**
     * Built here rather than injected, so subclass constructors only have to pass the DAO.
     */
    protected final VersionNumberComparator versionNumberComparator = new VersionNumberComparator();

    /**
     * The item is saved before the context is filled, so the stored item carries the same message
     * the context reports; the context also gets the item id and a new transported object built
     * from the name and type.
     */
    public void handleSecurityContentCredentialAbsence(TransportItem targetTransportItem,
                                                       ObjectTransportContext objectTransportContext,
                                                       TrackedObjectType objectType,
                                                       String name) {
        String errorMessage = String.format("%s doesn't have credential value stored in the Garravan tool", name);
        targetTransportItem.setErrorMessage(errorMessage);
        transportDao.updateTransportItem(targetTransportItem);

        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        objectTransportContext.setTransportedObject(
            new TransportedCpiObject(
                name,
                objectType
            )
        );
        objectTransportContext.setErrorMessage(errorMessage);
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
    }

    /**
     * The null check skips the database write when there is nothing to clear.
     */
    protected void cleanupErrorMessageFromTransportItem(TransportItem prevTransportItem) {
        if (prevTransportItem.getErrorMessage() != null) {
            prevTransportItem.setErrorMessage(null);
            transportDao.updateTransportItem(prevTransportItem);
        }
    }
}
