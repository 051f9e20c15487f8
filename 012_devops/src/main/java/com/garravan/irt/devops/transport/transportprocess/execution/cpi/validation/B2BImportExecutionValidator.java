/*
 * Checks whether a B2B (TPM) object can be imported into the target. It first clears any stale
 * error on the source item. It then rejects the import on idempotent landscapes, recording the
 * reason on the context and on the persisted source item. Otherwise it hands the decision to the
 * version validator's B2B check, passing the items, the tracked objects and the
 * warning-suppression flag.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version.VersionValidator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class B2BImportExecutionValidator extends AbstractCpiObjectTransportExecutionValidator {

    /**
     * Makes the version compliance decision once the landscape is known not to be idempotent.
     */
    private final VersionValidator versionValidator;
    private final TargetTransportItemHandler targetTransportItemHandler;

    public B2BImportExecutionValidator(
        TransportDao transportDao,
        VersionValidator versionValidator,
        TargetTransportItemHandler targetTransportItemHandler
    ) {
        super(transportDao);
        this.versionValidator = versionValidator;
        this.targetTransportItemHandler = targetTransportItemHandler;
    }

    /**
     * Returns false when the import must not run; otherwise it returns whatever the version check
     * returns.
     */
    public boolean validateIfItIsPossibleToPerformImport(
        ObjectTransportContext objectTransportContext,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        TrackedObject sourceTrackedObject,
        TrackedObject targetTrackedObject,
        Transport transport,
        boolean suppressExecutionWarnings
    ) {
        // Cleared first so an error from an earlier run does not linger when this run passes; on
        // the idempotent path it is overwritten straight away.
        cleanupErrorMessageFromTransportItem(sourceTransportItem);
        if (transport.getLandscape().isIdempotent()) {
            String errorMessage = "TPM Objects are not allowed for idempotent transports";
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(errorMessage);
            sourceTransportItem.setErrorMessage(errorMessage);
            // Persisted so the stored item shows why it was skipped, not just the in-memory
            // context.
            transportDao.updateTransportItem(sourceTransportItem);
            return false;
        }

        return versionValidator.checkIfVersionIsCompliantB2B(
            objectTransportContext,
            transport,
            sourceTransportItem,
            targetTransportItem,
            sourceTrackedObject,
            targetTrackedObject,
            suppressExecutionWarnings
        );
    }
}
