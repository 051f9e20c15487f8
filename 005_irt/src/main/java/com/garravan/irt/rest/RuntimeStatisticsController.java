/*
 * Exposes one GET endpoint that returns test-run runtime statistics from RuntimeStatisticsService
 * for the current user's organization.
 */
package com.garravan.irt.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.testcase.run.statistics.RuntimeStatisticsService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/runtime-statistics")
@RequiredArgsConstructor
public class RuntimeStatisticsController {

    private final RuntimeStatisticsService runtimeStatisticsService;
    private final UserSearchService userSearchService;

    /**
     * The produces value names the UTF-8 charset explicitly. The organization id is resolved from
     * the current user on every call and is the only argument given to the statistics service.
     */
    @GetMapping(value = "/test-runs", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunsRuntimeStatistics() {
        log.debug("GET /api/runtime-statistics/test-runs");
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(runtimeStatisticsService.getTestRunStatistics(organizationId));
    }
}
