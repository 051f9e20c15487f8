/*
 * Returns a trace kept in TraceRegistry by its id, but only when the trace's recorded organization
 * matches the caller's organization.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.trace.Trace;
import com.garravan.irt.framework.util.trace.TraceRegistry;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/traces")
@RequiredArgsConstructor
public class TraceController {

    private final UserSearchService userSearchService;

    @GetMapping(value = "/{traceId}", produces = "application/json")
    public ResponseDto getTraceById(@PathVariable("traceId") String traceId) {
        log.debug("/api/traces/{}", traceId);

        Trace trace = TraceRegistry.getTrace(traceId);

        // A missing trace and a trace from another organization both raise the same not-found
        // error, so a caller cannot tell whether the id exists elsewhere. equals is called on the
        // caller's id, so a trace whose organizationId is null also fails the check.
        if (trace == null || !userSearchService.retrieveOrganizationId().equals(trace.organizationId())) {
            throw new ObjectNotFoundException("Trace not found");
        }

        return ResponseDto.create().data(trace);
    }
}
