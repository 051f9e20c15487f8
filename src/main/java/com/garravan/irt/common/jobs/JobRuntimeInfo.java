/*
 * A mutable bean used in two ways: AbstractJob keeps one per organization as the last-run record
 * and fills only its run fields, and builds a fresh, fully filled one for each info request.
 */
package com.garravan.irt.common.jobs;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Schedule and last-run state of one job in one organization, as shown by /api/utils/jobs/info.
 */
@Getter
@Setter
@ToString
public class JobRuntimeInfo implements Serializable {

    public enum RunStatus {
        RUNNING,
        SUCCEEDED,
        FAILED
    }

    private String jobTitle;
    private String enabledPropertyName;
    private boolean enabled;
    private String cronExpressionPropertyName;
    private String cronExpression;
    private boolean scheduled;
    /**
     * The run fields stay null until the job has run for the organization on this instance; the
     * end date stays null while the status is RUNNING.
     */
    private Date lastRunStartDate;
    private Date lastRunEndDate;
    private RunStatus lastRunStatus;
    private String lastRunErrorMessage;

}
