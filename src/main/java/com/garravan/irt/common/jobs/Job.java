/*
 * Describes a job by its title, the names of its enable and cron properties and the cron default,
 * and reports the job's state. AbstractJob implements the state report, and JobAggregator collects
 * every implementation.
 */
package com.garravan.irt.common.jobs;

/**
 * A scheduled per-organization job whose enablement and cron expression are organization
 * properties.
 */
public interface Job {

    String getJobTitle();

    String getCronExpressionPropertyName();

    String getEnabledPropertyName();

    String getCronExpressionDefaultValue();

    /**
     * Schedule and last-run state of this job for the organization.
     */
    JobRuntimeInfo getRuntimeInfo(String organizationId);

}
