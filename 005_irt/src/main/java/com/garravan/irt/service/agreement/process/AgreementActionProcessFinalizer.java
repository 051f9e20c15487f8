/*
 * Closes out a registered agreement action process. It looks up the cached context by request id,
 * records the finish time and elapsed milliseconds, and sets the final stage to COMPLETED or
 * FAILED depending on whether an error message was supplied. When a Camel route invokes it, the
 * parameters are bound from message headers; the starter also calls it directly on failure. The
 * mutable context held in the manager's cache is updated in place and then returned.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionProcessFinalizer {

    /**
     * Source of the shared context cache; the finalizer never creates contexts, it only mutates
     * ones the manager already holds.
     */
    private final AgreementActionProcessManager agreementActionsProcessManager;

    public AgreementActionProcessContext finishAgreementActionProcessIfRegistered(@Header("requestId") String requestId,
                                                                                  @Header("errorMessage") String errorMessage) {
        log.debug("#finishAgreementActionProcessIfRegistered, requestId = {}, errorMessage = {}", requestId, errorMessage);
        // Throws ApplicationException when no context is cached for this id, for example after the
        // entry expired, so none of the steps below run in that case.
        AgreementActionProcessContext agreementActionProcessContext = agreementActionsProcessManager.getAgreementActionProcessContext(requestId);

        agreementActionProcessContext.setFinished(true);
        agreementActionProcessContext.setEndTime(new Date());
        // Elapsed time in milliseconds; e.g. a start of 1000 ms and an end of 3500 ms gives 2500.
        agreementActionProcessContext.setDuration(
            agreementActionProcessContext.getEndTime().getTime() - agreementActionProcessContext.getStartTime().getTime());

        // Blank means null, empty or whitespace only, so an error message of " " still counts as
        // success.
        if (StringUtils.isBlank(errorMessage)) {
            agreementActionProcessContext.setStage(AgreementActionProcessStage.COMPLETED);
            agreementActionProcessContext.logProgress("%s is completed".formatted(agreementActionProcessContext.getProcessTitle()));
        } else {
            agreementActionProcessContext.setStage(AgreementActionProcessStage.FAILED);
            agreementActionProcessContext.logProgress("%s is failed".formatted(agreementActionProcessContext.getProcessTitle()));
            // The error text is stored only on the failure branch; a successful finish leaves any
            // earlier error message untouched.
            agreementActionProcessContext.setErrorMessage(errorMessage);
        }
        return agreementActionProcessContext;
    }
}
