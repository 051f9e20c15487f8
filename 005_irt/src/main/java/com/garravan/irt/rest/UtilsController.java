package com.garravan.irt.rest;

import com.garravan.irt.common.jobs.JobAggregator;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.Generated;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Various utility functions related to IRT state
 */
@Slf4j
@RestController
@RequestMapping("/api/utils")
public class UtilsController {

    private JobAggregator jobAggregator;
    private UserSearchService userSearchService;

    /**
     * Provides runtime information on jobs of the current user's organization.
     *
     * @return Response DTO with job runtime information in data
     */
    @GetMapping(value = "/jobs/info", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getJobsInfo() {
        log.debug("GET /api/utils/jobs/info");

        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(jobAggregator.getRuntimeInfo(organizationId));
    }

    /**
     * Constructs new {@link UtilsController}
     *
     * @param jobAggregator     provides runtime information about jobs
     * @param userSearchService provides data about Users of IRT
     */
    @Generated
    public UtilsController(JobAggregator jobAggregator, UserSearchService userSearchService) {
        this.jobAggregator = jobAggregator;
        this.userSearchService = userSearchService;
    }
}
