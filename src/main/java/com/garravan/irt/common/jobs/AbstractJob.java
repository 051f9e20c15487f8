/*
 * Subclasses supply the logger, the router, the enable property and the actual work. The base
 * class owns schedule toggling, the enabled check repeated at run time, and an in-memory record of
 * the last run per organization. That record lives only in this instance's map, so it is empty
 * after a restart and holds only runs handled by this instance. getRuntimeInfo merges it with the
 * router's current schedule state.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.jobs.route.ScheduledRouter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.Header;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

/**
 * Base of the per-organization scheduled jobs. {@link #resetScheduling()} gives every active
 * organization whose enable property is true a scheduler route on the router; the router's seda
 * route then calls {@link #run(String)} with the organizationId header, which runs
 * {@link #doInternal(String)} if the job is still enabled and records the outcome.
 */
public abstract class AbstractJob implements Job {

    private final OrganizationDao organizationDao;

    /**
     * Last run per organization id, replaced at the start of each run. It is a concurrent map so
     * that running jobs and info readers can use it from different threads.
     */
    private final Map<String, JobRuntimeInfo> lastRuns = new ConcurrentHashMap<>();

    protected AbstractJob(OrganizationDao organizationDao) {
        this.organizationDao = organizationDao;
    }

    protected abstract Logger getLogger();

    protected abstract ScheduledRouter getRouter();

    protected abstract Property getEnableTaskProperty(String organizationId);

    protected abstract void doInternal(String organizationId);

    /**
     * The job is enabled for an organization only when its enable property is "true".
     */
    public boolean isEnabled(String organizationId) {
        Property property = getEnableTaskProperty(organizationId);
        // A missing property, or any value other than "true" (case ignored) such as "yes" or null,
        // means disabled.
        return property != null && Boolean.parseBoolean(property.getValue());
    }

    /**
     * Schedules the job for every active organization where it is enabled and removes the
     * schedule where it is not. A failure for one organization does not stop the others.
     */
    public void resetScheduling() {
        // Only active organization ids are visited, so inactive organizations keep whatever
        // schedule they already had.
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            resetScheduling(organizationId);
        }
    }

    /**
     * Applies the organization's current enable and cron properties to its schedule.
     */
    public void resetScheduling(String organizationId) {
        // Exceptions from the property lookup or the router are logged and swallowed, so the loop
        // above moves on to the next organization.
        try {
            if (isEnabled(organizationId)) {
                getRouter().schedule(organizationId);
            } else {
                getRouter().unschedule(organizationId);
            }
        } catch (Exception ex) {
            getLogger().error("Can't reset scheduling of {} for organization {}", getJobTitle(), organizationId, ex);
        }
    }

    /**
     * Entry point called by the router's seda route.
     */
    public void run(@Header(ScheduledRouter.ORGANIZATION_ID_HEADER) String organizationId) {
        // Checked again at run time because the property can be switched off after scheduling. A
        // skipped run leaves the previous last-run record untouched.
        if (!isEnabled(organizationId)) {
            getLogger().info("{} is disabled for organization {}, the run is skipped", getJobTitle(), organizationId);
            return;
        }
        JobRuntimeInfo lastRun = new JobRuntimeInfo();
        lastRun.setLastRunStartDate(new Date());
        lastRun.setLastRunStatus(JobRuntimeInfo.RunStatus.RUNNING);
        // Stored before the work starts, so getRuntimeInfo shows RUNNING while doInternal is busy;
        // the same object is then updated in place.
        lastRuns.put(organizationId, lastRun);
        getLogger().info("{} started for organization {}", getJobTitle(), organizationId);
        try {
            doInternal(organizationId);
            lastRun.setLastRunStatus(JobRuntimeInfo.RunStatus.SUCCEEDED);
            getLogger().info("{} finished for organization {}", getJobTitle(), organizationId);
        } catch (Exception ex) {
            // Failures are recorded and logged but not rethrown, so run returns normally to the
            // route.
            lastRun.setLastRunStatus(JobRuntimeInfo.RunStatus.FAILED);
            lastRun.setLastRunErrorMessage(ExceptionUtils.getMessage(ex));
            getLogger().error("{} failed for organization {}", getJobTitle(), organizationId, ex);
        } finally {
            // The end date is set after success and failure alike.
            lastRun.setLastRunEndDate(new Date());
        }
    }

    @Override
    public JobRuntimeInfo getRuntimeInfo(String organizationId) {
        // Builds a new object on each call and copies the last-run fields into it, so callers
        // never get the live record held in the map.
        JobRuntimeInfo info = new JobRuntimeInfo();
        info.setJobTitle(getJobTitle());
        info.setEnabledPropertyName(getEnabledPropertyName());
        info.setEnabled(isEnabled(organizationId));
        info.setCronExpressionPropertyName(getCronExpressionPropertyName());
        // The cron expression and the scheduled flag come from the router, not from the
        // properties, so they show what is actually scheduled.
        info.setCronExpression(getRouter().getCronExpression(organizationId));
        info.setScheduled(getRouter().isScheduled(organizationId));
        JobRuntimeInfo lastRun = lastRuns.get(organizationId);
        if (lastRun != null) {
            info.setLastRunStartDate(lastRun.getLastRunStartDate());
            info.setLastRunEndDate(lastRun.getLastRunEndDate());
            info.setLastRunStatus(lastRun.getLastRunStatus());
            info.setLastRunErrorMessage(lastRun.getLastRunErrorMessage());
        }
        return info;
    }

}
