/*
 * Entry points for the three business entity operations that share one start routine. The routine
 * validates the request and the organization's B2B licence on the caller's thread, so those
 * failures reach the caller directly. It then creates and registers a titled context and runs the
 * matching execution method on a new virtual thread. The caller gets back only the process id and
 * reads progress, the error message and completion from the registered context through the process
 * manager.
 */
package com.garravan.irt.service.b2b.businessentities.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.b2b.businessentities.api.AbstractBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.api.BusinessEntityProcessApi;
import com.garravan.irt.service.b2b.businessentities.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.execution.BusinessEntityExecutionService;

import java.util.UUID;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Starts business entity processes: the request is validated and the B2B licence checked before
 * anything runs; the TPM calls then run in the background while the caller polls the context.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityProcessStarter implements BusinessEntityProcessApi {

    private final LicenseService licenseService;
    private final BusinessEntityProcessManager businessEntityProcessManager;
    private final BusinessEntityExecutionService businessEntityExecutionService;

    @Override
    public String createBusinessEntity(CreateBusinessEntityWithComponentsRequest request) {
        return start(request, "Business entity creation process",
            context -> businessEntityExecutionService.createBusinessEntity(request, context));
    }

    @Override
    public String deleteBusinessEntity(DeleteBusinessEntityRequest request) {
        return start(request, "Business entity deletion process",
            context -> businessEntityExecutionService.deleteBusinessEntities(request, context));
    }

    @Override
    public String createCommunications(CreateCommunicationsBusinessEntityRequest request) {
        return start(request, "Communications creation process",
            context -> businessEntityExecutionService.createCommunications(request, context));
    }

    private String start(AbstractBusinessEntityRequest request, String title, Consumer<AbstractBusinessEntityProcessContext> execution) {
        // Both checks run before any id or context exists, so a rejected request leaves nothing
        // registered.
        request.validate();
        licenseService.validateB2BLicenseEndDate(request.getOrganizationId());
        // The random UUID serves as the process id, the cache key and the thread name suffix.
        String processId = UUID.randomUUID().toString();
        BusinessEntityProcessContext context = new BusinessEntityProcessContext(processId, request, title);
        context.logProgress("%s started by %s".formatted(title, request.getCurrentUserName()));
        // The context is registered before the thread starts, so a caller polling with the
        // returned id always finds it, even when the work has already failed.
        businessEntityProcessManager.register(context);
        // The thread is not joined. This method returns as soon as the thread starts, and
        // everything that follows happens while callers poll.
        Thread.ofVirtual().name("business-entity-process-" + processId).start(() -> {
            try {
                execution.accept(context);
                context.logProgress("%s is completed".formatted(title));
            } catch (Exception ex) {
                log.error("{} {} failed", title, processId, ex);
                // ApplicationException messages are kept as written. Any other exception is
                // reduced to its root cause's class name and message, so a wrapped failure shows
                // the innermost cause instead of the wrapper.
                context.setErrorMessage(ex instanceof ApplicationException ? ex.getMessage() : ExceptionUtils.getRootCauseMessage(ex));
                context.logProgress("%s is failed: %s".formatted(title, context.getErrorMessage()));
            } finally {
                // finish() is called on success and on failure alike, and always after the last
                // progress or error line has been written.
                context.finish();
            }
        });
        return processId;
    }
}
