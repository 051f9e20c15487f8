/*
 * Keeps agreement-creation process contexts in an in-process Caffeine cache keyed by request id,
 * so they do not survive a restart. Registration rejects a second unfinished process for the same
 * agreement name. Lookup throws when the id is absent or its entry has expired after 12 hours.
 */
package com.garravan.irt.service.agreementcreation.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

/**
 * Caffeine-cache registry for agreement-creation processes, keyed by request id. Entries expire 12 hours after
 * they are written.
 */
@Service
@AllArgsConstructor
@Slf4j
public class AgreementCreationProcessManager {

    /**
     * FastDateFormat is thread-safe, so one static instance serves all registrations; the pattern
     * ends with the zone offset.
     */
    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    /**
     * Holds both running and finished contexts until expiry; finished ones stay readable but no
     * longer block new registrations.
     */
    private final Cache<String, AgreementCreationProcessContext> agreementCreationProcessContextCache;

    /**
     * With two constructors and neither annotated, Spring uses this no-argument one, so the cache
     * is always built here with a 12-hour expire-after-write policy.
     */
    public AgreementCreationProcessManager() {
        this.agreementCreationProcessContextCache = Caffeine.newBuilder()
            .expireAfterWrite(12, TimeUnit.HOURS)
            .build();
    }

    /**
     * synchronized makes the uniqueness check and the put atomic with respect to other
     * registrations on this instance. The check comes first, so a rejected context gets no
     * "Started process" line and is never cached.
     */
    synchronized void registerAgreementCreationProcessContext(AgreementCreationProcessContext agreementCreationProcessContext) {
        requireThatAgreementCreationProcessIsUnique(agreementCreationProcessContext);
        agreementCreationProcessContext.logProgress(
            String.format("Started process at %s by %s (%s)",
                DATE_FORMAT_FOR_TRACES.format(new Date()),
                agreementCreationProcessContext.getRequest().getCurrentUserName(),
                agreementCreationProcessContext.getRequest().getCurrentUserTechnicalId()
            )
        );
        agreementCreationProcessContextCache.put(agreementCreationProcessContext.getRequestId(), agreementCreationProcessContext);
    }

    public AgreementCreationProcessContext getAgreementCreationProcessContext(String processId) {
        // getIfPresent returns null both for ids never registered and for entries past their
        // 12-hour expiry.
        AgreementCreationProcessContext agreementCreationProcessContext = agreementCreationProcessContextCache.getIfPresent(processId);
        if (agreementCreationProcessContext == null) {
            throw new ApplicationException(String.format("AgreementCreationProcessContext with processId %s is null", processId));
        }
        return agreementCreationProcessContext;
    }

    private void requireThatAgreementCreationProcessIsUnique(AgreementCreationProcessContext agreementCreationProcessContext) {
        // Only unfinished contexts are compared, by exact agreement-name equality. For example,
        // while "X" is running a second "X" is rejected, but once the finalizer marks the first
        // one finished a new "X" is accepted.
        boolean hasNotFinishedProcessesWithSameAgreementName = agreementCreationProcessContextCache.asMap().values().stream()
            .filter(context -> !context.isFinished())
            .map(context -> context.getRequest().getAgreementName())
            .anyMatch(agreementName -> agreementName.equals(agreementCreationProcessContext.getRequest().getAgreementName()));
        if (hasNotFinishedProcessesWithSameAgreementName) {
            throw new ApplicationException(
                "AgreementCreationProcessContext for Agreement with name '%s' is already in progress"
                    .formatted(agreementCreationProcessContext.getRequest().getAgreementName())
            );
        }
    }
}
