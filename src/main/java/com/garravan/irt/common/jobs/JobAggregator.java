/*
 * Spring injects every Job bean into the list, and one info object is built per job in list order.
 */
package com.garravan.irt.common.jobs;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Collects every scheduled job bean and reports their state for an organization.
 */
@Service
@RequiredArgsConstructor
public class JobAggregator {

    private final List<Job> jobs;

    /**
     * An exception from any job propagates, so one failing job fails the whole call. The returned
     * list is unmodifiable.
     */
    public List<JobRuntimeInfo> getRuntimeInfo(String organizationId) {
        return jobs.stream()
            .map(job -> job.getRuntimeInfo(organizationId))
            .toList();
    }

}
