/*
 * Closes an agreement-creation process context once its pipeline ends. The processId and
 * errorMessage Camel headers select the context in the manager's cache and decide its final stage.
 * Any non-blank error message means FAILED, and the message is stored on the context.
 */
package com.garravan.irt.service.agreementcreation.process;

import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessStage;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Closes the agreement-creation tracking context with the final status.
 */
@Service
@AllArgsConstructor
@Slf4j
public class AgreementCreationProcessFinalizer {

    private final AgreementCreationProcessManager agreementCreationProcessManager;

    /**
     * Despite the name, an unknown or expired processId is not skipped:
     * getAgreementCreationProcessContext throws ApplicationException for it.
     */
    public AgreementCreationProcessContext finishAgreementCreationProcessIfRegistered(@Header("processId") String processId,
                                                                                      @Header("errorMessage") String errorMessage) {
        log.debug("#finishAgreementCreationProcessIfRegistered, processId = {}, errorMessage = {}", processId, errorMessage);
        AgreementCreationProcessContext agreementCreationProcessContext = agreementCreationProcessManager.getAgreementCreationProcessContext(processId);
        agreementCreationProcessContext.setFinished(true);
        agreementCreationProcessContext.setEndTime(new Date());
        // Duration is in milliseconds; a start at 1000 and an end at 3500 give 2500.
        agreementCreationProcessContext.setDuration(
            agreementCreationProcessContext.getEndTime().getTime() - agreementCreationProcessContext.getStartTime().getTime()
        );
        // Null, empty and whitespace-only messages all count as blank and yield COMPLETED.
        if (StringUtils.isBlank(errorMessage)) {
            agreementCreationProcessContext.setStage(AgreementCreationProcessStage.COMPLETED);
            agreementCreationProcessContext.logProgress("%s is completed".formatted(agreementCreationProcessContext.getProcessTitle()));
        } else {
            agreementCreationProcessContext.setStage(AgreementCreationProcessStage.FAILED);
            agreementCreationProcessContext.logProgress("%s is failed".formatted(agreementCreationProcessContext.getProcessTitle()));
            agreementCreationProcessContext.setErrorMessage(errorMessage);
        }
        // Runs after stage and error message are set, so whatever it records sees the final state.
        agreementCreationProcessContext.syncResult();
        return agreementCreationProcessContext;
    }
}
