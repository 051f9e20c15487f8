/*
 * Turns exceptions escaping Spring MVC controllers into ResponseDto bodies, acting as a global
 * ControllerAdvice with a fixed HTTP status per exception type. Every handler sets errorType to
 * the exception's simple class name and adds a message, and some add exception-specific additional
 * data or custom properties. The application, DAO, model, API, not-found, illegal-state and
 * fallback handlers go through traceException. It logs the stack trace under a fresh trace id and
 * stores a Trace in TraceRegistry, so the traceId in the response keys the stored details. Spring
 * chooses the handler whose exception type is nearest to the thrown one, so the Throwable handler
 * only receives exceptions that no other handler matches.
 */
package com.garravan.irt.rest.handler;

import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.irt.changetracking.taggingrule.exception.NotValidAgentsDuringTaggingRulesImportException;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.InternalValidationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.LicenseServerConnectionException;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.ModelValidationException;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.pitocpimigration.exception.MigrationOverviewException;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.ticket.exception.TrackedObjectsTransportDeniedException;
import com.garravan.irt.exceptions.AgentGlobalConfigurationException;
import com.garravan.irt.framework.util.trace.Trace;
import com.garravan.irt.framework.util.trace.TraceRegistry;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.iflowdocumentationembedding.application.ContentSearchNotSupportedException;
import com.garravan.irt.testing.testcase.creation.exception.B2BScenarioManualTestCaseCreationException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelExecutionException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * State is limited to the two injected final fields, which RequiredArgsConstructor turns into
 * constructor parameters.
 */
@Slf4j
@ControllerAdvice
@RequiredArgsConstructor
public class RootExceptionHandler {

    /**
     * Used only by the locked-entity handler to find the tracked object behind a locked artifact.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Supplies the organization id both for the locked-entity lookup and for every stored Trace.
     */
    private final UserSearchService userSearchService;

    @ExceptionHandler(LicenseException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleLicenseException(LicenseException ex) {
        // Logs only the message, with no stack trace; the response is a plain 500 with type and
        // message.
        log.error("LicenseException was caught on the Root handler: {}", ex.getMessage());
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    /**
     * Same 500 shape as the license case, plus the exception's missing-object-license data as
     * additionalData.
     */
    @ExceptionHandler(ObjectLicenseException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleObjectLicenseException(ObjectLicenseException ex) {
        log.error("ObjectLicenseException was caught on the Root handler: {}", ex.getMessage());
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getMissingObjectLicenseData());
    }

    /**
     * Returns the exception's upload-license request data as additionalData alongside the 500.
     */
    @ExceptionHandler(LicenseServerConnectionException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleLicenseServerConnectionException(LicenseServerConnectionException ex) {
        // With no placeholder and the exception as the last argument, SLF4J logs the full stack
        // trace.
        log.error("LicenseServerConnectionException was caught on the Root handler: ", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getUploadLicenseRequestDto());
    }

    /**
     * Returns 500 with the exception's additional data, and the log carries the full stack trace.
     */
    @ExceptionHandler(MigrationOverviewException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleMigrationOverviewException(MigrationOverviewException ex) {
        log.error("MigrationOverviewException was caught on the Root handler: ", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getAdditionalData());
    }

    /**
     * Unlike the migration handlers, this one logs only the message, without a stack trace.
     */
    @ExceptionHandler(TrackedObjectsTransportDeniedException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleTrackedObjectsTransportDeniedException(TrackedObjectsTransportDeniedException ex) {
        log.error("TrackedObjectsTransportDeniedException was caught on the Root handler: {}", ex.getMessage());
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getAdditionalData());
    }

    /**
     * Mirrors the migration case: 500, the exception's additional data, and the full stack trace
     * logged.
     */
    @ExceptionHandler(MissingLinkException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleMissingLinkException(MissingLinkException ex) {
        log.error("MissingLinkException was caught on the Root handler: ", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage())
            .additionalData(ex.getAdditionalData());
    }

    /**
     * Answers 423 Locked and, when a match exists, attaches the tracked object for the locked
     * artifact.
     */
    @ExceptionHandler(CpiEntityIsLockedException.class)
    @ResponseStatus(HttpStatus.LOCKED)
    @ResponseBody
    ResponseDto handleCpiEntityIsLockedException(CpiEntityIsLockedException ex) {
        log.error("CpiEntityIsLockedException is caught. lockInfo: {}, artifactExternalId: {}", ex.getLockInfo(), ex.getArtifactExternalId());

        // The lookup is scoped to the caller's organization and to the single external id taken
        // from the exception.
        String organizationId = userSearchService.retrieveOrganizationId();
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setExternalIds(Collections.singletonList(ex.getArtifactExternalId()));
        trackedObjectSearchCriteria.useAliveActualVersion();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        // ExceptionUtils.getMessage prefixes the message with the exception's simple class name,
        // as in "CpiEntityIsLockedException: ...".
        ResponseDto responseDto = ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ExceptionUtils.getMessage(ex));

        // No match leaves additionalData unset; with several matches only the first in search
        // order is attached.
        if (!trackedObjects.isEmpty()) {
            TrackedObject trackedObject = trackedObjects.get(0);
            responseDto.additionalData(trackedObject);
        }

        return responseDto;
    }

    @ExceptionHandler(AgentGlobalConfigurationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleAgentGlobalConfigurationException(AgentGlobalConfigurationException ex) {
        // Concatenating the message and also passing the exception logs both the message and the
        // stack trace.
        log.error("AgentGlobalConfigurationException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create()
                .errorType(ex.getClass().getSimpleName())
                .message(ex.getMessage());
    }

    /**
     * The expected system ids go out as a systemIds custom property beside the usual type and
     * message.
     */
    @ExceptionHandler(NotValidAgentsDuringTaggingRulesImportException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleNotValidAgentsDuringTaggingRuleImportException(NotValidAgentsDuringTaggingRulesImportException ex) {
        log.error("NotValidAgentsDuringTaggingRuleImportException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create()
                .customProperty("systemIds", ex.getExpectedSystemIds())
                .errorType(ex.getClass().getSimpleName())
                .message(ex.getMessage());
    }

    /**
     * Copies the exception's two suppression flags into custom properties of the same names, each
     * a boolean.
     */
    @ExceptionHandler(B2BScenarioManualTestCaseCreationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleB2BScenarioManualTestCaseCreationException(B2BScenarioManualTestCaseCreationException ex) {
        log.error("B2BScenarioManualTestCaseCreationException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create()
                .customProperty("canBeSuppressed", ex.isCanBeSuppressed())
                .customProperty("canBeSuppressedToUploadOnlyMatching", ex.isCanBeSuppressedToUploadOnlyMatching())
                .errorType(ex.getClass().getSimpleName())
                .message(ex.getMessage());
    }

    /**
     * Returns 500 with the raw exception message, and the stack trace is logged.
     */
    @ExceptionHandler(InternalValidationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleInternalValidationException(InternalValidationException ex) {
        log.error("InternalValidationException was caught on the Root handler", ex);
        return ResponseDto.create()
                .errorType(ex.getClass().getSimpleName())
                .message(ex.getMessage());
    }

    /**
     * Catches every IllegalArgumentException from controllers, including ones raised inside
     * libraries, and returns its raw message with status 500.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleIllegalArgumentException(IllegalArgumentException ex) {
        log.error("IllegalArgumentException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create()
                .errorType(ex.getClass().getSimpleName())
                .message(ex.getMessage());
    }

    @ExceptionHandler(ModelValidationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleModelValidationException(ModelValidationException ex) {
        log.error("ModelValidationException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create()
                .errorType(ex.getClass().getSimpleName())
                .message(ex.getMessage());
    }

    /**
     * Access denials answer 403 and are not logged.
     */
    @ExceptionHandler(AccessDeniedException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    ResponseDto handleAccessDeniedException(AccessDeniedException ex) {
        return ResponseDto.create()
                .errorType(ex.getClass().getSimpleName())
                .message(ex.getMessage());
    }

    /**
     * Answers 404 and logs at warn level rather than error, still with the stack trace.
     */
    @ExceptionHandler(NoResourceFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    ResponseDto handleNoResourceFoundException(NoResourceFoundException ex) {
        log.warn("NoResourceFoundException was caught on the Root handler: " + ex.getMessage(), ex);
        return ResponseDto.create()
                .errorType(ex.getClass().getSimpleName())
                .message(ex.getMessage());
    }

    /**
     * Failed authentication answers 401 without logging, and the message carries the simple class
     * name prefix added by ExceptionUtils.getMessage.
     */
    @ExceptionHandler(BadCredentialsException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    ResponseDto handleBadCredentialsException(BadCredentialsException ex) {
        return ResponseDto.create()
                .errorType(ex.getClass().getSimpleName())
                .message(ExceptionUtils.getMessage(ex));
    }

    /**
     * Unwraps one level of Camel wrapping and delegates by direct call, so the cause's handler
     * builds the body; the status still comes from this method's annotation, 500, whichever
     * handler runs.
     */
    @ExceptionHandler(CamelExecutionException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleCamelExecutionException(CamelExecutionException ex) {
        Throwable cause = ex.getCause();
        // An ApplicationException cause keeps its additional data and trace id; any other cause
        // goes to the generic fallback, even one that has its own dedicated handler here.
        if (cause instanceof ApplicationException) {
            return handleApplicationException((ApplicationException) cause);
        }
        return handleUnexpectedException(cause);
    }

    /**
     * Answers 404 but still traces like a server error: the message is the consolidated one from
     * the trace, and the traceId keys the stored details.
     */
    @ExceptionHandler(ObjectNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    ResponseDto handleObjectNotFoundException(ObjectNotFoundException ex) {
        Trace trace = traceException(ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    /**
     * Model, DAO and Pro API failures share the traced shape: 500, consolidated message, trace id,
     * and no additional data.
     */
    @ExceptionHandler(ApplicationModelException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleApplicationModelException(ApplicationModelException ex) {
        Trace trace = traceException(ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    @ExceptionHandler(ApplicationDaoException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleApplicationDaoException(ApplicationDaoException ex) {
        Trace trace = traceException(ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    @ExceptionHandler(ProApiException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleProApiException(ProApiException ex) {
        Trace trace = traceException(ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    /**
     * Answers 422 with the fixed code CONTENT_SEARCH_NOT_SUPPORTED and the reason enum's name,
     * logged at warn level without a stack trace.
     */
    @ExceptionHandler(ContentSearchNotSupportedException.class)
    @ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
    @ResponseBody
    ResponseDto handleContentSearchNotSupportedException(ContentSearchNotSupportedException ex) {
        log.warn("ContentSearchNotSupportedException was caught on the Root handler: reason={} message={}",
            ex.getReason(), ex.getMessage());
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .customProperty("code", "CONTENT_SEARCH_NOT_SUPPORTED")
            .customProperty("reason", ex.getReason().name())
            .message(ex.getMessage());
    }

    /**
     * Also catches ApplicationException subclasses that lack a nearer handler; unlike the other
     * traced handlers, it forwards the exception's additional data.
     */
    @ExceptionHandler(ApplicationException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleApplicationException(ApplicationException ex) {
        Trace trace = traceException(ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId())
            .additionalData(ex.getAdditionalData());
    }

    /**
     * Gives IllegalStateException the same traced 500 response that the fallback would produce.
     */
    @ExceptionHandler(IllegalStateException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleIllegalStateException(IllegalStateException ex) {
        Trace trace = traceException(ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    /**
     * Last resort for anything no nearer handler matches, including Errors; the Camel handler also
     * calls it directly for causes that are not ApplicationExceptions.
     */
    @ExceptionHandler(Throwable.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    ResponseDto handleUnexpectedException(Throwable ex) {
        Trace trace = traceException(ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(trace.message())
            .traceId(trace.traceId());
    }

    /**
     * Creates, logs and registers one Trace per call, then returns it so handlers can copy its
     * message and id into the response.
     */
    private Trace traceException(Throwable ex) {
        // A random UUID per call means two identical failures still get distinct trace ids.
        String traceId = UUID.randomUUID().toString();
        // The text is prebuilt with formatted, so the exception is the only logger argument and
        // SLF4J logs its stack trace.
        log.error("%s (trace id: %s) was caught on the Root handler: ".formatted(ex.getClass().getSimpleName(), traceId), ex);
        // This consolidated message, not ex.getMessage(), becomes the client-facing message of
        // every traced response.
        String errorMessage = ErrorMessageCollector.collectAndConsolidateErrorMessages(ex);
        // The stored stack trace is trimmed by filterFramesBeforeRestController; if retrieving the
        // organization id throws, that exception escapes the handler and no trace is registered.
        Trace trace = new Trace(
            traceId,
            userSearchService.retrieveOrganizationId(),
            errorMessage,
            ErrorMessageCollector.filterFramesBeforeRestController(ExceptionUtils.getStackTrace(ex))
        );
        // The trace is registered before returning, so its id can already be looked up when the
        // response is written.
        TraceRegistry.putTrace(traceId, trace);
        return trace;
    }

}
