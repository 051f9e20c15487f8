/*
 * Keeps the in-memory registry of agreement action processes, keyed by request id, which the
 * starter, synchronization service and finalizer all share. Registration picks the first stage
 * from the requested action and the skip-initial-synchronization flag, writes a start trace line
 * and stores the context. Later callers fetch the same mutable object by id and change it in
 * place. Entries expire twelve hours after they were put, after which lookups fail with
 * ApplicationException.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionProcessManager {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves all registrations; the pattern
     * yields day-month-year, 24-hour time and a numeric zone offset.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    /**
     * Maps request id to the live process context; other services mutate the values in place,
     * which is not a cache write and so does not extend the expiry.
     */
    private final Cache<String, AgreementActionProcessContext> agreementActionProcessContextCache;

    /**
     * The cache is built here rather than injected, so each manager instance owns its own cache
     * with no size limit and a fixed twelve-hour write expiry.
     */
    public AgreementActionProcessManager() {
        this.agreementActionProcessContextCache = Caffeine.newBuilder()
            .expireAfterWrite(12, TimeUnit.HOURS)
            .build();
    }

    /**
     * Synchronized so that stage assignment, progress logging and the cache put for one context
     * are not interleaved with another registration. Any stage already set on the context is
     * overwritten here.
     */
    public synchronized AgreementActionProcessContext registerAgreementActionProcessContextNewProcess(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#registerAgreementActionProcessContextNewProcess: agreementActionProcessContext = {}", agreementActionProcessContext);
        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        boolean skipInitialSynchronization = agreementActionProcessContextRequest.isSkipInitialSynchronization();
        // When initial synchronization is skipped, each action goes straight to its own stage;
        // otherwise all four start at INITIAL_SYNCHRONIZATION. For example, DELETE with the flag
        // false starts at INITIAL_SYNCHRONIZATION.
        AgreementActionProcessStage stage = switch (agreementActionProcessContextRequest.getAgreementAction()) {
            case ACTIVATE -> skipInitialSynchronization
                    ? AgreementActionProcessStage.ACTIVATE_AGREEMENT
                    : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DEACTIVATE -> skipInitialSynchronization
                    ? AgreementActionProcessStage.DEACTIVATE_AGREEMENT
                    : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case UPDATE -> skipInitialSynchronization
                    ? AgreementActionProcessStage.UPDATE_AGREEMENT
                    : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
            case DELETE -> skipInitialSynchronization
                    ? AgreementActionProcessStage.DELETE_AGREEMENT
                    : AgreementActionProcessStage.INITIAL_SYNCHRONIZATION;
        };

        agreementActionProcessContext.setStage(stage);
        agreementActionProcessContext.logProgress(String.format("Started process at %s by %s (%s)",
                DATE_FORMAT_FOR_TRACES.format(new Date()),
                agreementActionProcessContextRequest.getCurrentUserName(),
                agreementActionProcessContextRequest.getCurrentUserTechnicalId()
        ));
        // Putting a request id that already exists replaces the earlier context and restarts its
        // twelve-hour expiry.
        agreementActionProcessContextCache.put(agreementActionProcessContext.getRequestId(), agreementActionProcessContext);
        log.debug("AgreementActionProcessContext is registered, requestId: {}", agreementActionProcessContext.getRequestId());
        return agreementActionProcessContext;
    }

    /**
     * Never returns null: a missing or expired id is reported as ApplicationException naming the
     * id.
     */
    public AgreementActionProcessContext getAgreementActionProcessContext(String processId) {
        log.debug("#getAgreementActionProcessContext: processId = {}", processId);
        AgreementActionProcessContext agreementActionProcessContext = agreementActionProcessContextCache.getIfPresent(processId);
        if (agreementActionProcessContext != null) {
            return agreementActionProcessContext;
        } else {
            throw new ApplicationException(String.format("AgreementActionProcessContext with processId %s is null", processId));
        }
    }
}
